/*
 * Lays out thirteen stream slots on a 4 by 4 grid of equal cells. The topLeft slot covers the
 * upper-left 2 by 2 block, and twelve single-cell slots fill the rest. Each slot is a widget
 * property that starts as a BNullWidget and is replaced by setting the property, as the display
 * view does with its layer panes. doLayout recomputes every slot's bounds from the pane's current
 * size.
 */
package com.tridium.nmilestone.ui.display.layouts;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BPane;

/**
 * Multistream pane with one large stream in the top left quarter
 * and twelve small streams around it.
 */
public class BMilestoneMultiStreamGrid_12_plus_1_Pane
  extends BPane
{
  /**
   * This slot spans rows 1 and 2 and columns 1 and 2, which is why no row1Col1, row1Col2, row2Col1
   * or row2Col2 slot exists.
   */
  public static final Property topLeft = newProperty(0, new BNullWidget(), null);
  public BWidget getTopLeft() { return (BWidget)get(topLeft); }
  public void setTopLeft(BWidget v) { set(topLeft, v, null); }

  /**
   * The remaining slots are named by their row and column in the 4 by 4 grid, counted from 1.
   */
  public static final Property row1Col3 = newProperty(0, new BNullWidget(), null);
  public BWidget getRow1Col3() { return (BWidget)get(row1Col3); }
  public void setRow1Col3(BWidget v) { set(row1Col3, v, null); }

  public static final Property row1Col4 = newProperty(0, new BNullWidget(), null);
  public BWidget getRow1Col4() { return (BWidget)get(row1Col4); }
  public void setRow1Col4(BWidget v) { set(row1Col4, v, null); }

  public static final Property row2Col3 = newProperty(0, new BNullWidget(), null);
  public BWidget getRow2Col3() { return (BWidget)get(row2Col3); }
  public void setRow2Col3(BWidget v) { set(row2Col3, v, null); }

  public static final Property row2Col4 = newProperty(0, new BNullWidget(), null);
  public BWidget getRow2Col4() { return (BWidget)get(row2Col4); }
  public void setRow2Col4(BWidget v) { set(row2Col4, v, null); }

  public static final Property row3Col1 = newProperty(0, new BNullWidget(), null);
  public BWidget getRow3Col1() { return (BWidget)get(row3Col1); }
  public void setRow3Col1(BWidget v) { set(row3Col1, v, null); }

  public static final Property row3Col2 = newProperty(0, new BNullWidget(), null);
  public BWidget getRow3Col2() { return (BWidget)get(row3Col2); }
  public void setRow3Col2(BWidget v) { set(row3Col2, v, null); }

  public static final Property row3Col3 = newProperty(0, new BNullWidget(), null);
  public BWidget getRow3Col3() { return (BWidget)get(row3Col3); }
  public void setRow3Col3(BWidget v) { set(row3Col3, v, null); }

  public static final Property row3Col4 = newProperty(0, new BNullWidget(), null);
  public BWidget getRow3Col4() { return (BWidget)get(row3Col4); }
  public void setRow3Col4(BWidget v) { set(row3Col4, v, null); }

  public static final Property row4Col1 = newProperty(0, new BNullWidget(), null);
  public BWidget getRow4Col1() { return (BWidget)get(row4Col1); }
  public void setRow4Col1(BWidget v) { set(row4Col1, v, null); }

  public static final Property row4Col2 = newProperty(0, new BNullWidget(), null);
  public BWidget getRow4Col2() { return (BWidget)get(row4Col2); }
  public void setRow4Col2(BWidget v) { set(row4Col2, v, null); }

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
  public static final Type TYPE = Sys.loadType(BMilestoneMultiStreamGrid_12_plus_1_Pane.class);
  
  @Override
  public void doLayout(BWidget[] children)
  {
    // The base layout runs first, and the explicit bounds set below come after it.
    super.doLayout(children);
    double width = this.getWidth();
    double height = this.getHeight();
    // Each cell is a quarter of the width and height, with no rounding. On an 800 by 600 pane, w
    // is 200 and h is 150, so topLeft is 400 by 300 at the origin and row4Col4 sits at 600, 450
    // with size 200 by 150. A width of 802 gives cells 200.5 wide.
    double w = width/4;
    double h = height/4;
    
    // Do the layout!
    this.getTopLeft().setBounds(0, 0, 2*w, 2*h);
    // Rows 1 and 2 hold cells only in columns 3 and 4, beside the large slot.
    this.getRow1Col3().setBounds(2*w, 0, w, h);
    this.getRow1Col4().setBounds(3*w, 0, w, h);
    
    this.getRow2Col3().setBounds(2*w, h, w, h);
    this.getRow2Col4().setBounds(3*w, h, w, h);
    
    // Rows 3 and 4 span the full width, with four cells each.
    this.getRow3Col1().setBounds(0, 2*h, w, h);
    this.getRow3Col2().setBounds(w, 2*h, w, h);
    this.getRow3Col3().setBounds(2*w, 2*h, w, h);
    this.getRow3Col4().setBounds(3*w, 2*h, w, h);
    
    this.getRow4Col1().setBounds(0, 3*h, w, h);
    this.getRow4Col2().setBounds(w, 3*h, w, h);
    this.getRow4Col3().setBounds(2*w, 3*h, w, h);
    this.getRow4Col4().setBounds(3*w, 3*h, w, h);
  }
}
