package com.gk.pilliards;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The 24:8 fixed-point arithmetic that the ball physics rests on.
 */
public class FixedMathTest {

  @Test
  public void sqrt() {
    assertEquals(0, FixedMath.sqrt(0));
    // The square root of 2 times 256 is 362.04, truncated to 362.
    assertEquals(362, FixedMath.sqrt(2 << 8));
  }

  @Test(expected = ArithmeticException.class)
  public void sqrtOfNegativeInput() {
    // -256 is -1.0.
    FixedMath.sqrt(-256);
  }

  @Test
  public void divide() {
    // by one, and by whole numbers
    assertEquals(-768, FixedMath.divide(-768, 256));
    assertEquals(-384, FixedMath.divide(-768, 512));
    // by fractions: the sign is negative when exactly one side is
    assertEquals(1536, FixedMath.divide(768, 128));
    assertEquals(-1536, FixedMath.divide(-768, 128));
    assertEquals(-1536, FixedMath.divide(768, -128));
    assertEquals(1536, FixedMath.divide(-768, -128));
    // a dividend too large to shift keeps its magnitude
    assertEquals((100000 << 8) / 3 * 2, FixedMath.divide(100000 << 8, 384), 100000 << 2);
  }
}
