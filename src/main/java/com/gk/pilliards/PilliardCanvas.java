package com.gk.pilliards;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Canvas subclass that shows a vertically scrollable list of texts and images.
 * When the device does not double-buffer (or a buffer is passed in), drawing is done
 * onto an off-screen buffer which is then copied to the screen.
 * 
 * State:
 * -1 -> before launching
 * 0 -> running, keys are handled and content is drawn
 * 2 -> paused
 * 3 -> not overwritten by pause()
 */

public class PilliardCanvas extends Canvas implements Runnable {

  // Canvas dimensions
  private final int canvasWidth;
  // width of the canvas
  private final int canvasHeight;
  // height of the canvas

  // each canvas runs key handling in its own thread
  private Thread thread = null;
  // The thread executing this Canvas

  // Fonts: small, medium, large
  private Font[] fonts;

  // buffer and background
  private Image buffer;
  // An off-screen buffer
  private Image background;
  // Background image to be drawn before all other drawing is done on the buffer
  private int backgroundColor;
  // colour used to clear the canvas

  // state-control, key-handling and logic
  private volatile int state = -1;
  // scene state
  private int savedState = -1;
  // scene state saved when the scene is paused to allow knowing the old state
  private int scrollOffset;
  // scroll offset of content in pixels
  private int contentHeight;
  // length of content in pixels, required to do scrolling
  private int textCount;
  // number of text items
  private volatile int pendingKey = 0;
  // the most recent key pressed, reset to 0 when the key is released. Used to handle repeated keypresses

  // text
  String[] texts;
  // text items to display
  private int scrollStep;
  // The number of pixels the content will move when
  // user presses UP/DOWN/2/8

  // images
  Image[] images;
  // images to display
  private int imageCount;
  // number of images

  private int[][] textLayout;
  // per text: [0] x, [1] width, [2] height, [3] align, [4] font index, [5] colour
  private int[][] imageLayout;
  // per image: [0] x, [1] width, [2] height, [3] align
  private int[] itemTypes;
  // type of each item in display order: 0 = text, 1 = image
  private int[] arrowLeft = {-4, -4, -3, -2, -1, 0};
  // left x of each row of the scroll arrows
  private int[] arrowRight = {4, 4, 3, 2, 1, 0};
  // right x of each row of the scroll arrows

  PilliardMIDlet midlet;
  // The MIDlet which created this Canvas
  private int backgroundX;
  /**
   * The image is centred, so these are negative when it is larger than the canvas.
   */
  private int backgroundY;
  // coordinates of the top-left corner of the background image

  PilliardCanvas(int textCount, int imageCount, int scrollStep, Font[] fonts, Image background, int backgroundColour, Image buffer, PilliardMIDlet midlet) {
    // Setup fonts.
    this.setFonts(fonts);

    // Setup scrolling.
    this.scrollOffset = 0;
    this.contentHeight = 0;
    this.scrollStep = scrollStep;
    // the number of pixels to scroll when moving up/down

    // Setup text and image arrays.
    this.textCount = 0;
    this.imageCount = 0;
    texts = null;
    images = null;
    textLayout = null;
    this.imageLayout = null;
    // The resize calls must run before allocateItemTypes, which sizes itemTypes from texts.length
    // + images.length.
    this.resizeTexts(textCount);
    this.resizeImages(imageCount);
    this.allocateItemTypes();

    // create/set the buffer
    if (buffer == null) {
      // canvasWidth and canvasHeight are final and set once here. With a passed buffer they follow
      // the buffer rather than the canvas.
      this.canvasWidth = getWidth();
      // get the general buffer dimensions
      this.canvasHeight = getHeight();
      if (!isDoubleBuffered()) {
        // for a non double-buffered canvas, we use an off-screen buffer
        this.buffer = Image.createImage(this.canvasWidth, this.canvasHeight);
      } else {
        this.buffer = null;
      }
    } else {
      this.canvasWidth = buffer.getWidth();
      // get the width/height from the passed buffer
      this.canvasHeight = buffer.getHeight();
      this.buffer = buffer;
    }

    // setup background
    this.background = background;
    this.backgroundColor = backgroundColour;
    if (this.background != null) {
      // figure out where to draw the background. NOTE: places it in the centre at present
      this.backgroundX = (this.canvasWidth - this.background.getWidth()) >> 1;
      this.backgroundY = (this.canvasHeight - this.background.getHeight()) >> 1;
    } else {
      // if no background image is provided, just place it at (0, 0)
      this.backgroundX = 0;
      this.backgroundY = 0;
    }

    this.midlet = midlet;
  }

