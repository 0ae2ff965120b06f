package com.gk.pilliards;

import static com.gk.pilliards.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The text screen scrolls its content, About here, no further than either end,
 * and a step at a time while a key is held.
 */
public class PilliardCanvasTest {

  /**
   * handleKey returns true while it scrolls. The cap of 1000 makes a scroll that never stops fail
   * instead of hanging.
   */
  private static int scroll(PilliardCanvas view, int key) {
    int steps = 0;
    while (steps < 1000 && view.handleKey(key)) {
      steps++;
    }
    return steps;
  }

  @Test
  public void scrollingStopsAtBothEnds() throws InterruptedException {
    PilliardMIDlet midlet = Phone.start();
    choose(midlet, 5);
    text(midlet);
    PilliardCanvas view = midlet.textView;
    // Already at the top, UP does nothing.
    assertFalse(view.handleKey(Canvas.UP));
    int down = scroll(view, Canvas.DOWN);
    assertTrue(down > 0 && down < 1000);
    assertFalse(view.handleKey(Canvas.DOWN));
    // Coming back up takes exactly as many steps as going down.
    assertEquals(down, scroll(view, Canvas.UP));
    assertFalse(view.handleKey(Canvas.UP));

    // a tap of a tenth of a second scrolls a step or three, not to the end
    assertTrue(down > 4);
    hold("DOWN", 100);
    // Gives the release time to take effect before the count.
    Thread.sleep(100);
    int left = scroll(view, Canvas.DOWN);
    assertTrue(down + " " + left, left >= down - 3 && left < down);
  }
}
