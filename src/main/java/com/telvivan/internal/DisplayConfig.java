package com.telvivan.internal;

import android.view.Gravity;
import android.widget.LinearLayout;

/**
 * There are no setters, so every instance gives 50 dp icons, one icon, a horizontal strip and the
 * top right corner.
 */
public class DisplayConfig {

  private int maxSize = 50;
  private int iconCount = 1;
  private int orientation = LinearLayout.HORIZONTAL;
  private int gravity = Gravity.TOP | Gravity.RIGHT;

  protected int getMaxSize() { return maxSize; }
  protected int getIconCount() { return iconCount; }
  protected int getOrientation() { return orientation; }
  protected int getGravity() { return gravity; }
}
