package com.tridium.pdf;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BGridPane;

/**
 * BPdfGridPane places its children in rows of columnCount cells, each cell
 * as wide as its column's widest child, for rendering into a PDF document.
 */
public class BPdfGridPane
  extends BGridPane
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPdfGridPane.class);

  /** Size the children and place them in the grid. */
  public void setupPane()
  {
    BWidget[] kids = getChildWidgets();
    int cols = Math.max(1, getColumnCount());
    double[] widths = new double[cols];
    for (int i = 0; i < kids.length; i++)
    {
      kids[i].computePreferredSize();
      widths[i % cols] = Math.max(widths[i % cols], kids[i].getPreferredWidth());
    }
    double y = 0, rowHeight = 0, w = 0;
    for (int i = 0; i < kids.length; i++)
    {
      if (i % cols == 0) { y += rowHeight; rowHeight = 0; }
      double x = 0;
      for (int c = 0; c < i % cols; c++) x += widths[c];
      kids[i].setBounds(x, y, widths[i % cols], kids[i].getPreferredHeight());
      rowHeight = Math.max(rowHeight, kids[i].getPreferredHeight());
    }
    for (double cw : widths) w += cw;
    setBounds(getX(), getY(), w, y + rowHeight);
  }
}
