/*
 * Callbacks through which MenuCanvas reports actions on its selected item, each passing the menu
 * id, index, label, sublabel and icon.
 */
package com.gk.j2me.ui;

import javax.microedition.lcdui.Image;

public interface ItemActionListener
{
  public void onSelect(int itemId, int index, String itemLabel, String subLabel, Image icon);

  public void onOptionOne(int itemId, int index, String itemLabel, String subLabel, Image icon);

  public void onOptionTwo(int itemId, int index, String itemLabel, String subLabel, Image icon);

  /**
   * Called on the animation thread once the exit animation leaves no item visible.
   */
  public void onItemActivated(int itemId, int index, String itemLabel, String subLabel, Image icon);
}
