/*
 * Advances a SplashCanvas one splash frame when its Timer fires after 2000 ms.
 */
package com.gk.j2me.ui;

import java.util.TimerTask;

class SplashTimerTask extends TimerTask
{
  private final SplashCanvas owner;

  SplashTimerTask(SplashCanvas owner) {
    super();
    this.owner=owner;
  }

  public void run() {
    owner.advanceSplash();
  }
}
