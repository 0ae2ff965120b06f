package com.gk.pilliards;

import static com.gk.pilliards.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A unit of play on the game canvas that the MIDlet made, before its thread
 * runs: the walls and bats throw a ball back, and a ball knocks another on.
 */
public class BilliardCanvasTest {

  @Test
  public void updateBallBouncesOffWallsAndBatsAndKnocksBallsOn() {
    BilliardCanvas game = Phone.start().game;
    Ball ball = (Ball) field(game, "playerBall");
    Ball other = (Ball) field(game, "topBall");
    Tally bat = (Tally) field(game, "leftBat");
    int bottom = (Integer) field(game, "playHeight") - 10;

    // top wall, 4 pixels off
    ball.setPosition(40 << 8, 12 << 8);
    ball.velocity.set(0, -2500);
    game.updateBall();
    assertEquals(2500, ball.velocity.y);

    // bottom wall, above the score line
    ball.setPosition(40 << 8, bottom << 8);
    ball.velocity.set(0, 2500);
    game.updateBall();
    assertEquals(-2500, ball.velocity.y);

    // the player's bat, 3 pixels off
    ball.setPosition(12 << 8, bat.y + (bat.height >> 1));
    ball.velocity.set(-2500, 0);
    game.updateBall();
    assertEquals(2500, ball.velocity.x);
    assertEquals(0, ((Tally) field(game, "rightBat")).hits);

    // a ball at rest, 10 pixels on
    ball.setPosition(other.posX - (20 << 8), other.posY);
    ball.velocity.set(2500, 0);
    game.updateBall();
    game.updateBall();
    assertTrue(other.velocity.x > 0);
    assertEquals(0, other.velocity.y, 10);
  }
}
