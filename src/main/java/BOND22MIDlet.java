import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BOND22MIDlet
  extends MIDlet
{
  private BaseCanvas canvas;
  

  public void startApp()
  {
    if (this.canvas == null)
    {
      this.canvas = new GameScene(this);
      Display.getDisplay(this).setCurrent(this.canvas);
    }
    else
    {
      this.canvas.showNotify();
    }
  }
  
  public void destroyApp(boolean unconditional)
  {
    // Shutdown goes through the canvas, which startApp creates; a MIDlet never started has none.
    if (this.canvas != null) {
      this.canvas.exit(3);
    }
  }
  
  public void pauseApp()
  {
    this.canvas.hideNotify();
  }
  
}
