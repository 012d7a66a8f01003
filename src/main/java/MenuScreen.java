/*
 * Draws and drives a menu defined by a table. loadItems unpacks one int per row from a resource.
 * In each int, the bits from 26 up give the row type, bits 8 to 15 a target row and the low byte a
 * string id, while flag bits mark drawn rows, rows the selection may rest on, and the first and
 * last rows of each menu. paint shows a window of up to four drawn rows around the static selected
 * index. handleKey acts on the selected row's type and moves selected with findPrev and findNext.
 * Both read and change state on the owning GameScene.
 */
import javax.microedition.lcdui.Graphics;

public class MenuScreen
{
  private GameScene owner;
  public boolean focused = false;
  /**
   * Scratch output for owner.layoutItem; paint reads index 0 as x and index 1 as y after each
   * call.
   */
  public static short[] itemPosition = new short[25];
  public String lastText;
  public int lastSelectableRow = 0;
  public int cursor = 0;
  /**
   * Rows, counted from items[8], that updateFlags keeps locked; the default -1 matches none.
   */
  public static int[] lockedLevels = {-1 };
  public static int[] items;
  /**
   * Index into items of the highlighted row, shared by all instances.
   */
  public static int selected;
  public int backRow;
  /**
   * paint draws the rows only while this is true; resetSoftKeys clears it.
   */
  public boolean active;
  /**
   * When set, the type 7 row with string 88 shows owner.linkText, and type 11 rows open
   * owner.linkUrl instead of clearing progress.
   */
  public boolean urlMode = false;
  public int maxX;
  public int rowY;
  public int textX;
  public int textY;
  /**
   * First row of the current menu carrying 0x2000000, set by paint and used by handleKey for level
   * numbers and distances.
   */
  public int firstRow;
  public boolean needsRedraw = false;
  public int lastIndex;
  
  public MenuScreen(GameScene owner)
  {
    this.owner = owner;
  }
  
  /**
   * Sets both bits of 0x3000000 on the 12 rows from items[8] that are unlocked up to levelReached
   * and not listed in lockedLevels. All other rows in that range have the bits cleared.
   */
  public void updateFlags()
  {
    for (int i = 0; i <= 11; i++) {
      if (i <= GameScene.levelReached)
      {
        int locked = 0;
        for (int j = 0; j < lockedLevels.length; j++) {
          if (i == lockedLevels[j]) {
            locked = 1;
          }
        }
        if (locked == 0) {
          items[(8 + i)] |= 0x3000000;
        } else {
          items[(8 + i)] &= 0xFCFFFFFF;
        }
      }
      else
      {
        items[(8 + i)] &= 0xFCFFFFFF;
      }
    }
  }
  
