package com.gk.pilliards;

import static com.gk.pilliards.Phone.*;

import org.junit.Test;

/**
 * The main menu's cursor passes over the title line and wraps at both ends.
 */
public class MenuCanvasTest {

  @Test
  public void selectionSkipsTheTitleLineAndWraps() {
    PilliardMIDlet midlet = atMenu(Phone.start());
    await(() -> (Integer) field(midlet.menu, "selectedIndex") == 1);
    press("UP");
    await(() -> (Integer) field(midlet.menu, "selectedIndex") == 7);
    press("DOWN");
    await(() -> (Integer) field(midlet.menu, "selectedIndex") == 1);
  }
}
