package com.gk.pilliards;

/**
 * Class representing bodies with velocity. Utilizes the fixed point arithmetic.
 * 
 * The scratch vectors are shared between calls, so collide is not reentrant.
 */
class Ball extends Body {

  /**
   * Components are in 24:8 fixed point, so 256 stands for 1.0.
   */
  public Vec2 velocity;
  // Scratch vectors used by collide.
  private Vec2 unitVelocity;
  private Vec2 delta;

  /**
   * Per-axis results of the last timeToCushion call; Integer.MAX_VALUE marks an axis without
   * motion.
   */
  private int timeX, timeY;
  // internal buffers used in the timeToCushion func - beware!

  public int cushionSide;
  // remember the side when finding out when the ball hit a table cushion

  Ball(int x, int y, int mass) {
    super(x, y, mass);
    // Set the velocity of the ball.
    velocity = new Vec2(0, 0);
    delta = new Vec2(0, 0);
    unitVelocity = new Vec2(0, 0);
  }

  /**
   * Solves |dP + V * t| = r for t, with dP and V the position and velocity of this ball relative
   * to the other. The result is in 24:8, and Integer.MAX_VALUE means no collision was found.
   */
  public final int timeToCollision(Ball ball) {
    long a, b, c, twoA;
    long dp, delta, r;
    long Vx, Vy;
    long dX, dY;

    // if neither ball is moving, they will never collide
    if (ball.velocity.x == 0 && ball.velocity.y == 0 && this.velocity.x == 0 && this.velocity.y == 0) {
      return Integer.MAX_VALUE;
    }

    // sum of radii: the balls touch at this distance
    r = this.radius + ball.radius;

    // Longs keep the products below from overflowing before each >> 8 brings them back to 24:8.
    Vx = this.velocity.x - ball.velocity.x;
    // difference in velocity Vx
    Vy = this.velocity.y - ball.velocity.y;
    // difference in velocity Vy

    dX = this.posX - ball.posX;
    dY = this.posY - ball.posY;
    // difference in position

    // setup coefficients of a*t^2 + b*t + c' = 0
    a = ((Vx * Vx) >> 8) + ((Vy * Vy) >> 8);
    // (2 << 8) is 2.0, so b = 2 * (dP . V); e.g. dX = 1024, Vx = -512, dY = Vy = 0 gives b =
    // -4096.
    b = (((long)2 << 8) * (((dX * Vx) >> 8) + ((dY * Vy) >> 8))) >> 8;
    // Squared distance minus squared contact distance; negative when the balls already overlap.
    dp = ((dX * dX) >> 8) + ((dY * dY) >> 8) - ((r * r) >> 8);
    // This holds 4ac, not c itself, so delta below is the discriminant.
    c = (((long)4 << 8) * ((a * dp) >> 8)) >> 8;
    // 4ac
    delta = ((b * b) >> 8) - c;
    // Relative speeds under 1.0 on both axes also count as no collision, as do a zero 2a and a
    // negative or oversized discriminant.
    twoA = ((long)2 << 8) * a >> 8;
    // 2a

    if ((twoA == 0) || (delta < 0) || (delta > Integer.MAX_VALUE) || ((Vx < 256) && (Vx > -256) && (Vy < 256) && (Vy > -256))) {
      // we should make sure the delta and 2a are usable,
      // also, prevent if the relative motion is too slow
      return Integer.MAX_VALUE;
    }

    // earlier root of the quadratic
    return FixedMath.divide((int)(-b - FixedMath.sqrt((int)(delta))), (int)twoA);
  }

