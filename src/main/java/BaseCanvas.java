import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas: the game loop, key codes turned into the actions of Layout.keyMap, sprite sets
 * and strings from the resource banks, the soft key bar and the record store.
 */
public abstract class BaseCanvas
  extends Canvas
  implements Runnable
{
  /**
   * Bank 12, entry 0: the strings, one a line, the line number being the string id.
   */
  public static final int STRINGS = 12288;
  /**
   * Name of the record store that writeRecord and readRecord open; both create it when it is
   * absent.
   */
  public static final String STORE = "BOND22";
  private MIDlet midlet;
  private Thread loop;
  private Graphics graphics;
  private Hashtable spriteSets = new Hashtable();
  private String[] strings;
  private int[] optionSets = new int[4];
  private int[] optionFrames = new int[4];
  private int[] optionValues = new int[4];
  
  public BaseCanvas(MIDlet midlet)
  {
    this.midlet = midlet;
    setFullScreenMode(true);
  }
  
  /**
   * One step of the game, run by the game loop; false once the game is over.
   */
  protected abstract boolean tick();
  
  /**
   * Takes an action number of Layout.keyMap.
   */
  protected abstract void handleAction(int action);
  
  public void run()
  {
    // The loop ends once `loop` is cleared or replaced. After a hide and a show, the old thread
    // sees the new thread here and stops.
    while (this.loop == Thread.currentThread())
    {
      boolean going;
      // tick runs under the canvas lock, as do keyPressed and the game's paint, so a step never
      // falls in the middle of a key press or a paint.
      synchronized (this)
      {
        going = tick();
      }
      // The MIDlet is ended outside the lock, since that hands the display on to the host.
      if (!going) {
        exit(0);
      }
      repaint();
      // serviceRepaints waits for the paint, so each step is drawn before the 50 ms sleep: at most
      // about 20 steps a second.
      serviceRepaints();
      try
      {
        Thread.sleep(50L);
      }
      catch (InterruptedException e) {}
    }
  }
  
  /**
   * Starts the game loop, unless it runs already, and repaints.
   */
  protected void showNotify()
  {
    if (this.loop == null)
    {
      this.loop = new Thread(this);
      this.loop.start();
    }
    repaint();
  }
  
  /**
   * Stops the game loop.
   */
  protected void hideNotify()
  {
    this.loop = null;
  }
  
  /**
   * Stops the game loop. Reason 3 comes from the MIDlet's destroyApp and so calls nothing back;
   * any other reason ends the MIDlet.
   */
  public void exit(int reason)
  {
    this.loop = null;
    if (reason != 3) {
      this.midlet.notifyDestroyed();
    }
  }
  
  /**
   * Game actions and their keypad twins (keyCode - 32) come in pairs at the start of
   * Layout.keyMap and both give the game action; the soft keys give 27 and 29. Keys whose action
   * is not in the map are ignored.
   */
  protected synchronized void keyPressed(int keyCode)
  {
    // Soft keys -6 and -7 become 27 and 29. Other codes are shifted by 32, so keypad '4' (52)
    // gives 20.
    int action = keyCode == -6 ? 27 : keyCode == -7 ? 29 : keyCode - 32;
    int gameAction = 0;
    try
    {
      // getGameAction throws for a code that is no key; gameAction then stays 0.
      gameAction = getGameAction(keyCode);
    }
    catch (IllegalArgumentException e) {}
    // The first ten entries are five pairs; where several pairs match, the last one wins.
    for (int i = 0; i < 10; i += 2) {
      if ((Layout.keyMap[i] == gameAction) || (Layout.keyMap[(i + 1)] == action)) {
        action = Layout.keyMap[i];
      }
    }
    // Only actions found somewhere in the map reach the game.
    for (int i = 0; i < Layout.keyMap.length; i++) {
      if (Layout.keyMap[i] == action)
      {
        handleAction(action);
        return;
      }
    }
  }
  
  /**
   * Draws the soft key bar under getBottom(), and keeps g for showOptions.
   */
  public void renderBase(Graphics g)
  {
    this.graphics = g;
    g.setColor(0);
    g.fillRect(0, getBottom(), getWidth(), getHeight() - getBottom());
  }
  
  /**
   * The top of the soft key bar, 20 pixels high.
   */
  public int getBottom()
  {
    return getHeight() - 20;
  }
  
  public void drawItem(Graphics g, int spriteSetId, int frame, int x, int y, int anchor)
  {
    // A sprite set is loaded on first use and kept by id from then on.
    Sprite[] set = (Sprite[])this.spriteSets.get(new Integer(spriteSetId));
    if (set == null)
    {
      set = ResourceBank.loadSprites(spriteSetId);
      this.spriteSets.put(new Integer(spriteSetId), set);
    }
    set[frame].draw(g, x, y, anchor);
  }
  
  /**
   * Draws frame 0 of one sprite set with a frame of another over it.
   */
  public void drawItemAt(Graphics g, int spriteSetId, int overlaySetId, int overlayFrame, int x, int y, int anchor)
  {
    drawItem(g, spriteSetId, 0, x, y, anchor);
    drawItem(g, overlaySetId, overlayFrame, x, y, anchor);
  }
  
  public String getString(int id)
  {
    if (this.strings == null)
    {
      // The string bank is read and split once, on the first call.
      byte[] bytes = ResourceBank.loadBytes(STRINGS);
      String text;
      try
      {
        text = new String(bytes, "UTF-8");
      }
      catch (UnsupportedEncodingException e)
      {
        // Falls back to the platform's default encoding where UTF-8 is not supported.
        text = new String(bytes);
      }
      Vector lines = new Vector();
      int start = 0;
      int end;
      // Only '\n' ends a line: a '\r' before it stays in the string, and a trailing '\n' adds an
      // empty last string.
      while ((end = text.indexOf('\n', start)) >= 0)
      {
        lines.addElement(text.substring(start, end));
        start = end + 1;
      }
      lines.addElement(text.substring(start));
      this.strings = new String[lines.size()];
      lines.copyInto(this.strings);
    }
    return this.strings[id];
  }
  
  public void drawText(Graphics g, String text, int x, int y, int anchor)
  {
    g.drawString(text, x, y, anchor);
  }
  
  /**
   * Draws the icons of the given option slots on the soft key bar, each at its value in
   * thousandths of the screen width.
   */
  public void showOptions(int[] slots)
  {
    for (int i = 0; i < slots.length; i++)
    {
      int s = slots[i];
      // Uses the Graphics kept by renderBase, so it draws only after a renderBase. On a 176-pixel
      // screen, value 500 puts the icon at x 88, 2 pixels into the bar.
      drawItem(this.graphics, this.optionSets[s], this.optionFrames[s], this.optionValues[s] * getWidth() / 1000, getBottom() + 2, 0);
    }
  }
  
  public void setOption(int slot, int spriteSetId, int frame)
  {
    this.optionSets[slot] = spriteSetId;
    this.optionFrames[slot] = frame;
  }
  
  public void setOptionValue(int slot, int value)
  {
    this.optionValues[slot] = value;
  }
  
  public boolean platformRequest(String url)
  {
    try
    {
      // Any exception from the request gives false.
      return this.midlet.platformRequest(url);
    }
    catch (Exception e) {}
    return false;
  }
  
  /**
   * Writes data into record `record` of the MIDlet's record store, adding empty records before it
   * where the store has fewer.
   */
  public void writeRecord(int record, byte[] data)
  {
    // Any failure of the store drops the write without a sign.
    try
    {
      RecordStore store = RecordStore.openRecordStore(STORE, true);
      // Ids are handed out from 1 in order. With an empty store, writing record 2 first adds
      // records 1 and 2.
      while (store.getNextRecordID() <= record) {
        store.addRecord(null, 0, 0);
      }
      store.setRecord(record, data, 0, data.length);
      store.closeRecordStore();
    }
    catch (Exception e) {}
  }
  
  /**
   * Record `record` of the MIDlet's record store, or null where it is absent or empty.
   */
  public byte[] readRecord(int record)
  {
    byte[] data = null;
    try
    {
      RecordStore store = RecordStore.openRecordStore(STORE, true);
      // An id at or past getNextRecordID was never added and gives null.
      if (store.getNextRecordID() > record) {
        data = store.getRecord(record);
      }
      store.closeRecordStore();
    }
    catch (Exception e) {}
    return data;
  }
  
  public void refresh()
  {
    repaint();
  }
  
}
