import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest
{
  /**
   * Pixels in the rectangle that differ from the colour rgb.
   */
  static int inked(Image image, int x, int y, int w, int h, int rgb)
  {
    int[] pixels = new int[w * h];
    image.getRGB(pixels, 0, w, x, y, w, h);
    int n = 0;
    for (int i = 0; i < pixels.length; i++) {
      // Masking drops the alpha byte so only RGB is compared.
      if ((pixels[i] & 0xFFFFFF) != rgb) {
        n++;
      }
    }
    return n;
  }
  
  /**
   * True only if something clears respawnFlag within 300 ms of it being set, taken as the game
   * loop still running.
   */
  static boolean loopRuns(GameScene scene) throws InterruptedException
  {
    scene.respawnFlag = true;
    Thread.sleep(300);
    return !scene.respawnFlag;
  }
  
  @Test
  public void startShowsTheMainMenu() throws Exception
  {
    GameScene scene = Phone.start();
    assertEquals(176, Layout.screenWidth);
    assertEquals(220, Layout.screenHeight);
    assertEquals(0, GameScene.mode);
    assertTrue(loopRuns(scene));
    Image screen = Phone.paint();
    int row = GameScene.rowHeight;
    int top = Layout.headerHeight + row;
    // The selection bar behind "Play", text on the four rows, and both soft key labels.
    assertEquals(0, inked(screen, 120, top + 2, 50, row - 4, 0xA0C0FF));
    for (int i = 0; i < 4; i++) {
      // Row 0 is counted against the selection colour, the others against white.
      assertTrue(inked(screen, 0, top + i * row, 120, row, i == 0 ? 0xA0C0FF : 0xFFFFFF) > 20);
    }
    // The bottom 20 rows of the 220-pixel screen; 116 + 60 reaches the 176-pixel right edge.
    assertTrue(inked(screen, 0, 200, 60, 20, 0) > 20);
    assertTrue(inked(screen, 116, 200, 60, 20, 0) > 20);
  }
  
  @Test
  public void pauseResumeAndDestroy() throws Exception
  {
    GameScene scene = Phone.start();
    Phone.midlet.pauseApp();
    assertFalse(loopRuns(scene));
    Phone.midlet.startApp();
    assertTrue(loopRuns(scene));
    assertFalse(scene.pendingRedraw);
    Phone.midlet.destroyApp(true);
    assertFalse(loopRuns(scene));
    // notifyDestroyed would have handed the host on to its launcher.
    assertSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    // The host may destroy a MIDlet that it never started.
    new BOND22MIDlet().destroyApp(true);
  }
  
}
