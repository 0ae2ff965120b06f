package com.gk.pilliards;

import java.util.Random;

/**
 * Seeded like new Random(), through the implicit super() call.
 */
class RandomSource extends Random {

  public RandomSource() {
  }

  // makes Random.next available to callers
  public int next(int i) {
    return super.next(i);
  }
}