  /**
   * Slots 0 to 2 start with defaults. A null or missing entry keeps its default, and entries past
   * the third are ignored. Font indexes given to addText must stay within 0..2.
   */
  public final void setFonts(Font[] fonts) {
    int fontLength;

    // Always have default fonts defined as follows:
    // 0 -> small
    // 1 -> medium
    // 2 -> large, bold
    this.fonts = new Font[3];
    this.fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    this.fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    this.fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

    // Setup passed fonts. Enforce a limit of 3.
    if (fonts == null) {
      fontLength = 0;
    } else if (fonts.length < 3) {
      fontLength = fonts.length;
    } else {
      fontLength = 3;
    }
    // put them where they should go
    for (int i = 0; i < fontLength; i++) {
      if (fonts[i] != null) {
        this.fonts[i] = fonts[i];
      }
    }
  }

  /**
   * (re-)Setup the size of the texts array.
   *
   * Note: This method will scale back textCount if it is greater than the new array size.
   *
   * @param size The size of this instance's textLayout array.
   */
  public final void resizeTexts(int size) {
    // Keeps the first min(old length, size) entries and zero-fills the rest. itemTypes is not
    // resized here, so allocateItemTypes must follow any size change.
    int[][] oldLayout = null;
    String[] oldTexts = null;
    int i, j;

    if (this.textLayout != null) {
      // Hang on to the old layout array.
      oldLayout = this.textLayout;
    }

    // Re-setup the array.
    this.textLayout = new int[size][6];
    // 6 variables needed to specify a text
    // Copy the old values into the new array
    for (i = 0; i < size; i++) {
      for (j = 0; j < 6; j++) {
        if (oldLayout == null || i >= oldLayout.length) {
          this.textLayout[i][j] = 0;
        } else {
          this.textLayout[i][j] = oldLayout[i][j];
        }
      }
    }

    oldLayout = null;
    if (this.texts != null) {
      oldTexts = this.texts;
    }

    this.texts = new String[size];
    // copy the old values into the new array
    for (i = 0; i < size; i++) {
      if (oldTexts == null || i >= oldTexts.length) {
        this.texts[i] = null;
      } else {
        this.texts[i] = oldTexts[i];
      }
    }

    oldTexts = null;

    // check current item count against the new array size and scale back it needed
    if (this.textCount > size) {
      this.textCount = size;
    }
  }

  /**
   * (re-)Setup the size of the images array.
   *
   * Note: This method will scale back this.imageCount if it is greater than the new array size.
   *
   * @param size The size of this instance's imageLayout array.
   */
  public final void resizeImages(int size) {
    // Follows the same copy rules as resizeTexts, and itemTypes likewise needs allocateItemTypes
    // afterwards.
    int[][] oldLayout = null;
    Image[] oldImages = null;
    int i, j;

    if (this.imageLayout != null) {
      // Hang on to the old layout array.
      oldLayout = this.imageLayout;
    }

    // Re-setup the array.
    this.imageLayout = new int[size][4];
    // 4 variables needed to specify an image

    // Copy the old images into the new array.
    for (i = 0; i < size; i++) {
      for (j = 0; j < 4; j++) {
        if (oldLayout == null || i >= oldLayout.length) {
          this.imageLayout[i][j] = 0;
        } else {
          this.imageLayout[i][j] = oldLayout[i][j];
        }
      }
    }

    oldLayout = null;
    if (this.images != null) {
      oldImages = this.images;
    }

    this.images = new Image[size];

    for (i = 0; i < size; i++) {
      if (oldImages == null || i >= oldImages.length) {
        this.images[i] = null;
      } else {
        this.images[i] = oldImages[i];
      }
    }
    oldImages = null;

    // Re-set current number of images if new array scales back.
    if (this.imageCount > size) {
      this.imageCount = size;
    }
  }

