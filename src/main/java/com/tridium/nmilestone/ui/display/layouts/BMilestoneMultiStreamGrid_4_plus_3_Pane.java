/*
 * Lays out seven stream slots on a pane split into quarters. Three slots each fill a whole
 * quadrant, and the bottom-right quadrant is divided again into four cells. Slots are widget
 * properties defaulting to BNullWidget, and doLayout sets every slot's bounds from the pane's
 * current size.
 */
package com.tridium.nmilestone.ui.display.layouts;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BPane;

/**
 * Multistream pane with three large streams and four small streams
 * in the bottom right quarter.
 */
public class BMilestoneMultiStreamGrid_4_plus_3_Pane
  extends BPane
{
  public static final Property topLeft = newProperty(0, new BNullWidget(), null);
  public BWidget getTopLeft() { return (BWidget)get(topLeft); }
  public void setTopLeft(BWidget v) { set(topLeft, v, null); }

  public static final Property topRight = newProperty(0, new BNullWidget(), null);
  public BWidget getTopRight() { return (BWidget)get(topRight); }
  public void setTopRight(BWidget v) { set(topRight, v, null); }

  public static final Property bottomLeft = newProperty(0, new BNullWidget(), null);
  public BWidget getBottomLeft() { return (BWidget)get(bottomLeft); }
  public void setBottomLeft(BWidget v) { set(bottomLeft, v, null); }

  /**
   * The four small slots are named by their row and column on a 4 by 4 grid, counted from 1, so
   * they cover rows 3 and 4 and columns 3 and 4.
   */
  public static final Property row3Col3 = newProperty(0, new BNullWidget(), null);
  public BWidget getRow3Col3() { return (BWidget)get(row3Col3); }
  public void setRow3Col3(BWidget v) { set(row3Col3, v, null); }

  public static final Property row3Col4 = newProperty(0, new BNullWidget(), null);
  public BWidget getRow3Col4() { return (BWidget)get(row3Col4); }
  public void setRow3Col4(BWidget v) { set(row3Col4, v, null); }

  public static final Property row4Col3 = newProperty(0, new BNullWidget(), null);
  public BWidget getRow4Col3() { return (BWidget)get(row4Col3); }
  public void setRow4Col3(BWidget v) { set(row4Col3, v, null); }

  public static final Property row4Col4 = newProperty(0, new BNullWidget(), null);
  public BWidget getRow4Col4() { return (BWidget)get(row4Col4); }
  public void setRow4Col4(BWidget v) { set(row4Col4, v, null); }

  /**
   * Get the type.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMilestoneMultiStreamGrid_4_plus_3_Pane.class);
  
  @Override
  public void doLayout(BWidget[] children)
  {
    super.doLayout(children);
    double width = this.getWidth();
    double height = this.getHeight();
    // On an 800 by 600 pane, w is 200 and h is 150. topLeft gets 400 by 300 at the origin,
    // topRight starts at x 400, and bottomLeft starts at y 300.
    double w = width/4;
    double h = height/4;
    
    // Do the layout!
    this.getTopLeft().setBounds(0, 0, 2*w, 2*h);
    this.getTopRight().setBounds(2*w, 0, 2*w, 2*h);
    this.getBottomLeft().setBounds(0, 2*h, 2*w, 2*h);
    
    // Each small cell is w by h; on that pane, row4Col4 sits at 600, 450 with size 200 by 150.
    this.getRow3Col3().setBounds(2*w, 2*h, w, h);
    this.getRow3Col4().setBounds(3*w, 2*h, w, h);
    this.getRow4Col3().setBounds(2*w, 3*h, w, h);
    this.getRow4Col4().setBounds(3*w, 3*h, w, h);
  }
}
