package com.tridium.nd.ui.sysdef;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBox is an empty widget of a fixed preferred size that keeps space in the panes of the system
 * definition views: the platform views' box.
 */
public class BBox
  extends com.tridium.platform.ui.util.BBox
{
  public BBox(double width, double height)
  {
    super(width, height);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBox.class);
}