  /**
   * Splits the relative velocity into the part along the line between the centres, which goes to
   * the other ball, and the rest, which this ball keeps. Both balls' velocities and the scratch
   * vectors change.
   */
  public final void collide(Ball ball) {
    long vx, vy, squared;
    int speed, distance, magnitude, dotVal;

    // velocity of this ball relative to the other ball
    this.velocity.x = this.velocity.x - ball.velocity.x;
    this.velocity.y = this.velocity.y - ball.velocity.y;

    // relative speed, from the square root table where possible
    vx = this.velocity.x;
    vy = this.velocity.y;
    squared = ((vx * vx) >> 8) + ((vy * vy) >> 8);
    // The table index is squared / 32; values past the table's end fall back to FixedMath.sqrt.
    if ((int)(squared >> 5) < BilliardCanvas.sqrtTable.length) {
      speed = BilliardCanvas.sqrtTable[(int)(squared >> 5)];
    } else {
      speed = FixedMath.sqrt((int)squared);
    }
    if (speed == 0) {
      speed = 1;
    }

    // unit vector from this ball to the other ball
    delta.x = (ball.posX - this.posX);
    delta.y = (ball.posY - this.posY);
    distance = FixedMath.sqrt(((delta.x * delta.x) >> 8) + ((delta.y * delta.y) >> 8));
    // avoid dividing by zero
    if (distance == 0) {
      distance = 1;
    }
    // delta becomes a unit vector of length 256, and unitVelocity below does the same.
    delta.x = FixedMath.divide(delta.x, distance);
    delta.y = FixedMath.divide(delta.y, distance);

    // unit vector of the relative velocity
    unitVelocity.x = this.velocity.x;
    unitVelocity.y = this.velocity.y;
    magnitude = FixedMath.sqrt(((unitVelocity.x * unitVelocity.x) >> 8) + ((unitVelocity.y * unitVelocity.y) >> 8));
    if (magnitude == 0) {
      magnitude = 1;
    }
    unitVelocity.x = FixedMath.divide(unitVelocity.x, magnitude);
    unitVelocity.y = FixedMath.divide(unitVelocity.y, magnitude);

    // length of the relative velocity along the line between the centres
    dotVal = (((unitVelocity.x * delta.x) >> 8) + ((unitVelocity.y * delta.y) >> 8)) * speed >> 8;

    // the transferred part of the velocity
    delta.x = delta.x * dotVal >> 8;
    delta.y = delta.y * dotVal >> 8;

    // this ball keeps the rest, back in the table frame
    this.velocity.x = (this.velocity.x - delta.x) + ball.velocity.x;
    this.velocity.y = (this.velocity.y - delta.y) + ball.velocity.y;
    // From here only the direction of each result survives; its length is replaced.
    vx = this.velocity.x;
    vy = this.velocity.y;
    squared = ((vx * vx) >> 8) + ((vy * vy) >> 8);
    // A floor of 100 keeps a nearly stopped ball from being rescaled by a tiny speed.
    if (squared < 100) {
      squared = 100;
    }

    if ((int)(squared >> 5) < BilliardCanvas.sqrtTable.length) {
      speed = BilliardCanvas.sqrtTable[(int)(squared >> 5)];
    } else {
      speed = FixedMath.sqrt((int)squared);
    }

    if (speed == 0) {
      speed = 1;
    }

    // scale the velocity to a magnitude of 2500
    this.velocity.x = FixedMath.divide(this.velocity.x * 2500 >> 8, speed);
    this.velocity.y = FixedMath.divide(this.velocity.y * 2500 >> 8, speed);

    // the other ball takes the transferred part
    ball.velocity.x += delta.x;
    ball.velocity.y += delta.y;

    vx = ball.velocity.x;
    vy = ball.velocity.y;
    squared = ((vx * vx) >> 8) + ((vy * vy) >> 8);
    if (squared < 100) {
      squared = 100;
    }

    if ((int)(squared >> 5) < BilliardCanvas.sqrtTable.length) {
      speed = BilliardCanvas.sqrtTable[(int)(squared >> 5)];
    } else {
      speed = FixedMath.sqrt((int)squared);
    }

    if (speed == 0) {
      speed = 1;
    }
    ball.velocity.x = FixedMath.divide((ball.velocity.x * 2500) >> 8, speed);
    ball.velocity.y = FixedMath.divide((ball.velocity.y * 2500) >> 8, speed);
  }

  /**
   * Returns the time to the nearest cushion and records its side in cushionSide: 1 top, 2 bottom,
   * 3 left, 4 right. With no velocity it returns Integer.MAX_VALUE and leaves cushionSide
   * unchanged.
   */
  public final int timeToCushion(Rect tableRect) {
    // Setup a value to return when we can't make a calculation.
    int LARGEST_TIME = Integer.MAX_VALUE;

    if (velocity.x == 0 && velocity.y == 0) {
      return LARGEST_TIME;
    }

    // Initialize these values to LARGEST_TIME so an axis without motion never wins.
    timeY = LARGEST_TIME;
    timeX = LARGEST_TIME;

    int sideX = 0;
    int sideY = 0;

    // Each distance runs from the centre to the cushion line, less the radius and a fixed margin.
    // On the left and top sides both the distance and the velocity are negative, so the time comes
    // out positive.
    if (velocity.x > 0) {
      // Right cushion: time to hit RHS cushion
      timeX = FixedMath.divide(tableRect.width + tableRect.x - posX - radius - 768, velocity.x);
      sideX = 4;
    } else if (velocity.x < 0) {
      // Left cushion: time to hit LHS cushion
      timeX = FixedMath.divide(tableRect.x - posX + radius + 1024, velocity.x);
      sideX = 3;
    }

    if (velocity.y > 0) {
      // Bottom cushion: time to hit bottom cushion
      sideY = 2;
      timeY = FixedMath.divide(tableRect.height + tableRect.y - posY - radius - 512, velocity.y);
    } else if (velocity.y < 0) {
      // Top cushion: time to hit top cushion
      sideY = 1;
      timeY = FixedMath.divide(tableRect.y - posY + radius + 768, velocity.y);
    }

    int time;
    if (timeX < timeY) {
      // The return time should be the smallest time, and the side
      // indicator should correspond.

      time = timeX;
    } else {
      time = timeY;
    }
    // On a tie the x side wins, since time then equals timeX.
    if (time == timeX) {
      cushionSide = sideX;
    } else {
      cushionSide = sideY;
    }
    return time;
  }

}
