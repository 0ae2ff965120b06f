package com.gk.pilliards;

import static com.gk.pilliards.Phone.*;
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * A unit of play on the game canvas that the MIDlet made, before its thread
 * runs: the walls and bats throw a ball back, a ball knocks another on, and
 * two balls left overlapping at the end of a point are parted.
 */
public class BilliardCanvasTest {

  @Test
  public void updateBallBouncesOffWallsAndBatsAndKnocksBallsOn() {
    // The canvas is built but its thread does not run, so each updateBall here is one step taken
    // by hand.
    BilliardCanvas game = Phone.start().game;
    Ball ball = (Ball) field(game, "playerBall");
    Ball other = (Ball) field(game, "topBall");
    Tally bat = (Tally) field(game, "leftBat");
    int bottom = (Integer) field(game, "playHeight") - 10;

    // top wall, 4 pixels off
    ball.setPosition(40 << 8, 12 << 8);
    ball.velocity.set(0, -2500);
    // One step moves about 9.8 pixels, more than the 4-pixel gap, so the wall is reached within
    // it.
    game.updateBall();
    // The bounce keeps the whole speed.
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
    // A return off the player's bat gives the other side no point.
    assertEquals(0, ((Tally) field(game, "rightBat")).hits);

    // a ball at rest, 10 pixels on
    ball.setPosition(other.posX - (20 << 8), other.posY);
    ball.velocity.set(2500, 0);
    // One step of about 9.8 pixels falls short of the 10-pixel gap, so two steps are needed.
    game.updateBall();
    game.updateBall();
    assertTrue(other.velocity.x > 0);
    // The hit is head-on, so the struck ball gains no sideways speed.
    assertEquals(0, other.velocity.y, 10);
  }

  @Test
  public void resolveOverlapPartsTheBallsTheShotLeftAndKeepsThemOnTheTable() throws Exception {
    BilliardCanvas game = Phone.start().game;
    Ball top = (Ball) field(game, "topBall");
    Ball bottom = (Ball) field(game, "bottomBall");
    int centerX = (Integer) field(game, "centerX");
    int width = (Integer) field(game, "screenWidth");
    // The method is private, so it is reached by reflection.
    Method resolveOverlap = BilliardCanvas.class.getDeclaredMethod("resolveOverlap", Ball.class);
    resolveOverlap.setAccessible(true);

    // apart, as the frame starts: neither moves
    int bottomY = bottom.posY;
    resolveOverlap.invoke(game, field(game, "playerBall"));
    assertEquals(centerX, top.posX);
    assertEquals(centerX, bottom.posX);
    assertEquals(bottomY, bottom.posY);

    // 4 pixels apart: the one on the right moves on by a ball's width, 10 pixels
    bottom.setPosition(centerX + (4 << 8), top.posY);
    resolveOverlap.invoke(game, field(game, "playerBall"));
    assertEquals(centerX + (14 << 8), bottom.posX);
    assertEquals(centerX, top.posX);

    // moved past the right side of the play: back to the centre, in the top row, which the other ball leaves free
    top.setPosition((width - 24) << 8, bottomY);
    bottom.setPosition((width - 22) << 8, bottomY);
    resolveOverlap.invoke(game, field(game, "playerBall"));
    assertEquals(centerX, bottom.posX);
    // The top row lies rowOffset above centerY.
    assertEquals((Integer) field(game, "centerY") - (Integer) field(game, "rowOffset"), bottom.posY);
    assertEquals((width - 24) << 8, top.posX);
  }
}
