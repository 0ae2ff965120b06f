package com.gk.pilliards;

/**
 * Class representing a 2D vector - a point in 2D space or a displacement, depending on context.
 */
public class Point {

  // position vector
  public int posX;

  public int posY;

  Point(int x, int y) {
    setPosition(x, y);
  }

  public Point setPosition(int posX, int posY) {
    this.posX = posX;
    this.posY = posY;
    return this;
  }

  /**
   * Euclidean distance in 24:8. For example, offsets of 768 and 1024 (3.0 and 4.0) give 1280
   * (5.0).
   */
  protected int distanceTo(Point point) {
    long distance;
    long distanceY;

    // Math... A^2 + B^2 = C^2
    distance = point.posX - this.posX;
    distance *= distance;
    distance >>= 8;
    // numbers have to be squared and therefore converted to new format
    distanceY = point.posY - this.posY;
    distance += (distanceY * distanceY) >> 8;
    // numbers have to be squared and therefore converted to new format
    distance = FixedMath.sqrt((int)distance);
    if (distance < 0) {
      return (int)-distance;
    }
    return (int)distance;
  }

}