  /**
   * (Re-)allocates the itemTypes array so it can hold every text and image slot.
   */
  public final void allocateItemTypes() {
    // Resize the item types array.
    this.itemTypes = new int[this.texts.length + this.images.length];
  }

  /**
   * Array sizes and layouts stay; only contents, counts and scrolling are cleared. State -1 stops
   * painting and key handling and lets launch act again, while the key thread keeps polling.
   */
  public final void reset() {
    // back to the state before launching
    this.state = -1;
    // clear all texts
    if (this.texts != null) {
      for (int i = 0; i < this.texts.length; i++) {
        this.texts[i] = null;
      }
    }

    // clear all images
    if (this.images != null) {
      for (int i = 0; i < this.images.length; i++) {
        this.images[i] = null;
      }
    }

    // reset element counts and scrolling
    this.textCount = 0;
    this.imageCount = 0;

    this.scrollOffset = 0;
    this.contentHeight = 0;
  }

  /**
   * Appends a text below the earlier items. textCount must stay below texts.length, and textCount
   * + imageCount below itemTypes.length, or the stores throw ArrayIndexOutOfBoundsException. A
   * null textString throws NullPointerException.
   */
  public final void addText(String textString, int x, int align, int font, int colour) {
    int j = 0, k = 0, lineWidth = 0;
    char[] chars = textString.toCharArray();

    // x is given in 128ths of the canvas width, so 64 puts the item's anchor at the middle.
    this.texts[this.textCount] = textString;

    // layout: [0] x, [1] width, [2] height, [3] align, [4] font, [5] colour
    this.textLayout[this.textCount][0] = fixedMultiply(x, this.canvasWidth);
    // x, relative to canvas size
    this.textLayout[this.textCount][3] = align;
    // align
    this.textLayout[this.textCount][5] = colour;
    this.textLayout[this.textCount][4] = font;

    // calculate embedded width/height for the lines
    this.textLayout[this.textCount][1] = 0;
    // Lines stack with 2 pixels between them. For example, "ab", newline, "cd" with a 12-pixel
    // font is 26 high and grows contentHeight by 28.
    int lineHeight = this.fonts[this.textLayout[this.textCount][4]].getHeight();
    // height of each line of text NOTE: has to be calculated, because it varies with fonts
    this.textLayout[this.textCount][2] = 0;
    int i = this.texts[this.textCount].indexOf('\n', k);
    // find end of first line
    while (i != -1) {
      lineWidth = this.fonts[this.textLayout[this.textCount][4]].charsWidth(chars, k, i - k);
      // get the width of the line if drawn with the selected font
      if (lineWidth > this.textLayout[this.textCount][1]) {
        // if the current line is wider than the previous widest one, it becomes new widest
        this.textLayout[this.textCount][1] = lineWidth;
      }
      if (this.textLayout[this.textCount][2] != 0) {
        // add space between lines
        this.textLayout[this.textCount][2] += 2;
      }
      this.textLayout[this.textCount][2] += lineHeight;
      // up the total height
      k = i + 1;
      // jump to next line
      if (k >= this.texts[this.textCount].length()) {
        // we've reached the end of the string
        i = -1;
      } else {
        i = this.texts[this.textCount].indexOf('\n', k);
        // find the next newline position
      }
    }
    // Each newline ends a line, so a trailing newline adds no line, while two newlines in a row
    // count two lines. An empty string gets height 0.
    if (k < this.texts[this.textCount].length()) {
      // if there are characters left, measure them as a line
      lineWidth = this.fonts[this.textLayout[this.textCount][4]].charsWidth(chars, k, chars.length - k);
      // get the width of the line if drawn with the selected font
      if (lineWidth > this.textLayout[this.textCount][1]) {
        // if the current line is wider than the previous widest one, it becomes new widest
        this.textLayout[this.textCount][1] = lineWidth;
      }
      if (this.textLayout[this.textCount][2] != 0) {
        // add space between lines
        this.textLayout[this.textCount][2] += 2;
      }
      this.textLayout[this.textCount][2] += lineHeight;
    }

    // grow the total content height
    this.contentHeight += this.textLayout[this.textCount][2] + 2;
    // plus empty space between items

    // after all is done, take note of the item
    this.itemTypes[this.textCount + this.imageCount] = 0;
    this.textCount++;
  }

