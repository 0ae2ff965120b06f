package com.gk.j2me.ui;

import com.gk.pilliards.PilliardMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animated menu. Items slide in (ENTER), accept keys (IDLE), slide out (EXIT), and then report the
 * chosen item once (EXITED to ENTERED). Only IDLE, ENTER and EXIT draw anything.
 */
public class MenuCanvas extends Canvas implements Runnable
{
  /**
   * Canvas width
   */
  private final int width;

  /**
   * Canvas height
   */
  private final int height;

  /**
   * Listener for events
   */
  private ItemActionListener listener;

  /**
   * Animation thread
   */
  private Thread animThread=null;

  /**
   * Nonselected font
   */
  private Font regularFont;

  /**
   * Prebaked line height for font
   */
  private int lineHeight;

  /**
   * Selected font
   */
  private Font highlightFont;

  /**
   * Prebaked line height for font
   */
  private int highlightLineHeight;

  /**
   * Nonselected letter color
   */
  private int normalColor;

  /**
   * Selected letter color
   */
  private int selectedColor;

  /**
   * Disabled letter color
   */
  private int disabledColor;

  /**
   * Highlighted item color
   */
  private int highlightColor;

  /**
   * Use offscreen back buffer instead of double buffered screen
   */
  private Image backBuffer;

  /**
   * Picture to display behind the menu when drawing
   */
  public Image backgroundImage;

  /**
   * Color filled behind the menu when drawing
   */
  private int backgroundColor;

  /**
   * Cursor drawn beside the selected item
   */
  private Image cursorImage;

  /**
   * Not started yet, or cleared.
   */
  private static final int MENU_UNSTARTED=-1;

  /**
   * Idle state.
   */
  private static final int MENU_IDLE=0;

  /**
   * Start up state.
   */
  private static final int MENU_ENTER=1;

  /**
   * Leave state.
   */
  private static final int MENU_EXIT=2;

  /**
   * Chosen item has been reported to the listener.
   */
  private static final int MENU_ENTERED=4;

  /**
   * Exit animation finished, chosen item still to be reported.
   */
  private static final int MENU_EXITED=3;

  /**
   * Thread paused by system or canvas, block until resumed
   */
  private static final int THREAD_PAUSE=5;

  /**
   * State that is never paused.
   */
  private static final int THREAD_IDLE=6;

  /**
   * Current animation state.
   */
  private volatile int state=MENU_UNSTARTED;

  /**
   * Menu enter/exit animation counter
   */
  private int tick;

  /**
   * State before pausing thread, for resuming state
   */
  private int savedState=state;

  /**
   * Compensating vertical scroll.
   */
  private boolean scrolling;

  /**
   * Offset for vertical scroll.
   */
  private int scrollOffset;

  /**
   * Number of items present
   */
  private int itemCount;

  /**
   * Net height of lines. Can be more than height of screen.
   */
  private int contentHeight;

  /**
   * Cursor
   */
  private int selectedIndex;

  /**
   * Id passed back to the listener.
   */
  private int itemId;

  /**
   * Image left edge subtracted from center
   */
  private int backgroundX;

  /**
   * Image top edge subtracted from center
   */
  private int backgroundY;

  /**
   * 0=x position, 1=y position, 2=label width, 3=line height,
   * 4=kind (0 selectable, -1 disabled, -2 highlighted), 5=justification,
   * 6=sublabel position, 7=icon position, 8/9=animated x/y,
   * 10/11=x/y step, 12/13=x/y delay
   */
  private int[][] itemData;

  /**
   * Label for each item
   */
  private String[] labels;

  /**
   * Sublabels for each item
   */
  private String[] subLabels;

  /**
   * Optional icon for each item
   */
  private Image[] icons;

  /**
   * Parent application
   */
  private PilliardMIDlet midlet;