  public void paint(Graphics g)
  {
    owner.renderBase(g);
    // The background pass runs when the owner is dirty, or while the camera is offset or a redraw
    // is pending outside mode 1.
    if ((owner.dirty) || (((owner.cameraX > 0) || (owner.pendingRedraw)) && (GameScene.mode != 1)))
    {
      if (GameScene.mode != 102) {
        owner.titleSprites[0].draw(g, 0, owner.getBottom() - 14 - owner.titleSprites[0].frameHeight, 0);
      }
      if (owner.cameraX == owner.cameraTargetX) {
        owner.drawItem(g, owner.menuSprites, 0, 0, Layout.clipY, 0);
      }
      if (owner.cameraX < owner.cameraTargetX) {
        owner.drawItemAt(g, owner.menuSprites, 1025, 23, 0, Layout.clipY, 0);
      }
      owner.dirty = false;
    }
    this.cursor = selected;
    this.lastSelectableRow = this.cursor;
    int lastRow = 0;
    int viewBottom = this.cursor;
    int t = this.cursor;
    int prev = 0;
    this.firstRow = selected;
    // findPrev returns the nearest earlier row with the flag, or its argument when none exists, so
    // repeating it until the value stops changing lands on the menu's first row with 0x2000000.
    do
    {
      prev = this.firstRow;
      this.firstRow = findPrev(this.firstRow, 0x2000000);
    } while (prev != this.firstRow);
    if (owner.pendingRedraw) {
      owner.pendingRedraw = false;
    }
    // scan forward to the item marking the end of the menu
    for (;;)
    {
      // By the end, viewBottom is the last drawn row and lastSelectableRow the last row with
      // 0x2000000, the end row included.
      if ((items[t] & 0x1000000) != 0) {
        viewBottom = t;
      }
      if ((items[t] & 0x2000000) != 0) {
        this.lastSelectableRow = t;
      }
      if ((items[t] & 0x400000) != 0) {
        break;
      }
      t++;
    }
    this.maxX = (Layout.screenWidth < this.maxX ? Layout.screenWidth : this.maxX);
    
    this.rowY = (lastRow * GameScene.rowHeight + 1);
    
    this.textX = itemPosition[0];
    
    g.setColor(0, 0, 255);
    // The window starts at firstRow while selected is within four rows of it, else three rows
    // above selected; firstRow 8 and selected 13 give 13 - 8 - 4 + 1 + 8 = 10, so rows 10 to 13
    // show.
    this.cursor = (selected - this.firstRow >= 4 ? selected - this.firstRow - 4 + 1 + this.firstRow : this.firstRow);
    // Each row inside the window without 0x2000000 pulls the window start back by one.
    for (int s = this.cursor; (s < this.cursor + 4) && (s < items.length); s++) {
      if (((items[s] & 0x2000000) == 0) && (s < this.cursor + 4)) {
        this.cursor -= 1;
      }
    }
    // The window must start on a drawn row, or on row 0.
    while (((items[this.cursor] & 0x1000000) == 0) && (this.cursor > 0)) {
      this.cursor -= 1;
    }
    // Near the end of the menu the window is pulled back from lastSelectableRow, but never above
    // firstRow.
    if (this.cursor + 3 > this.lastSelectableRow) {
      this.cursor = (this.lastSelectableRow - 4);
    }
    if (this.cursor < this.firstRow) {
      this.cursor = this.firstRow;
    }
    boolean hasMore;
    int lp = 0;
    if (this.active)
    {
      if (selected != this.firstRow) {
        // Frame 2 is drawn above the list whenever the selection is not on the first row; frame 3
        // below the list mirrors this at the end.
        owner.drawItem(g, owner.menuSprites, 2, Layout.halfWidth, itemPosition[1] + GameScene.rowHeight + (GameScene.rowHeight >> 1), 0);
      }
      // Each pass draws the row at cursor, then findNext moves cursor to the next drawn row until
      // viewBottom; lp counts passes, and only the first four get a slot.
      do
      {
        this.needsRedraw = true;
        int info = items[this.cursor];
        int type = info >> 26;
        if ((info & 0x1000000) != 0)
        {
          String text = owner.getString(info & 0xFF);
          int stringId = info & 0xFF;
          
          switch (type)
          {
          // Type 1 appends string 99 or 100 depending on soundOn, then falls through to be drawn
          // like an ordinary row.
          case 1: 
            text = new StringBuffer(String.valueOf(text)).append(" ").append(GameScene.soundOn ? owner.getString(99) : owner.getString(100)).toString();
          case 0: 
          case 3: 
          case 4: 
          case 5: 
          case 6: 
          case 8: 
          case 9: 
          case 10: 
          case 11: 
          case 12: 
            if (lp < 4)
            {
              owner.layoutItem(0, Layout.clipY, 0, itemPosition, true, lp + 1);
              this.textY = itemPosition[1];
              this.textX = itemPosition[0];
              // The selected row gets frame 1, and the previous slot's text is drawn again from
              // lastText.
              if (this.cursor == selected)
              {
                owner.drawItem(g, owner.menuSprites, 1, 0, this.textY, 0);
                if ((this.lastText != null) && (selected != this.firstRow))
                {
                  owner.layoutItem(0, Layout.clipY, 0, itemPosition, true, lp);
                  owner.drawText(g, this.lastText, itemPosition[0], itemPosition[1], 20);
                }
              }
              // Anchor 20 is Graphics.TOP | Graphics.LEFT; the type 7 title below uses 17, TOP |
              // HCENTER.
              owner.drawText(g, text, this.textX, this.textY, 20);
              
              owner.showOptions(owner.optionSlots);
              this.lastText = text;
            }
            break;
          // Type 7 draws centred in slot 0, then falls into type 2, which draws nothing.
          case 7: 
            if ((stringId == 88) && (this.urlMode) && (owner.linkText != null) && (owner.linkText.length() > 0)) {
              text = owner.linkText;
            }
            owner.layoutItem(0, Layout.clipY, 0, itemPosition, true, 0);
            owner.drawText(g, text, itemPosition[0], itemPosition[1], 17);
          case 2: 
          }
        }
        hasMore = this.cursor < viewBottom;
        if (hasMore) {
          this.cursor = findNext(this.cursor, 0x1000000);
        }
        lp++;
      } while (hasMore);
      if ((selected < this.lastSelectableRow) && (this.textY != 0)) {
        owner.drawItem(g, owner.menuSprites, 3, Layout.halfWidth, this.textY + GameScene.rowHeight + (GameScene.rowHeight >> 1), 0);
      }
      // lastText is cleared so the next paint does not redraw a row from this one.
      this.lastText = null;
    }
  }
  