  /**
   * The image must not be null, since its size is read here. The same count limits as in addText
   * apply.
   */
  public final void addImage(Image image, int x, int align) {
    this.images[this.imageCount] = image;

    // layout: [0] x, [1] width, [2] height, [3] align
    this.imageLayout[this.imageCount][0] = fixedMultiply(x, this.canvasWidth);
    // x
    this.imageLayout[this.imageCount][1] = this.images[this.imageCount].getWidth();
    // width
    this.imageLayout[this.imageCount][2] = this.images[this.imageCount].getHeight();
    // height
    this.imageLayout[this.imageCount][3] = align;
    // alignment

    // grow the total content height
    this.contentHeight += this.imageLayout[this.imageCount][2] + 2;
    // plus empty space between items

    // after all is done, take note of the item
    this.itemTypes[this.textCount + this.imageCount] = 1;
    this.imageCount++;
  }

  /**
   * Lays the items out top to bottom in insertion order, taking each from texts or images as
   * itemTypes says. txt and img count how many of each kind have been passed. Drawing only happens
   * in state 0.
   */
  public void paint(Graphics screen) {
    int i, j, k, width, startPosX, lineX, lineY, lineEnd, txt = 0, img = 0;
    int endPosY = 0;
    int[] item;
    char[] chars;

    if (this.state != 0) {
      // no need to draw anything, as not in the correct state
      return;
    }

    // Set g to the screen graphics object - just in case we use an offscreen buffer next.
    Graphics g = screen;

    // Use an offscreen buffer to reduce flicker on non-doubleBuffered phones.
    if (this.buffer != null) {
      // there is a buffer that we should draw on
      g = this.buffer.getGraphics();
    }
    // clear the screen properly
    g.setColor(this.backgroundColor);
    g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);

    if (this.background != null) {
      // there is a background image to render first
      g.drawImage(this.background, this.backgroundX, this.backgroundY, Graphics.TOP | Graphics.LEFT);
    }

