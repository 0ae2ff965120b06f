package com.nokia.mid.sound;

/**
 * Stand-in for Nokia's UI API Sound, the phone's tone player, which no
 * registry serves.
 * 
 * It holds the tune that it was given and whether it plays, and makes no sound.
 */
public class Sound {

  public static final int FORMAT_TONE = 1;

  private byte[] tune;

  private boolean playing;

  public Sound(byte[] data, int type) {
    init(data, type);
  }

  public void init(byte[] data, int type) {
    tune = data;
  }

  public void play(int loop) {
    playing = true;
  }

  public void stop() {
    playing = false;
  }

}