  /**
   * Puts the four owner option slots back to their default frames and values, and turns off row
   * drawing until active is set again.
   */
  public void resetSoftKeys()
  {
    owner.setOption(0, 1025, 0);
    owner.setOption(1, 1025, 7);
    owner.setOption(2, 1025, 3);
    owner.setOption(3, 1025, 4);
    owner.setOptionValue(2, 1000);
    owner.setOptionValue(3, 1000);
    this.active = false;
  }
  
  /**
   * Each group of four bytes from resource 12290 forms one big-endian int, so bytes 01 02 03 04
   * give 0x01020304; a trailing partial group is dropped by the shift.
   */
  public void loadItems()
  {
    byte[] bytes = ResourceBank.loadBytes(12290);
    int i = bytes.length >> 2;
    items = new int[i];
    for (i--; i >= 0; i--)
    {
      int ndx = i << 2;
      items[i] = ((bytes[ndx] & 0xFF) << 24) + ((bytes[(ndx + 1)] & 0xFF) << 16) + ((bytes[(ndx + 2)] & 0xFF) << 8) + (bytes[(ndx + 3)] & 0xFF);
    }
  }
  
  // 0x400000 marks the last item of a menu
  public int findNext(int pos, int flag)
  {
    int first = pos;
    // Returns the first row after pos with any bit of flag, which may be the end row itself; pos
    // is returned if the end row is reached without a match or pos is already the end row.
    while ((pos < items.length) && ((items[pos] & 0x400000) == 0))
    {
      pos++;
      if ((items[pos] & flag) != 0) {
        return pos;
      }
      if ((items[pos] & 0x400000) != 0) {
        return first;
      }
    }
    return first;
  }
  
  // 0x800000 marks the first item of a menu
  public int findPrev(int pos, int flag)
  {
    int first = pos;
    // Steps back from pos and returns the nearest earlier row with flag; reaching a start row
    // without a match returns pos, and pos is returned unchanged when it is itself the start row.
    do
    {
      if ((items[pos] & 0x800000) == 0)
      {
        pos--;
        if ((items[pos] & flag) != 0) {
          first = pos;
        }
      }
      if (((items[pos] & 0x800000) != 0) && ((items[pos] & flag) == 0)) {
        return first;
      }
    } while ((items[pos] & flag) == 0);
    return first;
  }
  