    // repeat for each item to draw
    for (i = 0; i < (this.textCount + this.imageCount); i++) {
      switch (this.itemTypes[i]) {
        // we need a special processing loop for each type of item
        case 0:
          // text
          item = this.textLayout[txt];
          break;
        case 1:
          // image
          item = this.imageLayout[img];
          break;
        default:
          // unknown type
          item = null;
          break;
      }
      // in any case, get the position and size info for the item we need to draw

      // find the appropriate X coordinate
      startPosX = item[0];
      // j keeps the item height, so endPosY advances even for items skipped as off screen.
      width = item[1];
      j = item[2];
      // Align 2 centres the item on x, 4 puts its right edge at x, and any other value puts its
      // left edge at x.
      if (item[3] == 2) {
        // center
        startPosX -= width >> 1;
        // x minus half of the width to center items around x
      } else if (item[3] == 4) {
        // right
        startPosX -= width;
        // x minus the width to align items to the right of x
      }

      // An item is drawn when its top is above the bottom edge and its bottom is at or below the
      // top edge. scrollOffset is never positive.
      if ((endPosY + this.scrollOffset < this.canvasHeight) && (endPosY + item[2] + this.scrollOffset >= 0)) {
        // draw the item only if some of it is on screen

        switch (this.itemTypes[i]) {
          // we need a special processing loop for each type of item
          case 0:
            // the text is NOT empty
            if (this.texts[txt] != null && this.texts[txt].length() > 0) {
              k = 0;
              // offset of the current line in the text
              lineY = endPosY;
              // y of the current line
              lineX = 0;
              // x offset of the current line inside the item
              g.setColor(item[5]);
              // set the colour
              g.setFont(this.fonts[item[4]]);
              // set the font

              chars = this.texts[txt].toCharArray();

              lineEnd = this.texts[txt].indexOf('\n', k);
              // find end of first line
              while (lineEnd != -1) {
                // Each line is aligned within the item width, which is the widest line, using the
                // item's own align code.
                if (item[3] == 2) {
                  lineX = (width - this.fonts[item[4]].charsWidth(chars, k, lineEnd - k)) >> 1;
                  // half of (width - linewidth) to center lines inside the item
                } else if (item[3] == 4) {
                  lineX = width - this.fonts[item[4]].charsWidth(chars, k, lineEnd - k);
                  // width - linewidth to align lines to the right of the item
                }

                if (lineEnd - k > 0) {
                  // draw this if the line length is above zero
                  g.drawChars(
                    chars, // source array
                    k, // source offset
                    lineEnd - k, // length
                    startPosX + lineX, // target x
                    lineY + this.scrollOffset, // target y
                    Graphics.LEFT | Graphics.TOP // draw L>R
                  );
                }
                // lineY moves down only when another line follows, matching the height sum in
                // addText.
                k = lineEnd + 1;
                // jump to next line
                if (k >= chars.length) {
                  // we've reached the end of the string
                  lineEnd = -1;
                } else {
                  lineEnd = this.texts[txt].indexOf('\n', k);
                  // find the next newline position
                  lineY += this.fonts[item[4]].getHeight() + 2;
                  // move to the next line location
                }
              }

              if (k < chars.length) {
                // if there are characters left, draw them as a line

                if (item[3] == 2) {
                  lineX = (width - this.fonts[item[4]].charsWidth(chars, k, chars.length - k)) >> 1;
                  // half of (width - linewidth) to center lines inside the item
                } else if (item[3] == 4) {
                  lineX = width - this.fonts[item[4]].charsWidth(chars, k, chars.length - k);
                  // width - linewidth to align lines to the right of the item
                }
                if (chars.length - k > 0) {
                  g.drawChars(
                    chars, // source array
                    k, // source offset
                    chars.length - k, // length
                    startPosX + lineX, // target x
                    lineY + this.scrollOffset, // target y
                    Graphics.LEFT | Graphics.TOP // draw L>R
                  );
                }
              }
            }
            break;
          case 1:
            if (this.images[img] != null) {
              g.drawImage(
                this.images[img],
                startPosX,
                endPosY + this.scrollOffset,
                Graphics.LEFT | Graphics.TOP // draw L>R
              );
            }
            break;
          default:
            // else, NOP
            break;
        }

      }

      // move the drawing location down for the next item
      endPosY += j + 2;
      switch (this.itemTypes[i]) {
        // move to the next element of the drawn type
        case 0:
          // the previous element was text
          txt++;
          break;
        case 1:
          // the previous element was an image
          img++;
          break;
        default:
          // else, NOP
          break;
      }
    }

