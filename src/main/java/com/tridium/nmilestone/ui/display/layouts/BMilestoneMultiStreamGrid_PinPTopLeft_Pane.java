/*
 * Two widget slots, each defaulting to a BNullWidget, are stored as frame properties. doLayout
 * sizes them from the pane's current dimensions whenever layout runs.
 */
package com.tridium.nmilestone.ui.display.layouts;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BPane;

/**
 * Picture-in-picture layout: one widget fills the pane and a second one
 * covers its top-left quarter.
 */
public class BMilestoneMultiStreamGrid_PinPTopLeft_Pane
    extends BPane
{
  public BMilestoneMultiStreamGrid_PinPTopLeft_Pane() {}

  public BWidget getBigOne() { return (BWidget) get(bigOne); }
  public void setBigOne(BWidget v) { set(bigOne, v, null); }

  public BWidget getLittleOne() { return (BWidget) get(littleOne); }
  public void setLittleOne(BWidget v) { set(littleOne, v, null); }

  public static final Property bigOne = newProperty(0, new BNullWidget(), null);
  public static final Property littleOne = newProperty(0, new BNullWidget(), null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMilestoneMultiStreamGrid_PinPTopLeft_Pane.class);

  @Override
  public void doLayout(BWidget[] children)
  {
    // The bounds set below replace any the superclass layout assigned.
    super.doLayout(children);
    double w = getWidth();
    double h = getHeight();
    getBigOne().setBounds(0.0D, 0.0D, w, h);
    // Both widgets share the origin 0,0. For a 640 by 480 pane the big widget is 640 by 480 and
    // the little one is 320 by 240, flush against the corner with no margin.
    getLittleOne().setBounds(0.0D, 0.0D, w / 2.0D, h / 2.0D);
  }
}
