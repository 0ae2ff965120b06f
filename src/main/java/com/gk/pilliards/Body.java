package com.gk.pilliards;

/**
 * Class representing physical objects with size, in this case balls, with mass and radius.
 */
class Body extends Point {

  // Each body has a mass.
  protected int mass;
  // NOTE: this is the drawing radius, used to find out when collision happens
  protected int radius;
  // twice the radius: nearer than this, two bodies overlap
  protected int diameter;

  /**
   * The radius works out to mass / 2, e.g. mass 512 gives 256; mass << 16 overflows an int from
   * mass 32768 up.
   */
  Body(int x, int y, int mass) {
    super(x, y);
    // Set the mass.
    this.mass = mass;
    // derive the radius from the mass
    this.radius = (this.mass << 16) / 512 >> 8;
    this.diameter = this.radius << 1;
  }

}
