package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for Nokia's UI API FullCanvas, which no registry serves.
 * 
 * A Canvas that takes the whole screen (MIDP 2.0 full-screen mode), so that
 * the game gets all of it and the soft keys reach keyPressed as raw key codes.
 */
public abstract class FullCanvas extends Canvas {

  protected FullCanvas() {
    setFullScreenMode(true);
  }

}
