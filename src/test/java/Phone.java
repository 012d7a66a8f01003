import java.io.File;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless runner, in this JVM, and presses keys as the phone
 * sends them.
 */
public class Phone
{
  /**
   * Codes as the emulated phone sends them; BaseCanvas maps -6 and -7 to 27 and 29.
   */
  public static final int UP = -1;
  public static final int DOWN = -2;
  public static final int LEFT = -3;
  public static final int RIGHT = -4;
  public static final int FIRE = -5;
  public static final int LEFT_SOFT = -6;
  public static final int RIGHT_SOFT = -7;
  public static BOND22MIDlet midlet;
  public static GameScene scene;
  public static Image screen;
  
  /**
   * A new start with an empty record store; the arguments go to the runner before the MIDlet.
   */
  public static GameScene start(String... args) throws Exception
  {
    stop();
    // The emulator keeps its file record store here, so every start has no records.
    delete(new File(System.getProperty("user.home"), ".microemulator"));
    return restart(args);
  }
  
  /**
   * Ends the running MIDlet as the host does and starts it again, keeping the record store.
   */
  public static GameScene restart(String... args) throws Exception
  {
    stop();
    String[] all = new String[args.length + 4];
    // The system class loader lets the tests read the game's static fields, such as
    // GameScene.mode.
    all[0] = "--usesystemclassloader";
    // File records outlast a restart.
    all[1] = "--rms";
    all[2] = "file";
    all[3] = "BOND22MIDlet";
    System.arraycopy(args, 0, all, 4, args.length);
    Headless.main(all);
    midlet = (BOND22MIDlet)MIDletBridge.getCurrentMIDlet();
    scene = null;
    // Waits up to 2 s for the scene to become current.
    for (int i = 0; (i < 200) && (scene == null); i++)
    {
      Thread.sleep(10);
      scene = (GameScene)Display.getDisplay(midlet).getCurrent();
    }
    paint();
    return scene;
  }
  
  /**
   * Each key, then a paint, as the game loop would do between key presses.
   */
  public static void press(int... keyCodes)
  {
    for (int i = 0; i < keyCodes.length; i++)
    {
      // Runs on the test thread and takes the canvas lock, as a tick does.
      scene.keyPressed(keyCodes[i]);
      paint();
    }
  }
  
  public static Image paint()
  {
    if (screen == null) {
      // A 176 x 220 image stands for the screen.
      screen = Image.createImage(176, 220);
    }
    scene.paint(screen.getGraphics());
    return screen;
  }
  
  /**
   * Waits for the game loop to end a fade.
   */
  public static void settle() throws InterruptedException
  {
    // Also waits on fadeRequested, since a fade starts only at the next tick. Gives up after 2 s.
    for (int i = 0; (i < 100) && ((GameScene.transitioning) || (scene.fadeRequested)); i++) {
      Thread.sleep(20);
    }
    paint();
  }
  
  /**
   * Ends the MIDlet as the host does, so that the next start does not end it again.
   */
  public static void stop()
  {
    if (midlet != null)
    {
      // destroyApp(true), then notifyDestroyed, as the host does.
      midlet.destroyApp(true);
      midlet.notifyDestroyed();
      midlet = null;
    }
  }
  
  private static void delete(File file)
  {
    File[] files = file.listFiles();
    for (int i = 0; (files != null) && (i < files.length); i++) {
      delete(files[i]);
    }
    // A directory is deleted only after its contents.
    file.delete();
  }
  
}
