/*
 * Each test starts a fresh MIDlet in the headless host and plays it as a player would: it waits
 * for screens, presses keys and soft-key commands, and reads what is painted. The point and frame
 * helpers reach into the game canvas's private fields to stop its thread, put the ball just past a
 * bat and start the thread again, so a point ends in moments instead of after a rally. restart
 * keeps the in-memory record store, which lets levels and options check what a finished frame or a
 * toggle saved. ScoreStore.stats is a static array that the tests also write directly.
 */
package com.gk.pilliards;

import static com.gk.pilliards.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.LinkedHashSet;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.gk.j2me.ui.SplashCanvas;

/**
 * The player's jobs, one a test, each on the MIDlet started as the host starts it.
 */
public class PilliardMIDletTest {

  /**
   * The field is null before the game first starts a thread, so both checks are needed for a false
   * result.
   */
  private static boolean running(BilliardCanvas game) {
    Thread thread = (Thread) field(game, "gameThread");
    return thread != null && thread.isAlive();
  }

  /** Lets the next shot go, the player's by the fire key, then sends the ball past the bat of the side that loses the point. */
  private static void point(BilliardCanvas game, boolean player) {
    // The player's shot needs the fire key, while the device's shot goes on its own; waiting until
    // canShoot is false means the shot has left.
    await(() -> (Integer) field(game, "gameState") == 0);
    if ((Boolean) field(game, "canShoot") && (Boolean) field(game, "leftTurn")) {
      press("SELECT");
    }
    await(() -> !(Boolean) field(game, "canShoot"));
    // The thread must have ended before the ball and bat are moved, or the game loop could
    // overwrite the new values between these assignments.
    game.stopThread();
    await(() -> !running(game));
    Ball ball = (Ball) field(game, "playerBall");
    Tally bat = (Tally) field(game, player ? "rightBat" : "leftBat");
    // The losing bat goes 40 pixels above the bottom while the ball runs at 20 pixels from the
    // top, so the bat cannot reach it. The ball starts 11 pixels from the right edge or 12 from
    // the left, already moving outward.
    bat.y = (game.getHeight() - 40) << 8;
    ball.posY = 20 << 8;
    ball.posX = player ? (game.getWidth() - 11) << 8 : 12 << 8;
    ball.velocity.set(player ? 2500 : -2500, 0);
    game.startThread();
  }

  /** Plays the frame out: the winner is one point short, then wins that point. */
  private static void frame(PilliardMIDlet midlet, boolean player) {
    ((Tally) field(midlet.game, player ? "leftBat" : "rightBat")).hits = 4;
    // With hits set to 4 just before, this one point settles the frame, and the result text screen
    // replaces the game.
    point(midlet.game, player);
    await(() -> current() == midlet.textView);
  }

  @Test
  public void start() {
    PilliardMIDlet midlet = Phone.start();
    await(() -> current() instanceof SplashCanvas);
    Displayable splash = current();
    // Painting the splash through the fake Graphics fails here if one of its images did not load.
    screen();
    atMenu(midlet);
    // a repaint still queued for the dismissed splash draws nothing
    screen(splash);
    assertEquals("[PiLLiARDS, Easy, Hard, Help, Scores, About, Options, Exit]",
        new LinkedHashSet<String>(Arrays.asList(screen().split("\n"))).toString());
  }

  @Test
  public void smallScreen() {
    // A 90 by 60 screen is below the size the game needs, so an Error form shows instead of the
    // splash.
    PilliardMIDlet midlet = Phone.start("--resizableDevice", "90", "60");
    await(() -> current() instanceof Form);
    Form form = (Form) current();
    assertEquals("Error", form.getTitle());
    assertEquals("Screen too small", ((StringItem) form.get(0)).getText());
    command("Exit");
    await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
  }

  @Test
  public void levels() {
    PilliardMIDlet midlet = Phone.start();
    choose(midlet, 1);
    await(() -> current() == midlet.game);
    frame(midlet, true);
    command("Main");
    choose(midlet, 2);
    await(() -> current() == midlet.game);
    frame(midlet, false);
    command("Main");
    PilliardMIDlet again = restart();
    choose(again, 4);
    String scores = text(again);
    // One easy frame won out of one gives 100; one hard frame lost out of one gives 0.
    assertTrue(scores, scores.contains("Easy Level:  100"));
    assertTrue(scores, scores.contains("Hard Level:  0"));
  }

  @Test
  public void frame() {
    PilliardMIDlet midlet = Phone.start();
    choose(midlet, 1);
    await(() -> current() == midlet.game);
    BilliardCanvas game = midlet.game;
    assertTrue(screen().contains("Player:0Device:0"));
    Ball ball = (Ball) field(game, "playerBall");
    int x = ball.posX;
    press("SELECT");
    // The ball moving right shows that the fire key launched the player's shot.
    await(() -> ball.posX > x);
    point(game, true);
    await(() -> screen().contains("Player:1Device:0"));
    point(game, false);
    await(() -> screen().contains("Player:1Device:1"));
    frame(midlet, true);
    assertTrue(text(midlet).contains("You Win"));
    screen();
    // Play starts a new frame with the score back at nought, as the next assertion checks.
    command("Play");
    await(() -> current() == game && running(game));
    assertTrue(screen().contains("Player:0Device:0"));
    frame(midlet, false);
    assertTrue(text(midlet).contains("You Lose"));
    command("Main");
    atMenu(midlet);
  }

