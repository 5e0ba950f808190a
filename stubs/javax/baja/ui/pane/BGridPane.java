// Stand-in for the UI toolkit's grid pane (javax.baja.ui.pane.BGridPane): children in rows of
// a column count; the text tree prints one row a line.
package javax.baja.ui.pane;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;

public class BGridPane extends BPane
{
  public static final Property columnCount = newProperty(0, 2, null);

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BGridPane.class);

  public BGridPane() {}
  public BGridPane(int columns) { setColumnCount(columns); }
  /** A grid of one column holding the widgets. */
  public BGridPane(int columns, javax.baja.ui.BWidget[] kids) { setColumnCount(columns); for (javax.baja.ui.BWidget k : kids) add(null, k); }
  public BGridPane(javax.baja.ui.BWidget[] kids) { setColumnCount(1); for (javax.baja.ui.BWidget k : kids) add(null, k); }

  public int getColumnCount() { return getInt(columnCount); }
  public void setColumnCount(int c) { setInt(columnCount, c, null); }
  public void setColumnGap(double g) {}
  public void setRowGap(double g) {}
  public void setHalign(BHalign h) {}
  public void setValign(BValign v) {}
  public void setColumnAlign(BHalign h) {}
  public void setRowAlign(BValign v) {}
  public void setStretchColumn(int c) {}
  public void setStretchRow(int r) {}
  public void setUniformColumnWidth(boolean b) {}
  public void setUniformRowHeight(boolean b) {}
  public void setColorRows(boolean b) {}
}