  /**
   * Acts on one key action for the selected row according to its type. It then applies up and down
   * moves, level completion and return rules before committing newSelected.
   */
  public void handleKey(int action)
  {
    int newSelected = selected;
    int meta = items[selected];
    int type = meta >> 26;
    // type is the row's bits from 26 up, and target its bits 8 to 15, the row a confirming action
    // moves to.
    int target = meta >> 8 & 0xFF;
    switch (type)
    {
    case 8: 
      // Actions 8 and 27 confirm the selected row in every type below.
      if ((action == 8) || (action == 27)) {
        owner.exitToMenu();
      }
      if ((action == 29) || (action == 4) || (action == 15)) {
        newSelected = 29;
      }
      break;
    case 3: 
      if ((action == 8) || (action == 27))
      {
        owner.nextMode = 2;
        if (GameScene.mode == 102) {
          owner.exitFromPause = true;
        }
        owner.fadeIn = false;
        owner.fadeRequested = true;
        owner.moveCamera(Layout.halfHeight, Layout.halfHeight, 80, 80);
      }
      break;
    case 4: 
      if ((action == 8) || (action == 27))
      {
        owner.nextMode = 3;
        owner.fadeIn = true;
        owner.fadeRequested = true;
        owner.moveCamera(Layout.halfHeight, Layout.halfHeight, 80, 80);
      }
      break;
    case 5: 
      if ((action == 8) || (action == 27))
      {
        // The level is the row's distance from firstRow, so firstRow 8 and selected 10 start level
        // 2.
        GameScene.currentLevel = (selected - this.firstRow);
        owner.noLevelDraw = false;
        owner.exitTile = GameScene.exitTiles[GameScene.currentLevel];
        owner.moveCamera(Layout.halfHeight, Layout.halfHeight, 80, 80);
        GameScene.mode = 1;
        owner.locked = false;
        
        owner.resetPlayer();
        owner.stopMusic();
      }
      break;
    case 0: 
      if ((action == 8) || (action == 27))
      {
        // A row targeting row 8 starts level 0 directly while levelReached is 0, instead of
        // opening row 8.
        if ((target == 8) && (GameScene.levelReached == 0))
        {
          GameScene.currentLevel = 0;
          owner.exitTile = GameScene.exitTiles[GameScene.currentLevel];
          owner.moveCamera(Layout.halfHeight, Layout.halfHeight, 80, 80);
          GameScene.mode = 1;
          owner.resetPlayer();
          owner.stopMusic();
          owner.locked = false;
          owner.respawnFlag = true;
        }
        else
        {
          newSelected = target;
        }
      }
      break;
    case 1: 
      if ((action == 8) || (action == 27))
      {
        GameScene.soundOn = (!GameScene.soundOn);
        if (GameScene.soundOn) {
          owner.playMusic(0, GameScene.musicLoops);
        } else {
          owner.stopMusic();
        }
      }
      break;
    case 10: 
      if ((action == 8) || (action == 27)) {
        owner.moveCamera(Layout.halfHeight, Layout.halfHeight, 80, 80);
      }
      break;
    case 9: 
      if ((action == 8) || (action == 27))
      {
        owner.setPaused(false);
        // Resuming restores the mode saved in lastScreenMode and restarts music if sound is on.
        GameScene.mode = owner.lastScreenMode;
        GameScene.transitioning = false;
        owner.damaged = true;
        if (GameScene.soundOn) {
          owner.playMusic(0, GameScene.musicLoops);
        }
      }
      break;
    case 11: 
      if ((action == 8) || (action == 27))
      {
        if (this.urlMode)
        {
          GameScene.linkOpened = true;
          owner.platformRequest(owner.linkUrl);
          owner.exitToMenu();
        }
        else
        {
          // Outside urlMode, the progress record is overwritten with 12 zero bytes, then settings
          // are loaded and saved again.
          byte[] data = new byte[12];
          owner.writeRecord(GameScene.PROGRESS, data);
          owner.loadSettings(1);
          owner.saveSettings(1);
        }
      }
      // Confirming or leaving both move to target, except that urlMode goes to row 0 and clears
      // itself.
      if ((action == 8) || (action == 27) || (action == 29) || (action == 15) || (action == 4))
      {
        newSelected = target;
        if (this.urlMode)
        {
          newSelected = 0;
          this.urlMode = false;
        }
      }
      break;
    }
    // Any nonzero action marks the owner dirty, so the next paint runs its background pass.
    if (action != 0)
    {
      this.needsRedraw = false;
      owner.dirty = true;
    }
    if (action == 1)
    {
      // Action 1 moves to the previous row with 0x2000000; hidden counts rows without the drawn
      // bit up to the new selection, so the distance test counts only drawn rows.
      int prevSelected = newSelected;
      newSelected = findPrev(newSelected, 0x2000000);
      
      int hidden = 0;
      int first = newSelected;
      int prevFirst = 0;
      do
      {
        prevFirst = first;
        first = findPrev(this.firstRow, 0x2000000);
      } while (prevFirst != first);
      if (newSelected != prevSelected)
      {
        for (int k = first; (k < newSelected) && (k < items.length); k++) {
          if ((items[k] & 0x1000000) == 0) {
            hidden++;
          }
        }
        if (newSelected - this.firstRow < 3 + hidden) {
          owner.setOption(1, 1025, 8);
        }
        owner.setOption(2, 1025, 3);
      }
    }
    if (action == 6)
    {
      // Action 6 mirrors action 1, using findNext and a limit of four rows.
      int prevSelected = newSelected;
      newSelected = findNext(newSelected, 0x2000000);
      
      int hidden = 0;
      int first = newSelected;
      int prevFirst = 0;
      do
      {
        prevFirst = first;
        first = findPrev(this.firstRow, 0x2000000);
      } while (prevFirst != first);
      if (newSelected != prevSelected)
      {
        for (int k = first; (k < newSelected) && (k < items.length); k++) {
          if ((items[k] & 0x1000000) == 0) {
            hidden++;
          }
        }
        if (newSelected - this.firstRow < 4 + hidden) {
          owner.setOption(1, 1025, 9);
        }
        owner.setOption(3, 1025, 4);
      }
    }
    // Once the owner's level is complete, the menu moves on to the next level and raises
    // levelReached if this level is the furthest reached.
    if (owner.levelComplete)
    {
      this.needsRedraw = false;
      // selected moves down one row along with currentLevel.
      newSelected += 1;
      
      GameScene.currentLevel += 1;
      if (GameScene.currentLevel > GameScene.levelReached) {
        GameScene.levelReached = GameScene.currentLevel;
      }
      owner.exitTile += 1;
      GameScene.mode = 1;
      owner.restartFlag = true;
      owner.locked = false;
      
      owner.stopMusic();
    }
    // For actions 29, 15 and 4 outside type 11, a rightLabel of 2 or 29 returns to backRow, and a
    // rightLabel of 1 jumps to row 25.
    if (((action == 29) || (action == 15) || (action == 4)) && (type != 11))
    {
      if ((GameScene.rightLabel != 2) && (GameScene.rightLabel != 29))
      {
        if (GameScene.rightLabel == 1) {
          newSelected = 25;
        }
      }
      else
      {
        owner.nextMode = 0;
        newSelected = this.backRow;
        this.needsRedraw = false;
      }
    }
    // Action 27 on a type 0 row with leftLabel 0 follows target, except for the level-0 start
    // handled above.
    if ((action == 27) && (type == 0) && (GameScene.leftLabel == 0) && ((target != 8) || (GameScene.currentLevel != 0)))
    {
      newSelected = target;
      this.needsRedraw = false;
    }
    // A new selection without 0x2000000 is moved forward to the next row that has it before
    // refresh.
    if (selected != newSelected)
    {
      selected = newSelected;
      if ((items[selected] & 0x2000000) == 0) {
        selected = findNext(newSelected, 0x2000000);
      }
      owner.refresh();
    }
  }
  
  /**
   * Only marks the owner dirty for the confirming actions 8 and 27.
   */
  public void handleFire(int action)
  {
    if ((action == 8) || (action == 27))
    {
      owner.dirty = true;
    }
  }
  
}
