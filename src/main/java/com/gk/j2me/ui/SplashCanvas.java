package com.gk.j2me.ui;

import com.gk.pilliards.PilliardMIDlet;
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Two-frame splash. The first frame shows for about 1.9 s. After that, keys, pointer or a 2 s
 * timer dismiss it. Hiding it while no other screen is shown ends the MIDlet.
 */
public class SplashCanvas extends FullCanvas implements Runnable
{
  private Image backBuffer;
  private Timer timer=null;
  private Image[] frames;
  private int frameIndex=0,reserved=0;
  private Thread thread;
  private volatile boolean ready=false;
  private SplashListener splashListener;
  private PilliardMIDlet midlet;

  public SplashCanvas(SplashListener splashListener) {
    super();
    this.splashListener=splashListener;
    this.midlet=(PilliardMIDlet)this.splashListener;
    try {
      frames=new Image[2];
      // If the image fails to load, the frame stays null and paint shows only white.
      frames[0]=Image.createImage("/splash1.png");
    }
    catch(Exception e) {
    }

    // use an offscreen buffer when the canvas is not double buffered
    if(!isDoubleBuffered())
      backBuffer=Image.createImage(getWidth(),getHeight());
    else
      backBuffer=null;

    // launch the thread
    thread=new Thread(this);
    thread.start();
  }

  protected void keyPressed(int keyCode) {
    advanceSplash();
  }

  protected void pointerPressed(int x,int y) {
    advanceSplash();
  }

  /**
   * Move to next frame in the intro sequence or dismiss canvas after the last one.
   */
  synchronized void advanceSplash() {
    // Input is ignored until run() has loaded the second frame.
    if(ready==false)
      return;
    if(frames==null)
      return;

    // Cancelling the pending timer stops a key press and the timer from both advancing.
    if(timer!=null)
      timer.cancel();

    // run() has already set frameIndex to 1, so with two frames the first advance takes the
    // dismiss branch.
    frameIndex++;
    if(frameIndex<frames.length) {
      if(frames[frameIndex]!=null) {
        frames[frameIndex]=null;

        // schedule the next advance unless this is the last frame
        if(frameIndex<frames.length-1) {
          timer=new Timer();
          timer.schedule(new SplashTimerTask(this),2000);
          repaint();
        }
      }
    }
    else {
      // Once frames is null, paint draws only white and later calls return early.
      frames[1]=null;
      frames=null;
      System.gc();
      splashListener.onSplashDismissed();
    }
    System.gc();
  }

  protected void paint(Graphics screen) {
    Image image;
    Graphics saved=screen;

    // render to back buffer if needed
    if(backBuffer!=null)
      screen=backBuffer.getGraphics();

    // background always white (to blackout any canvas that we didn't cover entirely)
    screen.setColor(0X00FFFFFF);
    screen.fillRect(0,0,getWidth(),getHeight());

    // get frame to draw, none while the frames change or once dismissed
    Image[] shown=frames;
    int index=frameIndex;
    image=shown!=null&&index<shown.length?shown[index]:null;

    // center the picture
    if(image!=null)
      screen.drawImage(image,
        (getWidth()-image.getWidth())>>1,
        (getHeight()-image.getHeight())>>1,
        Graphics.TOP|Graphics.LEFT);

    // copy back buffer to screen if needed
    if(saved!=screen)
      saved.drawImage(backBuffer,0,0,0);
  }

  public void run() {
    int cur;

    // 25 repaints 75 ms apart keep the first frame up for about 1.9 s.
    for(cur=0;cur<25;cur++) {
      repaint();
      try {
        Thread.sleep(75);
      }
      catch(Exception e) {
      }
    }
    // Called on the splash thread, before the second frame is loaded.
    splashListener.onIntroFinished();
    try {
      frames[0]=null;
      frames[1]=Image.createImage("/splash2.png");
    }
    catch(Exception e) {
    }
    frameIndex++;

    // keys advance the splash only once the second frame is up
    ready=true;
    timer=new Timer();
    timer.schedule(new SplashTimerTask(this),2000);
    repaint();
  }

  public final void showNotify() { }

  /**
   * Ends the MIDlet only when the MIDlet is not paused and neither this canvas nor the menu, game
   * or text view is shown.
   */
  public final void hideNotify() {
    if(midlet.isPaused()||isShown()||
      (midlet.menu!=null&&midlet.menu.isShown())||
      (midlet.game!=null&&midlet.game.isShown())||
      (midlet.textView!=null&&midlet.textView.isShown())) {
      return;
    }
    midlet.notifyDestroyed();
  }

}
