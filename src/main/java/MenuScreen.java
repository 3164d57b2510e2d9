import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Menu screens of the game: main and sub menus with a movable selection, scrollable text pages and
 * the high-score table. setMode resets mode, items, labels and scroll state together.
 */
public class MenuScreen
{
  private final int maxRows = 16;
  
  // modes
  private final int modeMain = 0, modeSub = 1, modeScores = 2, modeHelp = 3, modeExit = 4,
      modeAbout = 5;
  // alignment
  private final int alignStart = 0, alignCenter = 1, alignEnd = 2;
  // dimensions
  private final int gapSmall = 2, labelGap = 2;

  public GameCanvas canvas;

  private int originX;
  
  public static final Font font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);
  
  private int mode;
  private int selectable; // 0 = selectable menu items, 1 = scrollable text
  private Vector items;
  private Font listFont;
  private String leftLabel;
  private String rightLabel;

  private int scrollOffset=0;
  private int selectedIndex=0;

  private int visibleRows; // maximum items dispalyable in list area
  
  private int highlightIndex;
  
  /**
   * highlightIndex is set after setMode, which never touches it; -1 means no new-score row is
   * marked.
   */
  public MenuScreen(GameCanvas canvas)
  {
    items = new Vector();
    listFont = font;
    leftLabel = "";
    rightLabel = "";
    
    scrollOffset = 0;
    selectedIndex = 0;

    // record reference to Canvas
    this.canvas = canvas;
    // center title image horiz.
    originX = (GameCanvas.screenWidth-this.canvas.titleImage.getWidth())>>1;
    // set initial mode
    setMode(modeMain);
    // no highlighted item
    highlightIndex = -1;
  }

  /**
   * Replaces the whole screen state. Scroll and selection go back to the top, labels are cleared
   * and items are rebuilt for the new mode, then visibleRows is recomputed.
   */
  private void setMode(int mode)
  {
    // save mode code
    this.mode = mode;
    
    // clear item storage
    scrollOffset = 0;
    selectedIndex = 0;
    
    listFont = font;
    leftLabel = "";
    rightLabel = "";
    
  // sets data for new menu

    // clear menu item list
    items.removeAllElements();
    // default
    selectable = 0;
    // set default fonts and softkey strings
    switch (mode)
    {
      // The item order here fixes the selectedIndex cases in handleSelect. Reordering items
      // without changing that switch sends a choice to the wrong screen.
      case (modeMain):
        {
          leftLabel = StringTable.strings[10];
          rightLabel = StringTable.strings[13];

          // menu's items
          items.addElement(StringTable.strings[0]);
          items.addElement(StringTable.strings[3]);
          items.addElement(StringTable.strings[4]);
          items.addElement(StringTable.strings[5]);
          items.addElement(StringTable.strings[6]);
          break;
        }

      case (modeSub):
        {
          leftLabel = StringTable.strings[10];
          rightLabel = StringTable.strings[11];

          // menu's items
          items.addElement(StringTable.strings[2]);
          items.addElement(StringTable.strings[1]);
          break;
        }

      // Scores keep an empty item list; renderScores reads the ten entries of canvas.highScores
      // instead.
      case (modeScores): // ************** SCORES
        {
          selectable = 1;
          listFont = font;
          rightLabel = StringTable.strings[11];
          break;
        }

      case (modeHelp): // *************** HELP
        {
          String[] lines;
          selectable = 1;
          listFont = font ;
          rightLabel = StringTable.strings[11]; // back
          // get help lines
          lines = TextWrapper.wrapText(listFont, StringTable.strings[18], GameCanvas.screenWidth);
          // Text is wrapped to the full screen width; a null result leaves the page with no lines.
          if (lines != null)
          {
            // parse lines
            for (int i = 0; i < lines.length; i++)
            {
              items.addElement(lines[i]);
            }
          }
        }
        break;

      // The exit question is the only text page with a left label, so it is the only one where
      // select acts, and there it quits.
      case (modeExit): // ************** EXIT
        {
          String[] lines;
          selectable = 1;
          listFont = font;
          
          leftLabel = StringTable.strings[8];
          rightLabel = StringTable.strings[9];
		  
          lines = TextWrapper.wrapText(listFont, StringTable.strings[7], GameCanvas.screenWidth);
          if (lines != null)
          {
            // parse lines
            for (int i = 0; i < lines.length; i++)
            {
              items.addElement(lines[i]);
            }
          }
          break;
        }

      case (modeAbout): // ************* ABOUT
        {
          String[] lines;
          selectable = 1;
          listFont = font;
          rightLabel = StringTable.strings[11]; // back
          // get about lines
          lines = TextWrapper.wrapText(listFont, StringTable.strings[40], GameCanvas.screenWidth);
          if (lines != null)
          {
            // parse lines
            for (int i = 0; i < lines.length; i++)
            {
              items.addElement(lines[i]);
            }
          }
        }
        break;
    }

    // calc. # of rows of items in the list area
    int topMenuHeight = 2 + font.getHeight() + 2;
    // These heights must match render and renderScores, or visibleRows stops fitting the area
    // actually drawn.
    int bottomMenuHeight = 1 + font.getHeight() + 1;
    int listTop = topMenuHeight + canvas.borderTop.getHeight();
    int listBottom = bottomMenuHeight + canvas.borderBottom.getHeight();

    int itemGap = gapSmall;
    // Selectable menus use a 3 px gap and text pages use gapSmall. render repeats this choice and
    // must agree with it.
    if (selectable == 0)
    {
      itemGap = 3;
    }
    if (selectable == 1)
    {
      itemGap = gapSmall;
    }

    int listHeight = listFont.getHeight();
    // n rows take (n+1) gaps plus n line heights, so n = (area - gap) / (gap + height). Example: a
    // 100 px area, gap 3 and a 14 px font give 97 / 17 = 5 rows, using 88 px.
    visibleRows = (GameCanvas.screenHeight - listTop - listBottom - itemGap) / (itemGap + listHeight);

  }

  public void update(long elapsedTimeMsec)
  {
    // check user input
    pollInput();
  }

  public void render(Graphics g)
  {
    // menu dimensions
    int topMenuHeight = 2 + font.getHeight() + 2;
    int bottomMenuHeight = 1 + font.getHeight() + 1;
    // screen clear
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    g.setColor(0xe6edee); // background
    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

    // top menu
    g.setClip(0, 0, GameCanvas.screenWidth, topMenuHeight);
    g.drawImage(canvas.tileImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    // bottom menu
    g.setClip(0, GameCanvas.screenHeight - bottomMenuHeight,
        GameCanvas.screenWidth, bottomMenuHeight);
    g.drawImage(canvas.tileImage, 0, GameCanvas.screenHeight - bottomMenuHeight,
        Graphics.TOP | Graphics.LEFT);
    // restore clip
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    // set font for labels
    g.setFont(font);
    // menu's title
    g.setColor(0xffbf00);
    g.drawString(StringTable.strings[21], GameCanvas.halfWidth, 2,
        Graphics.TOP | Graphics.HCENTER);
    
    // menu's top border
    g.drawImage(canvas.borderTop, 0, topMenuHeight, Graphics.TOP | Graphics.LEFT);
    // menu's bottom border
    g.drawImage(canvas.borderBottom, 0, GameCanvas.screenHeight - bottomMenuHeight
        - canvas.borderBottom.getHeight(), Graphics.TOP | Graphics.LEFT);

    // calc. list area dimensions
    int listTop = topMenuHeight + canvas.borderTop.getHeight();
    int listBottom = bottomMenuHeight + canvas.borderBottom.getHeight();

    // scores?
    if (mode == modeScores)
    {
      renderScores(g);
    }
    else
    {
      // no items?
      if (items == null)
        return; // yes - nothing to do
 
      // calc. item gap dimensions
      int itemGap = gapSmall;
      if (selectable == 0)
      {
        itemGap = 3;
      }
      if (selectable == 1)
      {
        itemGap = gapSmall;
      }
      
      int listHeight = listFont.getHeight();
      int listAreaHeight = GameCanvas.screenHeight - listTop - listBottom;

      // the user menu items are scrollable
      if (items.size() > visibleRows)
      {
        // display scrolling tab arrows
        if (items.size() - scrollOffset > visibleRows)
        {
          // Arrows appear only when the list is longer than the rows that fit. Each one is lit
          // while more items lie in its direction.
          g.drawImage(canvas.arrowDownOn,
                      GameCanvas.halfWidth,
                      GameCanvas.screenHeight-1,
                      Graphics.BOTTOM|Graphics.HCENTER);
        }
        else
        {
          g.drawImage(canvas.arrowDownOff,
                      GameCanvas.halfWidth,
                      GameCanvas.screenHeight-1,
                      Graphics.BOTTOM|Graphics.HCENTER);
        }

        if (scrollOffset > 0)
        {
          g.drawImage(canvas.arrowUpOn,
                      GameCanvas.halfWidth,
                      GameCanvas.screenHeight-1 - canvas.arrowDownOn.getWidth()-1,
                      Graphics.BOTTOM | Graphics.HCENTER);
        }
        else
        {
          g.drawImage(canvas.arrowUpOff,
                      GameCanvas.halfWidth,
                      GameCanvas.screenHeight-1 - canvas.arrowDownOn.getWidth() -1,
                      Graphics.BOTTOM | Graphics.HCENTER);
        }
      }
      // calc. # items to display
      int displayRows = items.size() - scrollOffset;
      // Rows left from scrollOffset, capped at visibleRows, so the last page may be shorter. y
      // then centres that block: a 100 px area with 88 px used starts 6 px below listTop.
      if (displayRows > visibleRows) displayRows = visibleRows;
    
      // centered list vertically
      int y = listTop + ((listAreaHeight - (
          (displayRows+1) * itemGap
          + displayRows * listHeight)) >> 1);

      // item selection enabled?
      if (selectable == 0)
      {
        // draw highlighted item
        g.setColor( 0xbdd3d7);
        // The band starts half a gap above the selected row's text and is one line plus one gap
        // tall.
        g.fillRect(0,   y + (selectedIndex - scrollOffset + 1) * itemGap
        + (selectedIndex - scrollOffset) * listHeight - (itemGap >> 1),
        GameCanvas.screenWidth, listHeight + itemGap);
      }

      // render the menu's items
      g.setFont(listFont);
      g.setColor(0x384d72);

      // render (remaining) visible items
      for (int i = 0; i < displayRows; i++)
      {
        if (selectable == 0 && (scrollOffset + i) == selectedIndex)
        {
          g.setColor(0x516e83);
        }
        else
        {
          g.setColor(0x384d72);
        }
        
                g.drawString((String) items.elementAt(scrollOffset + i),
            GameCanvas.halfWidth, y + ((i + 1) * itemGap) + (i * listHeight),
            Graphics.TOP | Graphics.HCENTER);
        }

      // render softkey labels
      g.setFont(font);
      g.setColor(0xffbf00);
      if ("" != leftLabel)
      {
        g.drawString(leftLabel,
            1,// x
            GameCanvas.screenHeight - 1 ,// y
            Graphics.BOTTOM | Graphics.LEFT);
      }

      if ("" != rightLabel)
      {
        g.drawString(rightLabel,
            GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 1,
            Graphics.BOTTOM | Graphics.RIGHT);
      }
    } // if

  }

/**
 * Select acts only while a left label is shown; scores, help and about keep the "" literal and
 * ignore it. Clearing highlightIndex keeps the new-score marker only until the next menu action.
 */
private void handleSelect()
{
  // query current mode
    if ("" != leftLabel)
    {
      highlightIndex = -1;
      
    switch (mode)
    {
      case (modeMain):
      {
        switch (selectedIndex)
        {
          case (0):
          {
            if (canvas.isGamePlaying())
            {
              setMode(modeSub);
            }
            else
            {
              canvas.startNewGame();
            }
            break;
          }
          case (1):
          {
            setMode(modeScores);
            break;
          }
          case (2):
          {
            setMode(modeHelp);
            break;
          }
          case (3):
          {
            setMode(modeAbout);
            break;
          }
          case (4):
          {
            setMode(modeExit);
            break;
          }
        }
        break;
      }
      case (modeSub):
      {
        if (selectedIndex == 0)
        {
          canvas.showGame();
        }
        else
        {
          canvas.startNewGame();
        }
        break;
      }
      case (modeExit):
      {
        // exit application
        canvas.quitApp();
        break;
      }
    }
    }
}

  /**
   * Back from main opens the exit question, where select quits; every other screen returns to
   * main.
   */
  private void handleBack()
{	  
  // any right-side soft label?
    if ("" != rightLabel)
    {
      highlightIndex = -1;
	
      switch (mode)
      {
        case (modeMain):
        {
          setMode(modeExit);
          break;
        }
        case (modeSub):
        case (modeScores):
        case (modeHelp):
        case (modeExit):
        case (modeAbout):
        {
          setMode(modeMain);
          break;
        }
      }
    }
}

  /**
   * Each key flag is cleared once handled, so one press acts once even though this runs every
   * frame.
   */
  public void pollInput()
  {
    // left softkey
    if (GameCanvas.keyStates[14]
       || GameCanvas.keyStates[5])
    {
      GameCanvas.keyStates[14] = false;
      GameCanvas.keyStates[5] = false;
      handleSelect();
    }

    // right softkey
    if (GameCanvas.keyStates[15])
    {
      GameCanvas.keyStates[15] = false;
      handleBack();
    }

    // UP
    if (GameCanvas.keyStates[10])
    {
      // Selectable lists move the selection and scroll only to keep it visible. Scores and text
      // pages just move scrollOffset, never below 0.
      GameCanvas.keyStates[10] = false;

      // scores mode?
      if (mode == modeScores)
      {
        // scores mode is always "scrollable"
        // scroll list up
        if (scrollOffset > 0)
          scrollOffset--;
      }
      else
      {
        // any items?
        if (items != null)
        {
        // selectable items?
        if (selectable == 0)
        {
          // not at top of items list?
          if (selectedIndex > 0)
          {
            // at top row handicap?
            if (selectedIndex == scrollOffset)
            {
              // scroll list up
              scrollOffset--;
            }
            // The scroll test above uses the index before it drops. Leaving the top visible row
            // shifts the list up by one.
            selectedIndex--;
          }
          else
          {
            // wrap around to bottom
            selectedIndex = items.size() - 1;

            // adjust scrollOffset, if need be
            if (items.size() > visibleRows)
            {
              // Wrapping to the last item puts it on the bottom row: 5 items with 3 visible rows
              // give scrollOffset 2, showing items 2 to 4.
              scrollOffset = selectedIndex - visibleRows + 1;
            }
            else
              scrollOffset = 0;
          }
        }

        // scrollable items?
        if (selectable == 1)
        {
          // scroll list up, to top
          if (scrollOffset > 0)
            scrollOffset--;
        }
        }
      }
    } // if

    // DOWN
    if (GameCanvas.keyStates[11])
    {
      // Scores stop at offset 10 - visibleRows, when the tenth score reaches the bottom row. Text
      // pages stop at items.size() - visibleRows, which is zero or negative for short pages, so
      // those never scroll.
      GameCanvas.keyStates[11] = false;

      // scores mode?
      if (mode == modeScores)
      {
        // list is always "scrollable"
        // scroll list down, to bottom
        if (scrollOffset < 10 - visibleRows)
          scrollOffset++;
      }
      else
      {
        // no items?
        if (items == null)
          return; // yes - nothing to do

        // selectable items?
        if (selectable == 0)
        {
          // not at bottom of items list?
          if (selectedIndex < items.size() - 1)
          {
            // at bottom row handicap?
            if (selectedIndex >= scrollOffset + visibleRows - 1)
            {
              // scroll list down
              scrollOffset++;
            }
            // The scroll test above uses the index before it grows. Leaving the bottom visible row
            // shifts the list down by one.
            selectedIndex++;
          }
          else
          {
            // wrap around to top
            selectedIndex = 0;
            // Wrapping to the first item also resets the scroll so item 0 is visible.
            scrollOffset = 0;
          }
        }

        // scrollable items?
        if (selectable == 1)
        {
          // scroll list down, to bottom
          if (scrollOffset < items.size() - visibleRows)
            scrollOffset++;
        }
      }
    } // if

  }

public void showMainMenu() 
{
	setMode(modeMain);
}

/**
 * Inserts score into the ten-entry table, kept in descending order, and shows it marked on the
 * scores screen. A score that beats no entry changes nothing and returns to the main menu. A tie
 * goes below the existing equal score.
 */
public void recordScore(long score)
{
  // Scanning backwards leaves position at the first entry the score beats: in 100, 90, 80 a score
  // of 95 gets position 1. 11 means it beats none.
  int position = 11; // position of new record
  // find position for new score, traverse high score array backwards
  for (int i = 9; i >= 0; i--)
  {
    if (score > canvas.highScores[i])
    {
      position = i;
    }
  }

  if (position < 11)
  {
    // move lower scores down
    for (int i = 9 - 1; i >= position; i--)
    {
      // Shifts entries 8 down to position one place lower; the old tenth entry is dropped.
      canvas.highScores[i+1] = canvas.highScores[i];
    }
    
    // insert new score
    canvas.highScores[position] = score;
    highlightIndex = position;
    
    // highlightIndex is set before setMode, which keeps it, so the marker is shown.
    setMode(modeScores);
    
    // adjust scrollOffset, if need be
    if (position >= visibleRows - 1)
    {
      // Scrolls so the new row sits on the bottom line: position 8 with 6 visible rows gives
      // offset 3, showing rows 3 to 8.
      scrollOffset = position - visibleRows + 1;
    }
  }
  else
  {
    // score did not make the top 10
    setMode(modeMain);
  }
}

/**
 * Draws the ten high scores from scrollOffset with rank numbers. visibleRows comes from
 * setMode(modeScores), which uses the same gapSmall gap.
 */
private void renderScores(Graphics g)
{
  // screen & item sizes
  int topMenuHeight = 2 + font.getHeight() + 2;
  int bottomMenuHeight = 1 + font.getHeight() + 1;
  int listTop = topMenuHeight + canvas.borderTop.getHeight();
  int listBottom = bottomMenuHeight + canvas.borderBottom.getHeight();
  int itemGap = gapSmall;
  int listHeight = listFont.getHeight();
  int listAreaHeight = GameCanvas.screenHeight - listTop - listBottom;

  // the scores items are scrollable
  if (10 > visibleRows)
  {
    // display scrolling tab arrows
    if (10 - scrollOffset > visibleRows)
    {
      g.drawImage(canvas.arrowDownOn,
                  GameCanvas.halfWidth,
                  GameCanvas.screenHeight-1,
                  Graphics.BOTTOM|Graphics.HCENTER);
    }
    else
    {
      g.drawImage(canvas.arrowDownOff,
                  GameCanvas.halfWidth,
                  GameCanvas.screenHeight-1,
                  Graphics.BOTTOM|Graphics.HCENTER);
    }

    // scrolling down, to bottom?
    if (scrollOffset > 0)
    {
      g.drawImage(canvas.arrowUpOn,
                  GameCanvas.halfWidth,
                  GameCanvas.screenHeight-1 - canvas.arrowDownOn.getWidth()-1,
                  Graphics.BOTTOM | Graphics.HCENTER);
    }
    else
    {
      g.drawImage(canvas.arrowUpOff,
                  GameCanvas.halfWidth,
                  GameCanvas.screenHeight-1 - canvas.arrowDownOn.getWidth() -1,
                  Graphics.BOTTOM | Graphics.HCENTER);
    }
  }

  // calculate # of items to display
  int displayRows = 10 - scrollOffset;
  if (displayRows > visibleRows)
    displayRows = visibleRows;
  // centered list vertically
  int y = listTop + ((listAreaHeight - (
      (displayRows+1) * itemGap + displayRows * listHeight)) >> 1);

  // high score marker?
  if (   highlightIndex >= 0
      && highlightIndex >= scrollOffset
      && highlightIndex < scrollOffset + visibleRows)
  {
    // draw high score marker
    g.setColor(0xbdd3d7);
    // The marker is drawn only while the new score's row is on screen. It sits 2 px higher than
    // the menu selection band.
    g.fillRect(0, y + (highlightIndex - scrollOffset + 1) * itemGap
        + (highlightIndex - scrollOffset) * listHeight - (itemGap >> 1) - 2,
        GameCanvas.screenWidth, listHeight + itemGap);
  }

  // *******************
  // render menu's items
  // *******************
  g.setFont(listFont);
  // regular score color
  g.setColor(0x384d72);

  //number to draw size
  String num="01.";
  // Width of a two-digit rank. Ranks are right-aligned at this width plus 1, so "1." and "10."
  // line up on the dot.
  int numToDrawSize=listFont.stringWidth(num);

  String number;

  // render visible items
  for (int i = 0; i < displayRows; i++)
  {
    // check if highlighted item
    if ( highlightIndex >= scrollOffset
        && (scrollOffset + i) == highlightIndex
        && highlightIndex < scrollOffset + visibleRows)
    {
      // set highlighted item color
      g.setColor(0x516e83);
    }
    else
    {
      // else regular score color
      g.setColor(0x384d72);
    }

    int yToDraw=y + ((i + 1) * itemGap) + (i * listHeight);
	
 	number = ""+(scrollOffset+i+1)+".";
 	
 	//draw number 
 	g.drawString(number, 1 + numToDrawSize,
    		yToDraw, 
    		Graphics.TOP|Graphics.RIGHT);
	
	//draw score
    g.drawString(""+(canvas.highScores[scrollOffset + i]),
        GameCanvas.screenWidth-(numToDrawSize),
		yToDraw,
        Graphics.TOP | Graphics.RIGHT);
  }

  g.setFont(font);
  g.setColor(0xffbf00);

  // softkey labels
  if ("" != leftLabel)
  {
    g.drawString(leftLabel, 1, // x
        GameCanvas.screenHeight - 1, // y
        Graphics.BOTTOM | Graphics.LEFT);
  }

  if ("" != rightLabel)
  {
    g.drawString(rightLabel, GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 1,
        Graphics.BOTTOM | Graphics.RIGHT);
  }
}

}