  @Test
  public void inGameMenu() throws InterruptedException {
    PilliardMIDlet midlet = Phone.start();
    choose(midlet, 1);
    await(() -> current() == midlet.game);
    press("SOFT2");
    // Opening the in-game menu must stop the game thread.
    await(() -> current() instanceof List && !running(midlet.game));
    List menu = (List) current();
    assertEquals("Main", menu.getString(0));
    assertEquals("Continue", menu.getString(1));
    press("DOWN");
    press("SELECT");
    await(() -> current() == midlet.game && running(midlet.game));
    // Continue at once, while the stopped thread still sleeps: the game goes on
    press("SOFT2");
    press("SELECT");
    await(() -> current() == midlet.game);
    // This waits long enough for the stopped thread's sleep to end, which checks that Continue
    // left a live thread behind.
    Thread.sleep(400);
    assertTrue(running(midlet.game));
    press("SOFT2");
    await(() -> current() == menu && !running(midlet.game));
    press("UP");
    press("SELECT");
    atMenu(midlet);
  }

  @Test
  public void pause() throws Exception {
    PilliardMIDlet midlet = Phone.start();
    choose(midlet, 1);
    await(() -> current() == midlet.game);
    Form call = new Form("Call");
    display().setCurrent(call);
    // Putting another screen in front of the game pauses the MIDlet and ends its thread.
    await(() -> midlet.isPaused() && !running(midlet.game));
    display().setCurrent(midlet.game);
    await(() -> current() instanceof Form && current() != call);
    assertEquals("The game has been paused, hit Cont to continue", ((StringItem) ((Form) current()).get(0)).getText());
    command("Cont");
    await(() -> current() == midlet.game && running(midlet.game));
    assertFalse(midlet.isPaused());

    // the host pauses the MIDlet and starts it again: the game waits for Cont, with no splash
    MIDletBridge.getMIDletAccess().pauseApp();
    await(() -> !running(midlet.game));
    MIDletBridge.getMIDletAccess().startApp();
    await(() -> current() instanceof Form);
    command("Cont");
    await(() -> current() == midlet.game && running(midlet.game));
  }

  @Test
  public void textScreens() {
    PilliardMIDlet midlet = Phone.start();
    choose(midlet, 3);
    assertTrue(text(midlet).startsWith("Help\nMove your bat up"));
    screen();
    command("Back");
    // Percentages use whole-number division: 1 win of 4 games gives 25, and 2 of 3 gives 66, not
    // 67.
    ScoreStore.stats[ScoreStore.EASY_GAMES_INDEX] = 4;
    ScoreStore.stats[ScoreStore.EASY_WINS_INDEX] = 1;
    ScoreStore.stats[ScoreStore.HARD_GAMES_INDEX] = 3;
    ScoreStore.stats[ScoreStore.HARD_WINS_INDEX] = 2;
    choose(midlet, 4);
    assertEquals("Scores\nPercentage wins\nEasy Level:  25\n\n\nPercentage wins\nHard Level:  66\n\n", text(midlet));
    command("Back");
    choose(midlet, 5);
    assertTrue(text(midlet).startsWith("About\nPiLLiARDS\nVersion: 1.0\n(MicroEmulator)\n"));
    command("Back");
    atMenu(midlet);
  }

  @Test
  public void options() {
    PilliardMIDlet midlet = Phone.start();
    choose(midlet, 6);
    await(() -> screen().contains("Sound: \nOn"));
    atMenu(midlet);
    // The cursor starts on the sound line, so one SELECT flips it.
    press("SELECT");
    await(() -> screen().contains("Sound: \nOff"));
    PilliardMIDlet again = restart();
    assertFalse(again.soundOn);
    choose(again, 6);
    await(() -> screen().contains("Sound: \nOff"));
    atMenu(again);
    press("SELECT");
    await(() -> screen().contains("Sound: \nOn"));
    // Clearing the value in memory and then loading brings back 1, which shows that the toggle to
    // On was written to the record store.
    ScoreStore.stats[ScoreStore.SOUND_INDEX] = 0;
    ScoreStore.load();
    assertEquals(1, ScoreStore.stats[ScoreStore.SOUND_INDEX]);
    command("Back");
    await(() -> screen().contains("Easy"));
  }

  @Test
  public void exit() {
    PilliardMIDlet midlet = Phone.start();
    choose(midlet, 7);
    // Exit leaves the host with another current MIDlet, or none.
    await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
  }
}
