package com.gk.pilliards;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * When balls meet the cushions and each other, and what a collision does: balls
 * of the game's size, 10 pixels, on a table 176 by 200 pixels, in 24:8 fixed point.
 */
public class BallTest {

  /**
   * Fixed point with 8 fraction bits: 256 is one pixel, so the table is 45056 by 51200.
   */
  private static final int WIDTH = 176 << 8;
  private static final int HEIGHT = 200 << 8;

  /** A ball of the game's size at (x, y) pixels, moving by (vx, vy) in a unit of time. */
  private static Ball ball(int x, int y, int vx, int vy) {
    // Two balls touch when their centres are this 10 pixels apart, as the collision tests below
    // rely on.
    Ball ball = new Ball(x << 8, y << 8, 10 << 8);
    // Fixed point too: 2500 is about 9.8 pixels a unit of time.
    ball.velocity.set(vx, vy);
    return ball;
  }

  private static int side(Ball ball) {
    // the table as BilliardCanvas builds it
    assertTrue(ball.timeToCushion(new Rect(0, 0, WIDTH, HEIGHT)) < Integer.MAX_VALUE);
    return ball.cushionSide;
  }

  @Test
  public void timeToCushionFindsTheSideHitFirst() {
    Ball ball = ball(160, 100, 2500, 2500);
    // 8 pixels to go at 2500 / 256 pixels a unit of time
    assertEquals(209, ball.timeToCushion(new Rect(0, 0, WIDTH, HEIGHT)), 2);
    // 16 pixels to the right against 100 below, so the right side is hit first.
    assertEquals(4, ball.cushionSide);
    assertEquals(2, side(ball(100, 190, 2500, 2500)));
    assertEquals(3, side(ball(12, 100, -2500, -2500)));
    assertEquals(1, side(ball(100, 12, -2500, -2500)));
    // A ball at rest never reaches a cushion.
    assertEquals(Integer.MAX_VALUE, ball(100, 100, 0, 0).timeToCushion(new Rect(0, 0, WIDTH, HEIGHT)));
  }

  @Test
  public void timeToCollision() {
    // 40 pixels apart once they touch, closing at 2500 / 256 pixels a unit of time
    assertEquals(1048, ball(50, 100, 2500, 0).timeToCollision(ball(100, 100, 0, 0)), 3);
  }

  @Test
  public void ballsThatDoNotCloseNeverCollide() {
    assertEquals(Integer.MAX_VALUE, ball(50, 100, 0, 0).timeToCollision(ball(100, 100, 0, 0)));
    assertEquals(Integer.MAX_VALUE, ball(50, 100, 2500, 0).timeToCollision(ball(100, 100, 2500, 0)));
    // The paths pass 20 pixels apart, more than the 10 at which balls touch.
    assertEquals(Integer.MAX_VALUE, ball(50, 100, 2500, 0).timeToCollision(ball(100, 120, 0, 0)));
    // moving apart, they touched in the past
    assertTrue(ball(50, 100, -2500, 0).timeToCollision(ball(100, 100, 0, 0)) < 0);
  }

  @Test
  public void collideGivesTheStruckBallTheVelocityAlongTheLineOfCentres() {
    Ball striker = ball(50, 100, 2500, 0);
    // touching, at 45 degrees below and right of the striker
    Ball struck = new Ball((50 << 8) + 1810, (100 << 8) + 1810, 10 << 8);
    striker.collide(struck);
    // 2500 / 1.414 is about 1768. The delta allows for fixed-point rounding.
    assertEquals(1768, struck.velocity.x, 40);
    assertEquals(1768, struck.velocity.y, 40);
    // the striker keeps the part across that line
    assertEquals(1768, striker.velocity.x, 40);
    assertEquals(-1768, striker.velocity.y, 40);
  }
}
