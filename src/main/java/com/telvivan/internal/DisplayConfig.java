package com.telvivan.internal;

/**
 * There are no setters, so every instance returns 50, 1, 0 and 53.
 */
public class DisplayConfig {

  private int maxSize = 50;
  private int step = 1;
  private int offset = 0;
  private int alpha = 53;

  protected int getMaxSize() { return maxSize; }
  protected int getStep() { return step; }
  protected int getOffset() { return offset; }
  protected int getAlpha() { return alpha; }
}
