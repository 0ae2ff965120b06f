package com.gk.pilliards;

/**
 * Implements mathematical functions for fixed point arithmetic with a 24:8 number format.
 */
public abstract class FixedMath {

  /**
   * Calculates the square root of the given 24:8 format number.
   */
  public final static int sqrt(int x) {
    // Newton's method with sixteen fixed rounds of r = (r + x / r) / 2 and no early exit; e.g. x =
    // 1024 (4.0) settles at 512 (2.0).
    int r;
    int i;
    int divideResult;

    if (x < 0) {
      throw new ArithmeticException("Bad Input");
    } else if (x == 0) {
      return 0;
    }

    // Initialize the result.
    r = (x + 256) >> 1;
    // We add 256 to make r = x/2 + 0.5 to overcome the effects of integer arithmetic.

    // Iterate.
    for (i = 0; i < 16; i++) {
      divideResult = divide(x, r);
      r = (r + divideResult) >> 1;
    }

    // Check for overflow.
    if (r < 0) {
      throw new ArithmeticException("Overflow");
    }
    return r;
  }

  /**
   * Returns dividend * 256 / divisor, truncated toward zero, and a zero divisor throws
   * ArithmeticException. For example, divide(768, 512) = 384 (1.5) and divide(256, 384) = 170
   * (about 0.66).
   */
  public final static int divide(final int dividend, final int divisor) {
    int workingDividend;
    int workingDivisor;
    int remainder, result;
    boolean resultNegative = false;
    int count = 8;

    if (divisor == 256) {
      // Dividing by 1 means let the dividend stay unchanged.
      return dividend;
    } else if ((divisor & 0xFF) == 0) {
      // If we're dividing by an exact integer (FIXED.0):
      return dividend / (divisor >> count);
    } else {
      /*
       * Since we are doing fixed point maths with 8 bits of precision, and want
       * an 8 bit answer, we can't just do an integer division. We need to do
       * some prescaling of the dividend and divisor
       * to ensure the maximum accuracy of our result.
       */

      /* We need to calculate the sign of the result: 
       * negative when exactly one of the parameters is negative.
       */
      resultNegative = ((dividend < 0) && (divisor > 0)) || ((dividend > 0) && (divisor < 0));

      /* Convert the divisor and dividend to positive numbers before we work on them. */
      if (dividend < 0) {
        workingDividend = -dividend;
      } else {
        workingDividend = dividend;
      }
      if (divisor < 0) {
        workingDivisor = -divisor;
      } else {
        workingDivisor = divisor;
      }

      // Prescale the numbers so the shifted dividend cannot overflow.

      // What's the larger of the numerator and denominator?
      if (workingDividend >= workingDivisor) {
        remainder = workingDividend;
      } else {
        remainder = workingDivisor;
      }

      // Scale both numbers down until the larger one fits the remaining shift; each step costs one bit of shift.
      while (remainder >= (1 << (31 - count))) {
        // Each halving drops the lowest bit of both numbers, so large operands lose precision. The
        // final << (8 - count) restores the shifts skipped here.
        workingDividend >>= 1;
        workingDivisor >>= 1;
        remainder >>= 1;
        // the larger number halves as well
        count--;
      }

      // do the math using fast integer division
      result = ((workingDividend << count) / workingDivisor) << (8 - count);

      // Restore the sign.
      if (resultNegative) {
        return -result;
      } else {
        return result;
      }
    }
  }

}