  /**
   * Set parameters and fonts
   */
  public MenuCanvas(ItemActionListener listener,int itemCount,Font regularFont,Font highlightFont,
    int normalColor,int selectedColor,int disabledColor,int highlightColor,Image backgroundImage,
    int backgroundColor,Image cursorImage,Image backgroundBuffer) {
    super();

    // remember most derived ItemActionListener
    this.listener=listener;
    // The listener must also be a PilliardMIDlet, or this cast throws ClassCastException.
    this.midlet=(PilliardMIDlet)listener;

    // defaults first, for safety
    this.itemCount=0;
    this.contentHeight=0;
    this.selectedIndex=0;
    this.itemData=null;
    this.labels=null;
    this.subLabels=null;
    this.icons=null;

    // build initial arrays
    setItemCount(itemCount);

    // detect fonts
    if(regularFont==null) {
      this.regularFont=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
    }
    else
      this.regularFont=regularFont;
    lineHeight=this.regularFont.getHeight();
    if(highlightFont==null) {
      this.highlightFont=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_LARGE);
    }
    else
      this.highlightFont=highlightFont;
    highlightLineHeight=this.highlightFont.getHeight();

    // remember colors
    this.normalColor=normalColor;
    this.selectedColor=selectedColor;
    this.disabledColor=disabledColor;
    this.highlightColor=highlightColor;

    // A supplied buffer sets the menu size instead of the canvas size. Without one, an offscreen
    // image is made only when the canvas is not double buffered.
    if(backgroundBuffer==null) {
      width=getWidth();
      height=getHeight();
      if(!isDoubleBuffered())
        this.backBuffer=Image.createImage(width,height);
      else
        this.backBuffer=null;
    }
    else {
      width=backgroundBuffer.getWidth();
      height=backgroundBuffer.getHeight();
      this.backBuffer=backgroundBuffer;
    }

    // background picture is centered
    this.backgroundImage=backgroundImage;
    this.backgroundColor=backgroundColor;
    if(this.backgroundImage!=null) {
      // Centering example: width 176 and an image 128 wide give backgroundX 24. An image larger
      // than the menu gets a negative offset.
      this.backgroundX=(width-this.backgroundImage.getWidth())>>1;
      this.backgroundY=(height-this.backgroundImage.getHeight())>>1;
    }
    else {
      this.backgroundX=0;
      this.backgroundY=0;
    }

