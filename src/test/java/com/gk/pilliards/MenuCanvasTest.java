package com.gk.pilliards;

import static com.gk.pilliards.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

import com.gk.j2me.ui.MenuCanvas;

/**
 * The main menu's cursor passes over the title line and wraps at both ends;
 * a line added to slide in from above starts off the screen.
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

  @Test
  public void aFirstLineThatSlidesDownStartsAboveTheScreen() {
    MenuCanvas menu = atMenu(Phone.start()).menu;
    menu.clearItems();
    menu.addItem("PiLLiARDS", 64, 2, -2, null, 1, null, 1, 0, 7, 0, 0);
    // Column 9 of the line's data holds where the line starts.
    assertEquals(-(Integer) field(menu, "highlightLineHeight"), ((int[][]) field(menu, "itemData"))[0][9]);
  }
}
