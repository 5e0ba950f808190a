package com.tridium.platform.ui.util;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * BBox is an empty widget of a fixed size, used to space or indent other widgets.
 */
public class BBox
  extends BWidget
{
  public BBox()
  {
    this(0, 0);
  }

  public BBox(double width, double height)
  {
    this.width = width;
    this.height = height;
  }

  public void computePreferredSize()
  {
    setPreferredSize(width, height);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBox.class);

  private final double width;
  private final double height;
}
