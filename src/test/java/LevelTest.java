/*
 * Plays levels by pressing keys through Phone and checks GameScene's static mode, current level,
 * furthest level and exit tile. Each test starts with Phone.start, which empties the record store.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelTest
{
  static void walk(int keyCode, int steps)
  {
    for (int i = 0; i < steps; i++) {
      Phone.press(keyCode);
    }
  }
  
  @Test
  public void newGameAndNextLevel() throws Exception
  {
    GameScene scene = Phone.start();
    // Fire on row 0 of the main menu starts level 0 in mode 1, and that level's exit tile is 3.
    Phone.press(Phone.FIRE);
    assertEquals(1, GameScene.mode);
    assertEquals(0, GameScene.currentLevel);
    assertEquals(3, scene.exitTile);
    // Tiles 1, 2, back to 1 with keypad 4, then 2 and 3 with keypad 6.
    Phone.press(Phone.RIGHT, Phone.RIGHT, 52, 54);
    assertEquals(0, GameScene.currentLevel);
    // Reaching tile 3 moves on to level 1 and raises the furthest level; the restart shows that
    // this is kept in the record store.
    Phone.press(54);
    assertEquals(1, GameScene.currentLevel);
    assertEquals(1, MenuScreen.selected);
    assertEquals(4, scene.exitTile);
    assertEquals(1, GameScene.levelReached);
    Phone.restart();
    assertEquals(1, GameScene.levelReached);
  }
  
  @Test
  public void levelSelectListsTheLevelsReached() throws Exception
  {
    GameScene scene = Phone.start();
    MenuTest.progress(scene, 3);
    // Item 9 is unselectable while level 1 is locked, even though progress is 3; item 12, which is
    // past that progress, stays unselectable with no locks.
    MenuScreen.lockedLevels = new int[] {1 };
    scene.menu.updateFlags();
    MenuScreen.lockedLevels = new int[] {-1 };
    assertEquals(0, MenuScreen.items[9] & MenuTest.SELECTABLE);
    scene.menu.updateFlags();
    assertEquals(0, MenuScreen.items[12] & MenuTest.SELECTABLE);
    // Down stops at item 11 because item 12 cannot be selected, so the two Ups leave item 9, which
    // starts level 1.
    Phone.press(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.UP, Phone.UP, Phone.FIRE);
    assertEquals(1, GameScene.mode);
    assertEquals(1, GameScene.currentLevel);
    assertEquals(4, scene.exitTile);
    // Completing a level short of the furthest leaves the progress as it was.
    walk(Phone.RIGHT, 4);
    assertEquals(2, GameScene.currentLevel);
    assertEquals(3, GameScene.levelReached);
  }
  
  @Test
  public void lastLevelLeadsToTheMainMenu() throws Exception
  {
    GameScene scene = Phone.start();
    MenuTest.progress(scene, 11);
    Phone.press(Phone.FIRE);
    walk(Phone.DOWN, 11);
    Phone.press(Phone.FIRE);
    assertEquals(11, GameScene.currentLevel);
    walk(Phone.RIGHT, 14);
    Phone.settle();
    assertEquals(0, GameScene.mode);
    assertEquals(0, MenuScreen.selected);
  }
  
  @Test
  public void pauseMenu() throws Exception
  {
    GameScene scene = Phone.start();
    // The right soft key during play opens the pause menu, mode 102, on row 27, and keeps mode 1
    // to return to.
    Phone.press(Phone.FIRE, Phone.RIGHT, Phone.RIGHT_SOFT);
    assertEquals(102, GameScene.mode);
    assertEquals(1, scene.lastScreenMode);
    assertEquals(27, MenuScreen.selected);
    Phone.press(Phone.FIRE);
    assertEquals(1, GameScene.mode);
    Phone.press(Phone.RIGHT);
    assertEquals(0, GameScene.currentLevel);
    // Pausing from the host opens the pause menu too.
    Phone.midlet.pauseApp();
    assertEquals(102, GameScene.mode);
    Phone.midlet.startApp();
    Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
    assertEquals(25, MenuScreen.selected);
    Phone.press(Phone.RIGHT_SOFT, Phone.UP, Phone.FIRE, Phone.RIGHT_SOFT);
    assertEquals(29, MenuScreen.selected);
    Phone.press(Phone.FIRE, Phone.FIRE);
    Phone.settle();
    assertEquals(0, GameScene.mode);
  }
  
}