    // cursor image
    this.cursorImage=cursorImage;
  }

  /**
   * Prepare internal arrays of menu data and formatting.
   */
  public final void setItemCount(int itemCount) {
    // Resizing keeps existing rows up to the new count. Shrinking drops the tail and clips
    // itemCount. Growing leaves itemCount alone, so addItem continues after the last item. A
    // negative count throws NegativeArraySizeException.
    int cur,j;
    int[][] old;

    // calling this routine multiple times keeps the existing items
    old=null;
    if(this.itemData!=null)
      old=this.itemData;
    this.itemData=new int[itemCount][14];
    for(cur=0;cur<itemCount;cur++) {
      for(j=0;j<14;j++) {
        if(old!=null&&cur<old.length)
          this.itemData[cur][j]=old[cur][j];
        else
          this.itemData[cur][j]=0;
      }
    }
    old=null;

    // calling this routine multiple times keeps the existing items
    String[] oldStrings=null;
    if(this.labels!=null)
      oldStrings=this.labels;
    this.labels=new String[itemCount];
    for(cur=0;cur<itemCount;cur++) {
      if(oldStrings!=null&&cur<oldStrings.length)
        this.labels[cur]=oldStrings[cur];
      else
        this.labels[cur]=null;
    }

    // calling this routine multiple times keeps the existing items
    oldStrings=null;
    if(this.subLabels!=null)
      oldStrings=this.subLabels;
    this.subLabels=new String[itemCount];
    for(cur=0;cur<itemCount;cur++) {
      if(oldStrings!=null&&cur<oldStrings.length)
        this.subLabels[cur]=oldStrings[cur];
      else
        this.subLabels[cur]=null;
    }

    // calling this routine multiple times keeps the existing items
    oldStrings=null;
    Image[] oldIcons=null;
    if(this.icons!=null)
      oldIcons=this.icons;
    this.icons=new Image[itemCount];
    for(cur=0;cur<itemCount;cur++) {
      if(oldIcons!=null&&cur<oldIcons.length)
        this.icons[cur]=oldIcons[cur];
      else
        this.icons[cur]=null;
    }
    oldIcons=null;

    // clip to array existing size
    if(this.itemCount>itemCount)
      this.itemCount=itemCount;
  }

  /**
   * Get rid of all items, clean slate.
   */
  public final void clearItems() {
    int cur;

    // Back to UNSTARTED so paint draws nothing and start() may run again. itemData rows are left
    // as they are; addItem overwrites every field it uses.
    state=MENU_UNSTARTED;
    for(cur=0;labels!=null&&cur<labels.length;cur++)
      labels[cur]=null;
    for(cur=0;subLabels!=null&&cur<subLabels.length;cur++)
      subLabels[cur]=null;
    for(cur=0;icons!=null&&cur<icons.length;cur++)
      icons[cur]=null;
    itemCount=0;
    contentHeight=0;
    selectedIndex=0;
    scrolling=false;
  }

  /**
   * Position the overall menu.
   */
  public final void beginAt(int itemId) {
    beginAtAligned(itemId,true);
  }

  /**
   * Position the overall menu.
   */
  public final void beginAtAligned(int itemId,boolean center) {
    // Call this after all addItem calls, since it relies on contentHeight and the selected row's
    // y.
    if(contentHeight>height) {
      scrolling=true;
      if(center) {
        // When scrolling, the selected line is centered. Example: height 208 and lineHeight 16
        // give 96; a selected y of 150 gives scrollOffset -54.
        scrollOffset=(height-lineHeight)>>1;
        scrollOffset-=itemData[selectedIndex][1];
      }
      else
        scrollOffset=0;
    }
    else {
      // Otherwise the whole block is centered. Example: height 208 and contentHeight 100 give 54.
      if(center)
        scrollOffset=(height-contentHeight)>>1;
      else
        scrollOffset=0;
    }
    this.itemId=itemId;
  }

  /**
   * Add another item to the menu. The x position is given in 128ths of the menu width.
   */
  public final void addItem(String item,int x,int justify,int markSelect,String subLabel,
    int justifySub,Image icon,int justifyIcon,int stepX,int stepY,int delayX,int delayY) {

    // The caller must keep itemCount below the capacity set by setItemCount, or this throws
    // ArrayIndexOutOfBoundsException.
    labels[itemCount]=item;
    itemData[itemCount][5]=justify;

    // convert 128ths into pixels
    this.itemData[itemCount][0]=fixedMultiply(x,width);

    // -1 marks a disabled line, -2 a highlighted one, 0 a selectable one
    itemData[itemCount][4]=markSelect;

    // optional secondary label @ 1:"before label", 2:"at label start", 4:"after label"
    this.subLabels[itemCount]=subLabel;
    this.itemData[itemCount][6]=justifySub;

    // optional icon @ 1:"before label", 2:"at label start", 4:"after label"
    this.icons[itemCount]=icon;
    this.itemData[itemCount][7]=justifyIcon;

    // move line down at least 2 pixels from previous position
    if(itemCount>0)
      this.itemData[itemCount][1]=contentHeight+2;
    else
      this.itemData[itemCount][1]=0;

    // label width in pixels
    if(labels[itemCount]==null)
      this.itemData[itemCount][2]=0;
    else if(this.itemData[itemCount][4]==-2) {
      // Highlighted labels are measured in the highlight font because paint draws them in it.
      this.itemData[itemCount][2]=highlightFont.stringWidth(labels[itemCount]);
    }
    else {
      this.itemData[itemCount][2]=regularFont.stringWidth(labels[itemCount]);
    }

    // line height from icon, at least one font line when there is text
    if(icons[itemCount]!=null)
      this.itemData[itemCount][3]=icons[itemCount].getHeight();
    else
      this.itemData[itemCount][3]=0;
    // An icon-only line keeps the icon's height. A line with no label, sublabel or icon is 0 high,
    // though the next line still starts 2 pixels lower.
    if(labels[itemCount]!=null||subLabels[itemCount]!=null) {
      if(this.itemData[itemCount][4]==-2&&
        this.itemData[itemCount][3]<highlightLineHeight) {
        this.itemData[itemCount][3]=highlightLineHeight;
      }
      else if(this.itemData[itemCount][3]<lineHeight) {
        this.itemData[itemCount][3]=lineHeight;
      }
    }

    // running height of all lines
    contentHeight=itemData[itemCount][1]+itemData[itemCount][3];

    // animation steps and delays
    this.itemData[itemCount][10]=stepX;
    this.itemData[itemCount][11]=stepY;
    this.itemData[itemCount][12]=delayX;
    this.itemData[itemCount][13]=delayY;
    // Start x: a negative step starts just past the right edge, a positive step starts fully off
    // the left edge, and zero starts at the destination. Justification is applied to this anchor
    // in paint.
    if(stepX<0)
      this.itemData[itemCount][8]=this.width;
    else if(stepX>0)
      this.itemData[itemCount][8]=-this.itemData[itemCount][2];
    else
      this.itemData[itemCount][8]=this.itemData[itemCount][0];
    // Start y follows the same rule: below the bottom, one text line above the top, or already in
    // place.
    if(stepY<0) {
      this.itemData[itemCount][9]=this.height;
    }
    else if(stepY>0) {

      // start one line above the screen (previous line, or the first line itself, determines text size)
      if(this.itemData[itemCount>0?itemCount-1:itemCount][4]==-2)
        this.itemData[itemCount][9]=-highlightLineHeight;
      else
        this.itemData[itemCount][9]=-lineHeight;
    }
    else {
      this.itemData[itemCount][9]=this.itemData[itemCount][1];
    }
    itemCount++;
  }

  /**
   * Animated and static menu drawing.
   */
  public void paint(Graphics screen) {
    // These local width and height shadow the fields, so this.width and this.height are used where
    // the menu size is meant.
    int x,y,width,height;
    int offsetX=0,offsetY=0;
    int cur;
    Font itemFont;
    boolean visible=false;
    char[] chars;
    Graphics saved;

    // only the idle and animating states draw
    if(state<MENU_IDLE||state>MENU_EXIT)
      return;

    // render to back buffer if needed
    saved=screen;
    // All drawing goes to the back buffer when one exists, and is copied to the screen at the end.
    if(backBuffer!=null)
      screen=backBuffer.getGraphics();

    // paint back over
    screen.setColor(backgroundColor);
    screen.fillRect(0,0,this.width,this.height);

    if(backgroundImage!=null)
      screen.drawImage(backgroundImage,backgroundX,backgroundY,Graphics.TOP|Graphics.LEFT);

    for(cur=0;cur<itemCount;cur++) {
      x=0;
      y=0;

      // easy clipping because items are non-overlapping
      if(itemData[cur][1]+scrollOffset>=this.height)
        continue;
      if(itemData[cur][1]+itemData[cur][3]+scrollOffset<0)
        continue;
      itemFont=regularFont;

      // nonmenu items are discolored
      if(itemData[cur][4]==-1)
        screen.setColor(disabledColor);

      // highlighted items are brighter
      else if(itemData[cur][4]==-2) {
        screen.setColor(highlightColor);
        itemFont=highlightFont;
      }

      // menu items in normal state display differently on cursor
      else if(cur==selectedIndex&&state==MENU_IDLE)
        screen.setColor(selectedColor);

      // menu items in normal state use default color if not selected
      else
        screen.setColor(normalColor);
      screen.setFont(itemFont);

      // animating states draw at the moving positions
      if(state==MENU_ENTER||state==MENU_EXIT) {

        // While animating, the moving anchor replaces the resting position. Justification and
        // scrollOffset are still applied to it.
        x=itemData[cur][8];
        y=itemData[cur][9];

        // Whole line width is label, plus sublabel+1 and icon+1. Example: 40, 20 and 12 give 74,
        // so centering (2) moves x left by 37.
        width=itemData[cur][2];
        height=itemData[cur][3];
        if(subLabels[cur]!=null)
          width+=itemFont.stringWidth(subLabels[cur])+1;
        if(icons[cur]!=null)
          width+=icons[cur].getWidth()+1;

        // 2 centers the line, 4 right-justifies it
        if(itemData[cur][5]==2) {
          x-=width>>1;
        }
        else if(itemData[cur][5]==4) {
          x-=width;
        }
      }
      else {

        x=itemData[cur][0];
        y=itemData[cur][1];

        // allow for subtext width to play into horizontal positioning
        width=itemData[cur][2];
        height=itemData[cur][3];
        if(subLabels[cur]!=null)
          width+=itemFont.stringWidth(subLabels[cur])+1;
        if(icons[cur]!=null)
          width+=icons[cur].getWidth()+1;

        // 2 centers the line, 4 right-justifies it
        if(itemData[cur][5]==2) {
          x-=width>>1;
        }
        else if(itemData[cur][5]==4) {
          x-=width;
        }
      }

      // remember line start for the cursor
      offsetX=x;
      // The line start is taken before icon or sublabel advance x; the cursor and the exit
      // visibility test use it.
      offsetY=y;

      // icon first, if appropriate
      if(icons[cur]!=null) {
        // Placement codes: 1 draws before the label and advances x. 2 draws at the label start
        // without advancing, so it shares the label's origin. 4 draws after the label.
        if(itemData[cur][7]==1) {
          screen.drawImage(icons[cur],x,y+scrollOffset,
            Graphics.TOP|Graphics.LEFT);
          x+=icons[cur].getWidth()+1;
        }
      }

      // put up sublabel secondary text first, if appropriate
      if(subLabels[cur]!=null) {
        if(itemData[cur][6]==1) {
          chars=subLabels[cur].toCharArray();

          // shadow/outline selected item text
          if(cur==selectedIndex&&state==MENU_IDLE) {
            // Outline effect: four copies offset by one pixel in normalColor, then the text itself
            // in selectedColor on top.
            screen.setColor(this.normalColor);
            screen.drawChars(chars,0,chars.length,x-1,y+scrollOffset,
              Graphics.TOP|Graphics.LEFT);
            screen.drawChars(chars,0,chars.length,x+1,y+scrollOffset,
              Graphics.TOP|Graphics.LEFT);
            screen.drawChars(chars,0,chars.length,x,y+scrollOffset-1,
              Graphics.TOP|Graphics.LEFT);
            screen.drawChars(chars,0,chars.length,x,y+scrollOffset+1,
              Graphics.TOP|Graphics.LEFT);
            screen.setColor(selectedColor);
          }

          // main text itself drawn here
          screen.drawChars(chars,0,chars.length,x,y+scrollOffset,
            Graphics.TOP|Graphics.LEFT);
          x+=itemFont.stringWidth(subLabels[cur])+1;
        }
      }
      if(subLabels[cur]!=null) {
        // Code 2 does not advance x, so this sublabel starts where the main label starts.
        if(itemData[cur][6]==2) {
          chars=subLabels[cur].toCharArray();

          // shadow/outline selected item text
          if(cur==selectedIndex&&state==MENU_IDLE) {
            screen.setColor(this.normalColor);
            screen.drawChars(chars,0,chars.length,x-1,y+scrollOffset,
              Graphics.TOP|Graphics.LEFT);
            screen.drawChars(chars,0,chars.length,x+1,y+scrollOffset,
              Graphics.TOP|Graphics.LEFT);
            screen.drawChars(chars,0,chars.length,x,y+scrollOffset-1,
              Graphics.TOP|Graphics.LEFT);
            screen.drawChars(chars,0,chars.length,x,y+scrollOffset+1,
              Graphics.TOP|Graphics.LEFT);
            screen.setColor(selectedColor);
          }

          // main text itself drawn here
          screen.drawChars(chars,0,chars.length,x,y+scrollOffset,
            Graphics.TOP|Graphics.LEFT);
        }
      }

      // icon at the label start, if appropriate
      if(icons[cur]!=null) {
        if(itemData[cur][7]==2) {
          screen.drawImage(icons[cur],x,y+scrollOffset,
            Graphics.TOP|Graphics.LEFT);
        }
      }

      // MAIN LABEL start at full x and output:
      if(labels[cur]!=null) {
        chars=labels[cur].toCharArray();

        // shadow/outline selected item text
        if(cur==selectedIndex&&state==MENU_IDLE) {
          screen.setColor(this.normalColor);
          screen.drawChars(chars,0,chars.length,x-1,y+scrollOffset,
            Graphics.TOP|Graphics.LEFT);
          screen.drawChars(chars,0,chars.length,x+1,y+scrollOffset,
            Graphics.TOP|Graphics.LEFT);
          screen.drawChars(chars,0,chars.length,x,y+scrollOffset-1,
            Graphics.TOP|Graphics.LEFT);
          screen.drawChars(chars,0,chars.length,x,y+scrollOffset+1,
            Graphics.TOP|Graphics.LEFT);
          screen.setColor(selectedColor);
        }
        screen.drawChars(chars,0,chars.length,x,y+scrollOffset,
          Graphics.TOP|Graphics.LEFT);

        // allow for absence of sublabel in sizing
        x+=itemData[cur][2]+1;
      }

      // sublabel after the main label, if appropriate
      if(subLabels[cur]!=null) {
        if(itemData[cur][6]==4) {
          chars=subLabels[cur].toCharArray();

          // shadow/outline selected item text
          if(cur==selectedIndex&&state==MENU_IDLE) {
            screen.setColor(this.normalColor);
            screen.drawChars(chars,0,chars.length,x-1,y+scrollOffset,
              Graphics.TOP|Graphics.LEFT);
            screen.drawChars(chars,0,chars.length,x+1,y+scrollOffset,
              Graphics.TOP|Graphics.LEFT);
            screen.drawChars(chars,0,chars.length,x,y+scrollOffset-1,
              Graphics.TOP|Graphics.LEFT);
            screen.drawChars(chars,0,chars.length,x,y+scrollOffset+1,
              Graphics.TOP|Graphics.LEFT);
            screen.setColor(selectedColor);
          }

          // main text itself drawn here
          screen.drawChars(chars,0,chars.length,x,y+scrollOffset,
            Graphics.TOP|Graphics.LEFT);
          x+=itemFont.stringWidth(subLabels[cur])+1;
        }
      }

      // icon on the right if appropriate
      if(icons[cur]!=null) {
        if(itemData[cur][7]==4) {
          screen.drawImage(icons[cur],x,y+scrollOffset,Graphics.TOP|Graphics.LEFT);
        }
      }

      // IF SELECTED accessory cursor:
      if(cur==selectedIndex&&state==MENU_IDLE) {
        screen.setColor(normalColor);
        // The cursor sits 4 pixels left of the line start, vertically centered on one regular font
        // line, because its anchor is RIGHT|VCENTER.
        if(cursorImage!=null)
          screen.drawImage(cursorImage,offsetX-4,offsetY+scrollOffset+(lineHeight>>1),
          Graphics.RIGHT|Graphics.VCENTER);
      }
      // Any exiting item whose unscrolled box still overlaps the canvas sets visible, which keeps
      // EXIT going for another frame.
      if(state==MENU_EXIT) {

        // any exiting item still on screen keeps the animation going
        if((offsetY<=this.getHeight())&&((offsetY+height)>=0)&&
          (offsetX<=this.getWidth())&&((offsetX+width)>=0))
          visible=true;
      }
    }

    // copy back buffer to screen if needed
    if(saved!=screen)
      saved.drawImage(backBuffer,0,0,0);

    // exit animation is done once nothing is visible
    if(!visible) {
      // The switch to EXITED happens here, so the exit ends only when a repaint actually runs;
      // run() forces one each pass with serviceRepaints.
      if(state==MENU_EXIT)
        state=MENU_EXITED;
    }
  }

  /**
   * Dedicated animation thread updates the positions of the items as they tween in
   * and out, running until the menu is paused.
   */
  public void run() {
    // The loop ends once state reaches THREAD_PAUSE or THREAD_IDLE, so pause() ends this thread
    // and resume() starts a new one. In UNSTARTED, IDLE and ENTERED it only sleeps 1 ms per pass.
    int cur;
    boolean done;

    // animate transitions until paused
    while(state<THREAD_PAUSE) {
      switch(state) {
      case(MENU_ENTER):

        // so far if all items are done, signal as much to exit loop
        done=true;
        for(cur=0;cur<itemCount;cur++) {

          // not fully revealed yet?
          if(itemData[cur][8]!=itemData[cur][0]) {

            // delay over?
            if(itemData[cur][12]<tick) {

              // update accordingly
              itemData[cur][8]+=itemData[cur][10];

              // make sure we don't zoom past destination
              if(itemData[cur][10]<0) {
                // Clamping onto the destination is what makes the equality tests terminate. A zero
                // step snaps straight to the destination.
                if(itemData[cur][8]<itemData[cur][0])
                  itemData[cur][8]=itemData[cur][0];
              }
              else if(itemData[cur][10]>0) {
                if(itemData[cur][8]>itemData[cur][0])
                  itemData[cur][8]=itemData[cur][0];
              }
              else
                itemData[cur][8]=itemData[cur][0];
            }
          }

          // not fully revealed yet?
          if(itemData[cur][9]!=itemData[cur][1]) {

            // delay over?
            if(itemData[cur][13]<tick) {

              // update accordingly
              itemData[cur][9]+=itemData[cur][11];

              // make sure we don't zoom past destination
              if(itemData[cur][11]<0) {
                if(itemData[cur][9]<itemData[cur][1])
                  itemData[cur][9]=itemData[cur][1];
              }
              else if(itemData[cur][11]>0) {
                if(itemData[cur][9]>itemData[cur][1])
                  itemData[cur][9]=itemData[cur][1];
              }
              else
                itemData[cur][9]=itemData[cur][1];
            }
          }
          if(itemData[cur][8]!=itemData[cur][0]||
            itemData[cur][9]!=itemData[cur][1])
            done=false;
        }
        // finished, unless paused meanwhile
        synchronized(this) {
          if(done&&state==MENU_ENTER)
            state=MENU_IDLE;
        }

        tick++;
        repaint();
        serviceRepaints();
        break;
      case(MENU_EXIT):
        // Exit reverses the entry steps with no clamping, so items keep moving until paint finds
        // none overlapping the canvas. Entry delays are reused against the same tick counter.
        for(cur=0;cur<itemCount;cur++) {

          // delay over?
          if(itemData[cur][12]<tick)
            itemData[cur][8]-=itemData[cur][10];
          if(itemData[cur][13]<tick)
            itemData[cur][9]-=itemData[cur][11];
        }

        tick++;
        repaint();
        serviceRepaints();
        break;
      case(MENU_EXITED):
        // The state moves on before the callback so it fires only once. The callback runs on this
        // thread, so it can call clearItems() and start(), and this live thread keeps serving the
        // new menu.
        state=MENU_ENTERED;
        listener.onItemActivated(itemId,selectedIndex,labels[selectedIndex],subLabels[selectedIndex],icons[selectedIndex]);
        break;
      }
      try {
        Thread.sleep(1);
      }
      catch(InterruptedException e) {
      }
    }
  }

  /**
   * Scale a (in 128ths) by b using 11-bit fixed point.
   */
  private final int fixedMultiply(long a,long b) {
    // Result is floor(a*b/128). Example: a=64 and b=176 give 88, the middle of a 176 pixel menu.
    // The intermediate 16*a*b must fit in an int.
    return (int)((16L*(a<<11)>>11)*(b<<11)>>11)>>11;
  }

  /**
   * Create animation thread for dancing menu items.
   */
  public final void start() {

    // must be an unstarted canvas
    if(state==MENU_UNSTARTED) {
      // This works only from UNSTARTED. A new thread is made only when none is alive; a live one
      // picks up the ENTER state itself.
      state=MENU_ENTER;

      if(animThread==null||!animThread.isAlive()) {
        animThread=new Thread(this);
        animThread.setPriority(Thread.NORM_PRIORITY);
        animThread.start();
      }
    }
  }

  /**
   * Continue from paused state.
   */
  public final void resume() {
    // The thread is started only after the state is restored. A thread started first would still
    // see THREAD_PAUSE and end at once.
    boolean restart;

    // always recreate thread if dead
    restart=false;
    // The thread is dead here whenever an earlier pause() let run() return.
    if(animThread==null||!animThread.isAlive()) {
      animThread=new Thread(this);
      animThread.setPriority(Thread.NORM_PRIORITY);
      restart=true;
    }

    // restore the paused state, otherwise go idle
    if(state==THREAD_PAUSE)
      state=savedState;
    else
      state=MENU_IDLE;
    if(restart)
      animThread.start();
  }

  /**
   * Saves state and pauses thread.
   */
  public final synchronized void pause() {

    // don't pause twice
    if(state!=THREAD_IDLE&&state!=THREAD_PAUSE) {
      // The second-pause guard keeps savedState from being overwritten with THREAD_PAUSE.
      savedState=state;
      state=THREAD_PAUSE;
    }
  }

  /**
   * Main navigation code coming from user interface, both codes and actions.
   */
  protected final void keyPressed(int keyCode) {
    // The raw key code is tried first so number keys work. Only unmatched codes are retried as a
    // game action.
    if(!handleKeyCode(keyCode))
      handleKeyCode(getGameAction(keyCode));
  }

  /**
   * Main navigation code coming from user interface, both codes and actions.
   */
  protected final void keyRepeated(int keyCode) {
    if(!handleKeyCode(keyCode))
      handleKeyCode(getGameAction(keyCode));
  }

  /**
   * Move out of control state.
   */
  public final void startExit() {
    // This does not check the current state. The animation thread must be running for items to
    // move out and for onItemActivated to be reported.
    state=MENU_EXIT;
  }

  /**
   * Update this sublabel, useful for variable values.
   */
  public final void setSubLabel(int index,String text) {
    // index is not range checked. The repaint completes before this returns.
    subLabels[index]=text;
    repaint();
    serviceRepaints();
  }

  /**
   * Select this item
   */
  public final void activateSelected() {
    // Reports immediately. Reporting after the exit animation goes through startExit() and
    // onItemActivated instead.
    listener.onSelect(itemId,selectedIndex,labels[selectedIndex],subLabels[selectedIndex],icons[selectedIndex]);
  }

  /**
   * Find next selectable item, wrapping around.
   */
  public final boolean moveSelection(int step) {
    // Scans at most itemCount positions and only lands on kind 0 lines. If none is found, the
    // selection stays and the result is false. Wrapping jumps to the opposite end, which assumes
    // steps of 1 or -1.
    int cur,last,pos;

    last=selectedIndex;
    pos=selectedIndex+step;
    for(cur=0;cur<itemCount;cur++) {

      // wrap around the ends
      if(pos<0)
        pos=itemCount-1;
      if(pos>=itemCount)
        pos=0;

      // found eligible line?
      if(itemData[pos][4]==0) {
        selectedIndex=pos;
        break;
      }
      pos+=step;
    }

    // selection unchanged
    if(selectedIndex==last)
      return false;

    // moving without wrapping
    if(selectedIndex<last&&step<0||
      selectedIndex>last&&step>0) {

      // keep the selected line in place on screen
      if(scrolling)
        scrollOffset+=itemData[last][1]-itemData[selectedIndex][1];
    }

    // wrapped around
    else {
      if(scrolling)
        scrollOffset-=itemData[selectedIndex][1]-itemData[last][1];
    }
    repaint();
    serviceRepaints();
    return true;
  }

  /**
   * Main navigation code coming from user interface, both codes and actions.
   */
  protected final boolean handleKeyCode(int code) {
    // While not idle, every key counts as handled, so keyPressed does not retry it as a game
    // action. Only unknown codes return false.
    boolean result=true;

    // text animating, must wait for player control
    if(state!=MENU_IDLE)
      return result;
    switch(code) {
    default: {
      result=false;
      break;
    }
    case(Canvas.KEY_NUM2): // up 1/up
    case(Canvas.UP): {
      moveSelection(-1);
      break;
    }
    case(Canvas.KEY_NUM4): // option 1/left
    case(Canvas.LEFT): {
      listener.onOptionOne(itemId,selectedIndex,labels[selectedIndex],subLabels[selectedIndex],icons[selectedIndex]);
      break;
    }
    case(Canvas.KEY_NUM5): // select/fire
    case(Canvas.FIRE): {
      activateSelected();
      break;
    }
    case(Canvas.KEY_NUM6): // option 2/right
    case(Canvas.RIGHT): {
      listener.onOptionTwo(itemId,selectedIndex,labels[selectedIndex],subLabels[selectedIndex],icons[selectedIndex]);
      break;
    }
    case(Canvas.KEY_NUM8): // down 1/down
    case(Canvas.DOWN): {
      moveSelection(1);
      break;
    }
    }
    return result;
  }

  /**
   * Select the first selectable item after the top line.
   */
  public final void resetSelection() {
    selectedIndex=0;
    moveSelection(1);
  }

}
