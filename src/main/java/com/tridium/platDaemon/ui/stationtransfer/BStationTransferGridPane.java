/*
 * Lays out up to nine child widgets in a fixed 3-by-3 grid of named slots, with configurable gaps
 * between columns and between rows. computePreferredSize measures each visible, non-null slot and
 * caches per-column widths and per-row heights in pw and ph. doLayout calls it first and then
 * reads those caches to place every widget. The left and right columns always get the same width;
 * extra width is split between those two outer columns, and all extra height goes to the bottom
 * row. A relayout request from any child relays out this pane, except requests from the
 * bottom-left and bottom-right slots.
 */
package com.tridium.platDaemon.ui.stationtransfer;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BPane;

/**
 * GridPane has 9 locations for widgets in a 3 column, 3 row grid
 * and two values for gaps between columns and rows.
 */
public class BStationTransferGridPane
   extends BPane
{

  public BWidget getTopLeft() { return (BWidget)get(topLeft); }
  public void setTopLeft(BWidget v) { set(topLeft, v, null); }
  /**
   * Every slot starts as a BNullWidget; the isNull checks in sizing and layout skip such a slot.
   */
  public static final Property topLeft = newProperty(0, new BNullWidget(), null);

  public BWidget getTopCenter() { return (BWidget)get(topCenter); }
  public void setTopCenter(BWidget v) { set(topCenter, v, null); }
  public static final Property topCenter = newProperty(0, new BNullWidget(), null);

  public BWidget getTopRight() { return (BWidget)get(topRight); }
  public void setTopRight(BWidget v) { set(topRight, v, null); }
  public static final Property topRight = newProperty(0, new BNullWidget(), null);

  public BWidget getCenterLeft() { return (BWidget)get(centerLeft); }
  public void setCenterLeft(BWidget v) { set(centerLeft, v, null); }
  public static final Property centerLeft = newProperty(0, new BNullWidget(), null);

  public BWidget getCenter() { return (BWidget)get(center); }
  public void setCenter(BWidget v) { set(center, v, null); }
  public static final Property center = newProperty(0, new BNullWidget(), null);

  public BWidget getCenterRight() { return (BWidget)get(centerRight); }
  public void setCenterRight(BWidget v) { set(centerRight, v, null); }
  public static final Property centerRight = newProperty(0, new BNullWidget(), null);

  public BWidget getBottomLeft() { return (BWidget)get(bottomLeft); }
  public void setBottomLeft(BWidget v) { set(bottomLeft, v, null); }
  public static final Property bottomLeft = newProperty(0, new BNullWidget(), null);

  public BWidget getBottomCenter() { return (BWidget)get(bottomCenter); }
  public void setBottomCenter(BWidget v) { set(bottomCenter, v, null); }
  public static final Property bottomCenter = newProperty(0, new BNullWidget(), null);

  public BWidget getBottomRight() { return (BWidget)get(bottomRight); }
  public void setBottomRight(BWidget v) { set(bottomRight, v, null); }
  public static final Property bottomRight = newProperty(0, new BNullWidget(), null);

  public int getColumnGap() { return getInt(columnGap); }
  public void setColumnGap(int v) { setInt(columnGap, v, null); }
  /**
   * Each gap is counted twice in the preferred size, since the grid has two column boundaries and
   * two row boundaries.
   */
  public static final Property columnGap = newProperty(0, 3, null);

  public int getRowGap() { return getInt(rowGap); }
  public void setRowGap(int v) { setInt(rowGap, v, null); }
  public static final Property rowGap = newProperty(0, 3, null);

/////////////////////////////////////////////////////////////////
// Layout
/////////////////////////////////////////////////////////////////

  public void childCalledRelayout(BWidget child)
  {
    // Compared by identity, so only the widget currently in the bottom-left or bottom-right slot
    // is ignored here.
    if ((child == getBottomLeft()) ||
        (child == getBottomRight()))
    {
      return;
    }

    relayout();
  }

  public void doLayout(BWidget[] children)
  {
    // Must run before cw and rh are built, because it refills pw and ph and sets the preferred
    // size read on the next lines; skipping it would place widgets by stale sizes.
    computePreferredSize();

    // When the pane is smaller than preferred, the extra space clamps to 0, so the columns and
    // rows keep their preferred sizes and may reach past the pane's edge.
    double extraX = Math.max(0, getWidth()  - getPreferredWidth());
    double extraY = Math.max(0, getHeight() - getPreferredHeight());

    // The two outer columns share the same width, which is the wider of their preferred widths
    // plus half the extra width. With pw {100, 50, 60} and 40 extra, each outer column is 120 and the
    // center stays 50.
    double[] cw = new double[] {Math.max(pw[0], pw[2]) + extraX / 2,
      pw[1],
      Math.max(pw[0], pw[2]) + extraX / 2};
    // The top and center rows keep their preferred heights and the bottom row takes all the extra
    // height. With ph {20,30,10}, rowGap 3 (preferred height 66) and a pane 100 tall, the bottom
    // row becomes 44.
    double[] rh = new double[] {ph[0],
      ph[1],
      ph[2] + extraY};

    BWidget w;
    double offy;

    // offy centers the widget's preferred height within the row, e.g. a 20-high widget in a
    // 30-high row gets offy 5, while its bounds keep the full row height. Column x positions are
    // 0, cw[0]+gap and cw[0]+cw[1]+2*gap; with cw {120,50,120} and gap 3 that is 0, 123 and 176.
    if (((w = getTopLeft()).isNull() == false) && (w.isVisible()))
    { w.computePreferredSize(); offy = (rh[0] - w.getPreferredHeight()) / 2; w.setBounds( 0,                       offy,                       cw[0], rh[0]); }
    if (((w = getTopCenter()).isNull() == false) && (w.isVisible()))
    { w.computePreferredSize(); offy = (rh[0] - w.getPreferredHeight()) / 2; w.setBounds( cw[0] + getColumnGap(), offy,                       cw[1], rh[0]); }
    if (((w = getTopRight()).isNull() == false) && (w.isVisible()))
    { w.computePreferredSize(); offy = (rh[0] - w.getPreferredHeight()) / 2; w.setBounds( cw[0] + cw[1] + getColumnGap() * 2, offy, cw[2],    rh[0]); }

    // Center-row y adds the top row height and one row gap to the centering offset.
    if (((w = getCenterLeft()).isNull() == false) && (w.isVisible()))
    { w.computePreferredSize(); offy = (rh[1] - w.getPreferredHeight()) / 2; w.setBounds( 0,                       offy + rh[0] + getRowGap(),              cw[0], rh[1]); }
    if (((w = getCenter()).isNull() == false) && (w.isVisible()))
    { w.computePreferredSize(); offy = (rh[1] - w.getPreferredHeight()) / 2; w.setBounds( cw[0] + getColumnGap(), offy + rh[0] + getRowGap(),            cw[1], rh[1]); }
    if (((w = getCenterRight()).isNull() == false) && (w.isVisible()))
    { w.computePreferredSize(); offy = (rh[1] - w.getPreferredHeight()) / 2; w.setBounds( cw[0] + cw[1] + getColumnGap() * 2, offy + rh[0] + getRowGap(), cw[2],    rh[1]); }

    if (((w = getBottomLeft()).isNull() == false) && (w.isVisible()))
      w.setBounds( 0,                       rh[0] + rh[1] + getRowGap() * 2,                       cw[0], rh[2]);
    if (((w = getBottomCenter()).isNull() == false) && (w.isVisible()))
      w.setBounds( cw[0] + getColumnGap(), rh[0] + rh[1] + getRowGap() * 2,                       cw[1], rh[2]);
    if (((w = getBottomRight()).isNull() == false) && (w.isVisible()))
      w.setBounds( cw[0] + cw[1] + getColumnGap() * 2, rh[0] + rh[1] + getRowGap() * 2,              cw[2], rh[2]);
  }

  public void computePreferredSize()
  {
    // Fresh zeroed arrays on each call, so a slot that became null or hidden stops contributing.
    // An empty row or column measures 0, but its gaps are still counted.
    ph = new double[] {0, 0, 0};
    pw = new double[] {0, 0, 0};

    BWidget w;
    // Each row's height is the tallest widget in it, and each column's width is the widest widget
    // in it across all three rows.
    if (((w = getTopLeft()).isNull() == false) && (w.isVisible()))
    { w.computePreferredSize(); ph[0] = Math.max(ph[0], w.getPreferredHeight()); pw[0] = Math.max(pw[0], w.getPreferredWidth()); }
    if (((w = getTopCenter()).isNull() == false) && (w.isVisible()))
    { w.computePreferredSize(); ph[0] = Math.max(ph[0], w.getPreferredHeight()); pw[1] = Math.max(pw[1], w.getPreferredWidth()); }
    if (((w = getTopRight()).isNull() == false) && (w.isVisible()))
    { w.computePreferredSize(); ph[0] = Math.max(ph[0], w.getPreferredHeight()); pw[2] = Math.max(pw[2], w.getPreferredWidth()); }

    if (((w = getCenterLeft()).isNull() == false) && (w.isVisible()))
    { w.computePreferredSize(); ph[1] = Math.max(ph[1], w.getPreferredHeight()); pw[0] = Math.max(pw[0], w.getPreferredWidth()); }
    if (((w = getCenter()).isNull() == false) && (w.isVisible()))
    { w.computePreferredSize(); ph[1] = Math.max(ph[1], w.getPreferredHeight()); pw[1] = Math.max(pw[1], w.getPreferredWidth()); }
    if (((w = getCenterRight()).isNull() == false) && (w.isVisible()))
    { w.computePreferredSize(); ph[1] = Math.max(ph[1], w.getPreferredHeight()); pw[2] = Math.max(pw[2], w.getPreferredWidth()); }

    if (((w = getBottomLeft()).isNull() == false) && (w.isVisible()))
    { w.computePreferredSize(); ph[2] = Math.max(ph[2], w.getPreferredHeight()); pw[0] = Math.max(pw[0], w.getPreferredWidth()); }
    if (((w = getBottomCenter()).isNull() == false) && (w.isVisible()))
    { w.computePreferredSize(); ph[2] = Math.max(ph[2], w.getPreferredHeight()); pw[1] = Math.max(pw[1], w.getPreferredWidth()); }
    if (((w = getBottomRight()).isNull() == false) && (w.isVisible()))
    { w.computePreferredSize(); ph[2] = Math.max(ph[2], w.getPreferredHeight()); pw[2] = Math.max(pw[2], w.getPreferredWidth()); }

    // The wider outer column is counted twice, matching doLayout's equal outer columns. With pw
    // {100,50,60} and columnGap 3 the width is 2*100+6+50 = 256; with ph {20,30,10} and rowGap 3
    // the height is 66.
    setPreferredSize((2.0 * Math.max(pw[0], pw[2])) + (2 * getColumnGap()) + pw[1],
        (ph[0] + ph[1] + ph[2] + (2 * getRowGap())));
  }

  /**
   * Cached results written by computePreferredSize and read by doLayout; pw indexes the left,
   * center and right columns, and ph indexes the top, center and bottom rows.
   */
  private double[] pw = {0, 0, 0};
  private double[] ph = {0, 0, 0};

/////////////////////////////////////////////////////////////////
// Type
/////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  /**
   * Registers this class with the type system; getType returns it.
   */
  public static final Type TYPE = Sys.loadType(BStationTransferGridPane.class);

}
