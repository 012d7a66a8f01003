/*
 * Drives the main menu and its submenus by pressing keys through Phone, checking the selected
 * rows, soft key labels, stored settings and painted pixels.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class MenuTest
{
  static final int SELECTABLE = 0x2000000;
  
  /**
   * Sets the furthest level, saves it with saveSettings(1) and recomputes which menu rows can be
   * selected.
   */
  static void progress(GameScene scene, int level)
  {
    GameScene.levelReached = level;
    scene.saveSettings(1);
    scene.menu.updateFlags();
  }
  
  @Test
  public void movingStaysInTheMenuAndScrolls() throws Exception
  {
    GameScene scene = Phone.start();
    Phone.press(Phone.UP);
    assertEquals(0, MenuScreen.selected);
    // Down, keypad 8 (code 56), Down and Down reach rows 1, 2 and 3 and then stay on 3, the last
    // of four rows; keypad 2 moves back up.
    Phone.press(Phone.DOWN, 56, Phone.DOWN, Phone.DOWN);
    assertEquals(3, MenuScreen.selected);
    Phone.press(50);
    assertEquals(2, MenuScreen.selected);
    // Twelve levels, four rows on screen: the sixth level is on the fourth row.
    progress(scene, 11);
    Phone.press(Phone.UP, Phone.UP, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
    assertEquals(13, MenuScreen.selected);
    int row = GameScene.rowHeight;
    // The strip on the fourth row holds only the selection colour, which means the list has
    // scrolled to keep row 13 in view.
    assertEquals(0, StartTest.inked(Phone.paint(), 130, Layout.headerHeight + 4 * row + 2, 40, row - 4, 0xA0C0FF));
  }
  
  @Test
  public void submenusAndBack() throws Exception
  {
    GameScene scene = Phone.start();
    progress(scene, 1);
    Phone.press(Phone.FIRE);
    // Fire on Play opens the level list at item 8, with right label 2; the right soft key returns
    // to the main menu.
    assertEquals(8, MenuScreen.selected);
    assertEquals(2, GameScene.rightLabel);
    Phone.press(Phone.RIGHT_SOFT);
    assertEquals(0, MenuScreen.selected);
    assertEquals(1, GameScene.rightLabel);
    // On row 1 the right soft key opens row 25 and then returns; the left soft key on row 0 acts
    // like Fire.
    Phone.press(Phone.DOWN, Phone.RIGHT_SOFT);
    assertEquals(25, MenuScreen.selected);
    Phone.press(Phone.RIGHT_SOFT);
    assertEquals(1, MenuScreen.selected);
    Phone.press(Phone.UP, Phone.LEFT_SOFT);
    assertEquals(8, MenuScreen.selected);
  }
  
  @Test
  public void soundIsToggledAndKept() throws Exception
  {
    Phone.start();
    assertTrue(GameScene.soundOn);
    Phone.press(Phone.DOWN, Phone.FIRE);
    assertFalse(GameScene.soundOn);
    Phone.restart();
    assertFalse(GameScene.soundOn);
  }
  
  @Test
  public void helpPageAndBack() throws Exception
  {
    Phone.start();
    Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
    Phone.settle();
    assertEquals(3, GameScene.mode);
    // More than 100 non-white pixels under the header show that the help page is drawn.
    assertTrue(StartTest.inked(Phone.paint(), 0, Layout.headerHeight, 176, 60, 0xFFFFFF) > 100);
    Phone.press(Phone.FIRE);
    assertEquals(0, GameScene.mode);
  }
  
  @Test
  public void exitEndsTheMidlet() throws Exception
  {
    Phone.start();
    Phone.press(Phone.RIGHT_SOFT, Phone.FIRE);
    // Waits up to two seconds for the emulator to drop this MIDlet as its current one.
    for (int i = 0; (i < 100) && (MIDletBridge.getCurrentMIDlet() == Phone.midlet); i++) {
      Thread.sleep(20);
    }
    assertEquals(2, GameScene.mode);
    assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    // Cleared so that the next Phone.stop does not end this MIDlet again.
    Phone.midlet = null;
  }
  
  @Test
  public void resetProgress() throws Exception
  {
    GameScene scene = Phone.start();
    progress(scene, 4);
    Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
    assertEquals(4, MenuScreen.selected);
    // The right soft key backs out to row 3 with progress kept at 4; pressing Fire twice instead
    // resets it to 0.
    Phone.press(Phone.RIGHT_SOFT);
    assertEquals(3, MenuScreen.selected);
    assertEquals(4, GameScene.levelReached);
    Phone.press(Phone.FIRE, Phone.FIRE);
    assertEquals(3, MenuScreen.selected);
    assertEquals(0, GameScene.levelReached);
    Phone.restart();
    assertEquals(0, GameScene.levelReached);
    assertTrue((MenuScreen.items[8] & SELECTABLE) != 0);
    assertEquals(0, MenuScreen.items[9] & SELECTABLE);
  }
  
  @Test
  public void linkPrompt() throws Exception
  {
    final StringBuffer said = new StringBuffer();
    Message.addListener(new MessageListener()
    {
      public void showMessage(int level, String title, String text, Throwable e)
      {
        said.append(text);
      }
    });
    // When started with the properties of BOND22.jad, the menu opens in urlMode on row 4; Fire
    // leaves urlMode for row 0.
    GameScene scene = Phone.start("--propertiesjad", "BOND22.jad");
    assertEquals(4, MenuScreen.selected);
    assertTrue(scene.menu.urlMode);
    Phone.press(Phone.FIRE);
    assertFalse(scene.menu.urlMode);
    assertEquals(0, MenuScreen.selected);
    Phone.settle();
    assertEquals(0, GameScene.mode);
    assertTrue(said.toString().indexOf("http://localhost/") >= 0);
    scene = Phone.start("--propertiesjad", "BOND22.jad");
    Phone.press(Phone.RIGHT_SOFT);
    assertFalse(scene.menu.urlMode);
    assertEquals(0, MenuScreen.selected);
    assertFalse(Phone.start().menu.urlMode);
    assertEquals(0, MenuScreen.selected);
  }
  
}
