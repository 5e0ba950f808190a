/*
 * Ten widget slots are stored as frame properties of a BPane. Each getter casts its slot's value
 * to BWidget, and each setter stores a new widget with a null context. doLayout reads every slot
 * through its getter and gives it bounds as fixed fractions of the pane's current width and
 * height. Any slot left unset is laid out as its default BNullWidget.
 */
package com.tridium.nmilestone.ui.display.layouts;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BPane;

/**
 * Lays out eight small cells in two rows of four on the top half
 * and two large cells side by side on the bottom half.
 */
public class BMilestoneMultiStreamGrid_8_plus_2_Pane
    extends BPane
{
  public BMilestoneMultiStreamGrid_8_plus_2_Pane() {}

  /**
   * Each getter/setter pair reads or writes exactly one of the static slot properties declared
   * below, so renaming a slot means changing both the property and its accessor pair.
   */
  public BWidget getRow1Col1() { return (BWidget) get(row1Col1); }
  public void setRow1Col1(BWidget v) { set(row1Col1, v, null); }

  public BWidget getRow1Col2() { return (BWidget) get(row1Col2); }
  public void setRow1Col2(BWidget v) { set(row1Col2, v, null); }

  public BWidget getRow1Col3() { return (BWidget) get(row1Col3); }
  public void setRow1Col3(BWidget v) { set(row1Col3, v, null); }

  public BWidget getRow1Col4() { return (BWidget) get(row1Col4); }
  public void setRow1Col4(BWidget v) { set(row1Col4, v, null); }

  public BWidget getRow2Col1() { return (BWidget) get(row2Col1); }
  public void setRow2Col1(BWidget v) { set(row2Col1, v, null); }

  public BWidget getRow2Col2() { return (BWidget) get(row2Col2); }
  public void setRow2Col2(BWidget v) { set(row2Col2, v, null); }

  public BWidget getRow2Col3() { return (BWidget) get(row2Col3); }
  public void setRow2Col3(BWidget v) { set(row2Col3, v, null); }

  public BWidget getRow2Col4() { return (BWidget) get(row2Col4); }
  public void setRow2Col4(BWidget v) { set(row2Col4, v, null); }

  public BWidget getBottomLeft() { return (BWidget) get(bottomLeft); }
  public void setBottomLeft(BWidget v) { set(bottomLeft, v, null); }

  public BWidget getBottomRight() { return (BWidget) get(bottomRight); }
  public void setBottomRight(BWidget v) { set(bottomRight, v, null); }

  /**
   * Each slot has no flags and defaults to a new BNullWidget, so doLayout finds a widget to
   * position in every slot even before any setter is called.
   */
  public static final Property row1Col1 = newProperty(0, new BNullWidget(), null);
  public static final Property row1Col2 = newProperty(0, new BNullWidget(), null);
  public static final Property row1Col3 = newProperty(0, new BNullWidget(), null);
  public static final Property row1Col4 = newProperty(0, new BNullWidget(), null);
  public static final Property row2Col1 = newProperty(0, new BNullWidget(), null);
  public static final Property row2Col2 = newProperty(0, new BNullWidget(), null);
  public static final Property row2Col3 = newProperty(0, new BNullWidget(), null);
  public static final Property row2Col4 = newProperty(0, new BNullWidget(), null);
  public static final Property bottomLeft = newProperty(0, new BNullWidget(), null);
  public static final Property bottomRight = newProperty(0, new BNullWidget(), null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMilestoneMultiStreamGrid_8_plus_2_Pane.class);

  @Override
  public void doLayout(BWidget[] children)
  {
    // The superclass layout runs first; any bounds it gives these widgets are replaced by the
    // setBounds calls that follow.
    super.doLayout(children);
    double width = getWidth();
    double height = getHeight();
    // The grid is four columns by four rows of equal size. For example, an 800 by 600 pane gives w
    // = 200 and h = 150.
    double w = width / 4.0D;
    double h = height / 4.0D;
    // Top-row cells step right by one w each, so in the example they start at x = 0, 200, 400 and
    // 600.
    getRow1Col1().setBounds(0.0D, 0.0D, w, h);
    getRow1Col2().setBounds(w, 0.0D, w, h);
    getRow1Col3().setBounds(2.0D * w, 0.0D, w, h);
    getRow1Col4().setBounds(3.0D * w, 0.0D, w, h);
    // The second row starts one cell height down, at y = 150 in the example.
    getRow2Col1().setBounds(0.0D, h, w, h);
    getRow2Col2().setBounds(w, h, w, h);
    getRow2Col3().setBounds(2.0D * w, h, w, h);
    getRow2Col4().setBounds(3.0D * w, h, w, h);
    // Each bottom cell spans two columns and two rows: in the example it starts at y = 300 and is
    // 400 by 300. The two cells together fill the lower half with no gaps or margins.
    getBottomLeft().setBounds(0.0D, 2.0D * h, 2.0D * w, 2.0D * h);
    getBottomRight().setBounds(2.0D * w, 2.0D * h, 2.0D * w, 2.0D * h);
  }
}
