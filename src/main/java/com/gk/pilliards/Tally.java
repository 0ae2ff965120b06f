/*
 * Counts hits and rounds for an on-screen area; reset clears both counters, while clearHits zeroes
 * only the hit count.
 */
package com.gk.pilliards;

public class Tally {
	public int hits = 0;
	public int rounds =0;
	public int x,y;
	public int width,height;

	public Tally(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.height = height;
		this.width = width;
	}
	
	public void addHit() {
		this.hits ++;
	}
	
	public void reset() {
		this.rounds = 0;
		this.hits = 0;
	}
	
	public void clearHits() {
		this.hits = 0;
	}
}
