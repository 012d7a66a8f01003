import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game: the menus through MenuScreen, fades between screens, the help page, the music, the
 * settings and the progress.
 *
 * Level play here is a plain stand-in: the game's levels, maps and art are not in the project. A
 * level shows its number and a row of tiles; LEFT and RIGHT move the player one tile, and reaching
 * tile exitTile completes the level.
 */
public class GameScene
  extends BaseCanvas
{
  /**
   * Bank 12, entry 1 onwards: the music tracks (MIDI).
   */
  public static final int MUSIC = 12289;
  /**
   * Bank 1, entry 2 (1 << 10 plus 2), as STRINGS is bank 12, entry 0.
   */
  public static final int MENU_SPRITES = 1026;
  public static final int TITLE_SPRITES = 1027;
  /**
   * Record 2 holds a byte a level, set once the level is reached.
   */
  public static final int PROGRESS = 2;
  /**
   * Menu row of the link prompt; the game opens on it when both link properties are set.
   */
  public static final int LINK_ROW = 4;
  /**
   * First row of the pause menu; refresh treats it, like row 0, as a top menu.
   */
  public static final int PAUSE_ROW = 27;
  /**
   * String ids 14 to 18 are the help page's lines.
   */
  public static final int HELP_FIRST = 14;
  public static final int HELP_LINES = 5;
  /**
   * The string id of level n is 20 + n, so 20 to 31 for twelve levels.
   */
  public static final int LEVEL_NAMES = 20;
  private static final int MARGIN = 12;
  /**
   * At the 50 ms sleep a fade lasts at least 0.4 s.
   */
  private static final int FADE_TICKS = 8;
  /**
   * 0 the menus, 1 a level, 2 ends the game loop, 3 the help page, 102 the pause menu over a
   * level.
   */
  public static int mode;
  public static int levelReached;
  public static int currentLevel;
  /**
   * One exit tile a level. The length is the number of levels, and the last value sets the tile
   * width in drawLevel.
   */
  public static int[] exitTiles = {
    3, 4, 5, 6, 
    7, 8, 9, 10, 
    11, 12, 13, 14 };
  public static boolean soundOn = true;
  public static int rowHeight;
  public static int leftLabel = 0;
  public static int rightLabel = 1;
  /**
   * The music's loop count: -1 loops it until it is stopped.
   */
  public static int musicLoops = -1;
  public static boolean linkOpened;
  public static boolean transitioning;
  public MenuScreen menu;
  /**
   * The option slots shown under the menu.
   */
  public int[] optionSlots = {0, 1, 2, 3 };
  public int menuSprites = MENU_SPRITES;
  public Sprite[] titleSprites;
  public String linkText;
  public String linkUrl;
  public boolean dirty = true;
  public boolean pendingRedraw;
  public boolean levelComplete;
  public boolean damaged;
  public boolean fadeIn;
  public boolean fadeRequested;
  public boolean exitFromPause;
  public boolean locked;
  public boolean noLevelDraw;
  public boolean respawnFlag;
  public boolean restartFlag;
  public int cameraX;
  public int cameraTargetX;
  public int nextMode;
  public int lastScreenMode;
  public int exitTile;
  private int cameraSpeed;
  private int fadeTicks;
  private int player;
  private int shownMenu;
  private int shownRow;
  private Player music;
  
  public GameScene(BOND22MIDlet midlet)
  {
    super(midlet);
    Layout.setScreenSize(getWidth(), getHeight());
    // The font height plus 4 pixels between rows.
    rowHeight = Font.getDefaultFont().getHeight() + 4;
    mode = 0;
    transitioning = false;
    this.linkText = midlet.getAppProperty("Link-Text");
    this.linkUrl = midlet.getAppProperty("Link-URL");
    this.titleSprites = ResourceBank.loadSprites(TITLE_SPRITES);
    this.menu = new MenuScreen(this);
    this.menu.loadItems();
    // The settings are read before updateFlags, so the level rows follow the saved progress.
    loadSettings(1);
    this.menu.updateFlags();
    // -1 matches no menu, so the first refresh sets backRow.
    this.shownMenu = -1;
    // With a link and its text among the application properties, the game opens on the prompt.
    this.menu.urlMode = (this.linkUrl != null) && (this.linkText != null);
    openMenu(this.menu.urlMode ? LINK_ROW : 0);
    if (soundOn) {
      playMusic(0, musicLoops);
    }
  }
  
  protected boolean tick()
  {
    // The host draws text antialiased, so text drawn over itself would thicken: the screen is
    // drawn whole every tick.
    this.dirty = true;
    if ((this.respawnFlag) || (this.restartFlag))
    {
      this.player = 0;
      this.respawnFlag = false;
      this.restartFlag = false;
    }
    // The view only glides toward a larger target. From 0 to 30 at 8 a tick it passes 8, 16 and 24
    // and stops at 30.
    if (this.cameraX < this.cameraTargetX) {
      this.cameraX = Math.min(this.cameraTargetX, this.cameraX + this.cameraSpeed);
    }
    // A fade in switches to nextMode at its start, a fade out at its end.
    if (this.fadeRequested)
    {
      this.fadeRequested = false;
      transitioning = true;
      this.fadeTicks = 0;
      if (this.fadeIn) {
        enter(this.nextMode);
      }
    }
    else if ((transitioning) && (++this.fadeTicks == FADE_TICKS))
    {
      transitioning = false;
      if (!this.fadeIn) {
        enter(this.nextMode);
      }
    }
    // Mode 2 makes the loop call exit(0), which saves and ends the MIDlet.
    return mode != 2;
  }
  
  private void enter(int next)
  {
    mode = next;
    if (next == 0)
    {
      openMenu(0);
      if (soundOn) {
        playMusic(0, musicLoops);
      }
    }
  }
  
  /**
   * Shows the menu that holds row `row`, with that row selected.
   */
  private void openMenu(int row)
  {
    MenuScreen.selected = row;
    refresh();
    this.menu.resetSoftKeys();
    this.menu.active = true;
  }
  
  protected void handleAction(int action)
  {
    // Keys are dropped during a fade.
    if (transitioning) {
      return;
    }
    if (mode == 1)
    {
      if (action == 29) {
        setPaused(true);
      } else if ((action == 2) && (this.player > 0)) {
        this.player -= 1;
      } else if ((action == 5) && (++this.player >= this.exitTile)) {
        completeLevel();
      }
    }
    else if (mode == 3)
    {
      // Any key leaves the help page at once, without a fade.
      mode = 0;
    }
    else if (mode != 2)
    {
      this.menu.handleKey(action);
    }
  }
  
  /**
   * Saves the progress and lets the menu move on to the next level; the last level leads back to
   * the main menu.
   */
  private void completeLevel()
  {
    if (currentLevel == exitTiles.length - 1)
    {
      exitToMenu();
      return;
    }
    // levelComplete is true only during this handleKey(0) call.
    this.levelComplete = true;
    this.menu.handleKey(0);
    this.levelComplete = false;
    // The flags are updated before the progress is saved.
    this.menu.updateFlags();
    saveSettings(1);
  }
  
  /**
   * Sets the soft key labels for the menu that holds the selected row. Back from a menu opened
   * from the main or the pause menu leads to the row it was opened from; back in those two leads
   * to their first row.
   */
  public void refresh()
  {
    int first = MenuScreen.selected;
    // Walks up to the first row of the selected row's menu, marked by 0x800000. Some row at or
    // above every row must carry the mark.
    while ((MenuScreen.items[first] & 0x800000) == 0) {
      first--;
    }
    boolean top = (first == 0) || (first == PAUSE_ROW);
    if (first != this.shownMenu)
    {
      // A submenu opened from main row 1 gets backRow 1. A menu opened from anywhere else gets its
      // own first row.
      this.menu.backRow = (!top) && ((this.shownMenu == 0) || (this.shownMenu == PAUSE_ROW)) ? this.shownRow : first;
      this.shownMenu = first;
    }
    this.shownRow = MenuScreen.selected;
    leftLabel = 0;
    // String ids: 0 on the left; on the right 1 in the main menu and 2 elsewhere.
    rightLabel = first == 0 ? 1 : 2;
    super.refresh();
  }
  
  protected synchronized void paint(Graphics g)
  {
    if ((mode == 1) || (mode == 3))
    {
      renderBase(g);
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, getWidth(), getBottom());
      g.setColor(0);
      if (mode == 3) {
        for (int i = 0; i < HELP_LINES; i++) {
          // Anchor 20 is TOP | LEFT.
          drawText(g, getString(HELP_FIRST + i), MARGIN, Layout.headerHeight + i * rowHeight, 20);
        }
      } else {
        drawLevel(g);
      }
    }
    else
    {
      this.menu.paint(g);
      g.setColor(0xFFFFFF);
      drawText(g, getString(leftLabel), 2, getBottom() + 3, 20);
      drawText(g, getString(rightLabel), getWidth() - 2, getBottom() + 3, 24);
    }
    if (transitioning)
    {
      // At fadeTicks 2 of 8, a fade out covers the top quarter and a fade in three quarters.
      int shade = this.fadeIn ? FADE_TICKS - this.fadeTicks : this.fadeTicks;
      g.setColor(0);
      g.fillRect(0, 0, getWidth(), getHeight() * shade / FADE_TICKS);
    }
  }
  
  private void drawLevel(Graphics g)
  {
    drawText(g, getString(LEVEL_NAMES + currentLevel), Layout.centerX, Layout.headerHeight, 17);
    // On a 176-pixel screen: (176 - 24) / (14 + 1) = 10 pixels a tile, so the longest row of 15
    // tiles fits.
    int size = (getWidth() - 2 * MARGIN) / (exitTiles[(exitTiles.length - 1)] + 1);
    for (int i = 0; i <= this.exitTile; i++)
    {
      g.setColor(i == this.exitTile ? 0x00A000 : 0x808080);
      g.fillRect(MARGIN + i * size, Layout.halfY, size - 1, size - 1);
    }
    g.setColor(0x0000FF);
    // The player is drawn one tile above the row.
    g.fillRect(MARGIN + this.player * size, Layout.halfY - size, size - 1, size - 1);
  }
  
  /**
   * Places row `row` of a menu list whose top left is (x, y): row 0, the question line, is
   * centred, the others start at the margin plus indent. The rows start under the header when
   * underHeader is set. The position goes to out[0] and out[1].
   */
  public void layoutItem(int x, int y, int indent, short[] out, boolean underHeader, int row)
  {
    out[0] = ((short)(row == 0 ? x + Layout.centerX : x + MARGIN + indent));
    out[1] = ((short)(y + (underHeader ? Layout.headerHeight : 0) + row * rowHeight));
  }
  
  /**
   * Starts a glide of the view to x, speedX pixels a tick; cameraX is where it is and cameraTargetX
   * where it ends. The stand-in has no vertical scroll, so y and speedY are not used.
   */
  public void moveCamera(int x, int y, int speedX, int speedY)
  {
    this.cameraX = 0;
    this.cameraTargetX = x;
    this.cameraSpeed = speedX;
  }
  
  /**
   * Leaves a level or the link prompt for the main menu, through a fade out.
   */
  public void exitToMenu()
  {
    this.nextMode = 0;
    this.fadeIn = false;
    this.fadeRequested = true;
  }
  
  /**
   * Opens the pause menu over a level; setPaused(false) hides the menu again.
   */
  public void setPaused(boolean paused)
  {
    if (!paused)
    {
      // Hiding the menu leaves mode as it is.
      this.menu.active = false;
    }
    else if (mode == 1)
    {
      // Always 1 here.
      this.lastScreenMode = mode;
      mode = 102;
      openMenu(PAUSE_ROW);
      stopMusic();
    }
  }
  
  public void resetPlayer()
  {
    this.player = 0;
  }
  
  /**
   * Starts music track `track`; a failure to play, as with no sound device, is let go.
   */
  public void playMusic(int track, int loopCount)
  {
    // Any earlier player is closed first, so only one track plays.
    stopMusic();
    try
    {
      this.music = Manager.createPlayer(ResourceBank.openEntry(MUSIC + track), "audio/midi");
      this.music.setLoopCount(loopCount);
      this.music.start();
    }
    catch (Exception e) {}
  }
  
  public void stopMusic()
  {
    if (this.music != null)
    {
      this.music.close();
      this.music = null;
    }
  }
  
  /**
   * Reads the sound setting from record `record` (on when there is none) and the progress from
   * record PROGRESS.
   */
  public void loadSettings(int record)
  {
    byte[] settings = readRecord(record);
    // Only the first byte counts; with no record, sound is on.
    soundOn = (settings == null) || (settings[0] != 0);
    byte[] progress = readRecord(PROGRESS);
    levelReached = 0;
    // The highest level with a nonzero byte: saved bytes 1, 1, 1, 0 give 2.
    for (int i = 0; (progress != null) && (i < progress.length); i++) {
      if (progress[i] != 0) {
        levelReached = i;
      }
    }
  }
  
  public void saveSettings(int record)
  {
    writeRecord(record, new byte[] {(byte)(soundOn ? 1 : 0) });
    // One byte a level, 1 up to and including levelReached. Level 3 gives four 1s and eight 0s.
    byte[] progress = new byte[exitTiles.length];
    for (int i = 0; i <= levelReached; i++) {
      progress[i] = 1;
    }
    writeRecord(PROGRESS, progress);
  }
  
  protected void showNotify()
  {
    this.pendingRedraw = true;
    super.showNotify();
  }
  
  /**
   * A level is paused when the game is hidden.
   */
  protected synchronized void hideNotify()
  {
    // Pauses before the loop stops. hideNotify holds the lock, so this never falls inside a tick.
    setPaused(true);
    super.hideNotify();
  }
  
  public void exit(int reason)
  {
    // Saves before the music and the loop are stopped.
    saveSettings(1);
    stopMusic();
    super.exit(reason);
  }
  
}
