/*
 * Mutable integer 2D vector; set, normalize and scale modify it and return it, so calls chain.
 */
package com.gk.pilliards;

public class Vec2 {
	public int x;
	public int y;
	
	Vec2(int x, int y) {
		set(x,y);
	}	
	
	public Vec2 set(int x, int y) {
		this.x = x;
		this.y = y;
		return this;
	}	
	
	public Vec2 normalize() {
		// squares are taken in long to avoid overflow of the 8.8 fixed-point values
		long length1 = ((long) this.x * this.x) >> 8;
		long length2 = ((long) this.y * this.y) >> 8;
		int dist = FixedMath.sqrt((int) (length1 + length2));
		// A zero length returns a new zero vector and leaves this one untouched, avoiding division
		// by zero.
		if (dist == 0) {
			return new Vec2(0,0);
		}
		return set(FixedMath.divide(this.x, dist), FixedMath.divide(this.y, dist));
	}
	
	public Vec2 scale(int dist) {
		// For example, dist 128 halves x 512 to 256.
		return set((dist * this.x) >> 8, (dist * this.y) >> 8);
	}
}