    // now, draw arrows to indicate how we can scroll
    if (this.contentHeight > this.canvasHeight) {
      // content is taller than the screen, show an arrow for each direction we can scroll in
      if (this.scrollOffset != (this.canvasHeight - this.contentHeight)) {
        // if we can scroll down, draw a down arrow
        g.translate(this.canvasWidth >> 1, this.canvasHeight - 6);
        // The down arrow shows until the offset reaches its lowest value, canvasHeight -
        // contentHeight, where handleKey clamps it. Its rows narrow from 9 pixels wide to a point,
        // and rows 1 to 4 are filled black inside a white outline.
        g.setColor(0xffffff);
        g.drawLine(this.arrowLeft[0], 0, this.arrowRight[0], 0);
        g.drawLine(this.arrowLeft[1], 1, this.arrowRight[1], 1);
        g.drawLine(this.arrowLeft[2], 2, this.arrowRight[2], 2);
        g.drawLine(this.arrowLeft[3], 3, this.arrowRight[3], 3);
        g.drawLine(this.arrowLeft[4], 4, this.arrowRight[4], 4);
        g.drawLine(this.arrowLeft[5], 5, this.arrowRight[5], 5);
        g.setColor(0x000000);
        g.drawLine(this.arrowLeft[1] + 1, 1, this.arrowRight[1] - 1, 1);
        g.drawLine(this.arrowLeft[2] + 1, 2, this.arrowRight[2] - 1, 2);
        g.drawLine(this.arrowLeft[3] + 1, 3, this.arrowRight[3] - 1, 3);
        g.drawLine(this.arrowLeft[4] + 1, 4, this.arrowRight[4] - 1, 4);
        // Translating by the negated current offset puts the origin back at 0, 0.
        g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
      }

      if (this.scrollOffset < 0) {
        // if we can scroll up, draw an up arrow
        g.setColor(0x000000);
        // The up arrow mirrors the down arrow using negative rows from y = 6, so its point faces
        // up.
        g.translate(this.canvasWidth >> 1, 6);
        g.setColor(0xffffff);
        g.drawLine(this.arrowLeft[0], 0, this.arrowRight[0], 0);
        g.drawLine(this.arrowLeft[1], -1, this.arrowRight[1], -1);
        g.drawLine(this.arrowLeft[2], -2, this.arrowRight[2], -2);
        g.drawLine(this.arrowLeft[3], -3, this.arrowRight[3], -3);
        g.drawLine(this.arrowLeft[4], -4, this.arrowRight[4], -4);
        g.drawLine(this.arrowLeft[5], -5, this.arrowRight[5], -5);
        g.setColor(0x000000);
        g.drawLine(this.arrowLeft[1] + 1, -1, this.arrowRight[1] - 1, -1);
        g.drawLine(this.arrowLeft[2] + 1, -2, this.arrowRight[2] - 1, -2);
        g.drawLine(this.arrowLeft[3] + 1, -3, this.arrowRight[3] - 1, -3);
        g.drawLine(this.arrowLeft[4] + 1, -4, this.arrowRight[4] - 1, -4);
        g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
      }
    }
    // Draw the buffer to the screen only if we are using a buffer.
    if (g != screen) {
      // Anchor 0 counts as TOP | LEFT, so the buffer covers the screen from its corner.
      screen.drawImage(this.buffer, 0, 0, 0);
    }
  }

  /**
   * The loop runs while state is below 2, so pause or state 3 ends the thread and start must
   * create a new one. A held key stays in pendingKey until release, so it repeats every 50 ms.
   */
  public void run() {
    int key;
    while (this.state < 2) {
      // The raw key code is tried first, then its game action, so both 2/8 and UP/DOWN scroll.
      key = this.pendingKey;
      // read once, as a release clears it meanwhile
      if (this.state == 0 && key != 0) {
        // if in the correct state and there is a key to process, handle it
        if (!this.handleKey(key)) {
          // try to handle it as a game action code
          if (this.handleKey(getGameAction(key))) {
            repaint();
          }
        } else {
          repaint();
        }
      }
      // An interrupt only cuts the sleep short; the loop ends through state alone.
      try {
        // sleep for a millisecond between key polls, a held key repeats every 50 ms
        Thread.sleep(key != 0 ? 50 : 1);
      } catch (InterruptedException e) {
      }
    }
  }

  /**
   * Returns x * y / 128, e.g. x = 64 and y = 176 give 88. The int cast applies before the last >>
   * 11, so 16 * x * y must fit in an int.
   */
  private final int fixedMultiply(long x, long y) {
    return (int)((((16 * (x << 11)) >> 11) * (y << 11)) >> 11) >> 11;
    // Works in longs to avoid overflow; the result is x * y / 128.
  }

  /**
   * Creates a key thread when none is alive, since a finished thread cannot be restarted. From
   * state 2 the state saved by pause returns; any other state becomes 0.
   */
  public final void start() {
    boolean kickStart = false;

    if (thread == null || !thread.isAlive()) {
      // create the thread
      thread = new Thread(this);
      thread.setPriority(Thread.NORM_PRIORITY);
      // set normal priority
      kickStart = true;
    }
    if (this.state == 2) {
      // if the app was paused, unpause it
      this.state = this.savedState;
    } else {
      // else, just start it
      this.state = 0;
    }
    if (kickStart) {
      // If creating for the first time, start it.
      thread.start();
    }
  }

  /**
   * A repeated pause keeps the first saved state, and state 3 is never replaced.
   */
  public final void pause() {
    if (this.state != 3 && this.state != 2) {
      // if the app wasn't paused before, record the paused state
      this.savedState = this.state;
      this.state = 2;
    }
  }

  /**
   * Acts only from state -1, meaning a new canvas or one after reset; otherwise it returns without
   * repainting.
   */
  public final void launch() {
    // launch the app
    if (this.state != -1) {
      return;
    }
    this.state = 0;
    // Initialize the thread if needed.
    if ((thread == null) || (!thread.isAlive())) {
      thread = new Thread(this);
      thread.setPriority(Thread.NORM_PRIORITY);
      thread.start();
    }

    // draw the current frame
    repaint();
  }

  /**
   * pendingKey is volatile because the key thread in run reads it.
   */
  protected final void keyPressed(int keyCode) {
    // store pressed key info to be handled in the next thread loop cycle
    this.pendingKey = keyCode;
  }

  /**
   * Any release clears the key, even while another key is still held.
   */
  protected final void keyReleased(int keyCode) {
    // clear pressed key info
    this.pendingKey = 0;
  }

  /**
   * Returns true when the offset moved, when state is not 0, or when the content fits the screen;
   * run repaints on true. The offset stays between canvasHeight - contentHeight and 0. For
   * example, content 300, canvas 200 and step 40 step through 0, -40, -80, -100.
   */
  protected final boolean handleKey(int keyCode) {
    boolean handled = true;
    int tempOffset;
    tempOffset = this.scrollOffset;
    switch (this.state) {
      case 0:
        // if active state, process keys
        if (this.contentHeight > this.canvasHeight) {
          // the content can scroll, find out if this key scrolls it
          switch (keyCode) {
            case Canvas.UP:
            case Canvas.KEY_NUM2:
              // up
              this.scrollOffset += this.scrollStep;
              if (this.scrollOffset > 0) {
                this.scrollOffset = 0;
              }
              break;
            case Canvas.DOWN:
            case Canvas.KEY_NUM8:
              // down
              this.scrollOffset -= this.scrollStep;
              if (this.contentHeight + this.scrollOffset < this.canvasHeight) {
                this.scrollOffset = this.canvasHeight - this.contentHeight;
              }
              break;
            default:
              // some other key, return as unhandled
              handled = false;
              break;
          }
          if (handled && tempOffset == this.scrollOffset) {
            // if we were to handle this keypress but it caused no offset change,
            // mark it as unhandled
            handled = false;
          }
        }
        break;
      default:
        // if not in active state, report the key as handled
        break;
    }
    return handled;
  }
}
