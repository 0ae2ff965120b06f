/*
 * SplashCanvas calls onIntroFinished after its first-frame loop and onSplashDismissed after the
 * last frame.
 */
package com.gk.j2me.ui;

public interface SplashListener
{
  public void onIntroFinished();

  public void onSplashDismissed();
}
