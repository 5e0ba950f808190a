// Stand-in for the UI toolkit's table widget (javax.baja.ui.table.BTable): a model, selection,
// controller and renderer; the text tree prints the header and every row.
package javax.baja.ui.table;

import javax.baja.gx.BBrush;
import javax.baja.gx.RectGeom;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BWidgetEvent;

/**
 * Keeps a model, selection, controller and cell renderer, and each setter hands the part this
 * table. Sizing, painting and describe measure or print the model's text in the default font,
 * header line first, each column as wide as its widest text plus the font size. The grid,
 * scroll-bar, visibility and column-fit setters do nothing here, and cell and header bounds come
 * back as empty rectangles. tableModified has the selection update before the topic fires.
 */
public class BTable extends javax.baja.ui.transfer.BTransferWidget
{
  /** The row at the y position (rows one line of 20 high, no header here); -1 below the last. */
  public int getRowAt(double y) { int r = (int)Math.floor(y / 20); return r >= 0 && r < model.getRowCount() ? r : -1; }

  public static final Topic selectionModified = newTopic(0, null);
  public static final Topic actionPerformed = newTopic(0, null);
  public static final Topic tableModified = newTopic(0, null);

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTable.class);

  public BTable() { this(new EmptyModel()); }
  public BTable(TableModel model) { this(model, new TableController()); }
  public BTable(TableModel model, TableController controller)
  {
    setModel(model);
    setController(controller);
    setSelection(new TableSelection());
    setCellRenderer(new TableCellRenderer());
  }

  public TableModel getModel() { return model; }
  public void setModel(TableModel m) { model = m; m.setTable(this); }
  public TableSelection getSelection() { return selection; }
  public void setSelection(TableSelection s) { selection = s; s.setTable(this); }
  public TableController getController() { return controller; }
  public void setController(TableController c) { controller = c; c.setTable(this); }
  public TableCellRenderer getCellRenderer() { return renderer; }
  public void setCellRenderer(TableCellRenderer r) { renderer = r; r.setTable(this); }
  public void setHeaderRenderer(TableHeaderRenderer r) { r.setTable(this); }

  public void setMultipleSelection(boolean b) {}
  public void setHeaderVisible(boolean b) {}
  public void setOptionsButtonVisible(boolean b) {}
  public void setCellsEnabled(boolean b) {}
  public void sizeColumnsToFit() {}
  /** Scrolls the row into view; nothing is painted, so nothing scrolls. */
  public void ensureRowIsVisible(int row) {}
  public int getSortColumn() { return sortColumn; }
  public boolean isSortAscending() { return sortAscending; }
  public void sortByColumn(int col, boolean ascending) { sortColumn = col; sortAscending = ascending; model.sortByColumn(col, ascending); }
  public BBrush getGridBrush() { return BBrush.NULL; }
  public RectGeom getCellBounds(int row, int col) { return new RectGeom(); }
  public RectGeom getHeaderBounds(int col) { return new RectGeom(); }
  public void selectionModified() { fire(selectionModified, new BWidgetEvent(BWidgetEvent.SELECTION_MODIFIED, this), null); }
  /** The model changed: the table updates (the event, if any, is the one fired). */
  public void fireTableModified(BWidgetEvent event) { tableModified(); }
  public javax.baja.ui.BScrollBar getHscrollBar() { return hscroll; }
  public javax.baja.ui.BScrollBar getVscrollBar() { return vscroll; }
  public void setVgridVisible(boolean b) {}
  public void setGridBrush(BBrush b) {}
  public void setHscrollBarVisible(boolean b) {}
  public void setVscrollBarVisible(boolean b) {}
  public void setHgridVisible(boolean b) {}
  private final javax.baja.ui.BScrollBar hscroll = new javax.baja.ui.BScrollBar(), vscroll = new javax.baja.ui.BScrollBar();
  public void tableModified() { if (selection != null) selection.updateTable(); fire(tableModified, new BWidgetEvent(BWidgetEvent.MODIFIED, this), null); }

  public Object[] getSelectedObjects()
  {
    int[] rows = selection.getRows();
    Object[] r = new Object[rows.length];
    for (int i = 0; i < rows.length; ++i) r[i] = model.getSubject(rows[i]);
    return r;
  }

  /** The header and rows at the default font's height, each column as wide as its widest text. */
  @Override public void computePreferredSize()
  {
    double[] w = columnWidths();
    double total = 0;
    for (double x : w) total += x;
    setPreferredSize(total, (model.getRowCount() + 1) * javax.baja.gx.BFont.DEFAULT.getHeight());
  }

  /** Draws the header and each row's cell texts, one line a row. */
  @Override public void paint(javax.baja.gx.Graphics g)
  {
    javax.baja.gx.BFont f = javax.baja.gx.BFont.DEFAULT;
    g.setFont(f);
    double[] w = columnWidths();
    for (int r = -1; r < model.getRowCount(); ++r)
    {
      double x = 0, y = (r + 1) * f.getHeight() + f.getAscent();
      for (int c = 0; c < w.length; ++c)
      {
        g.drawString(r < 0 ? model.getColumnName(c) : model.getText(r, c), x, y);
        x += w[c];
      }
    }
  }

  private double[] columnWidths()
  {
    javax.baja.gx.BFont f = javax.baja.gx.BFont.DEFAULT;
    double[] w = new double[model.getColumnCount()];
    for (int c = 0; c < w.length; ++c)
    {
      w[c] = f.width(model.getColumnName(c));
      for (int r = 0; r < model.getRowCount(); ++r) w[c] = Math.max(w[c], f.width(model.getText(r, c)));
      w[c] += f.getSize();
    }
    return w;
  }

  @Override public String describe()
  {
    StringBuilder s = new StringBuilder("Table");
    int cols = model.getColumnCount();
    s.append("\n  |");
    for (int c = 0; c < cols; ++c) s.append(' ').append(model.getColumnName(c)).append(" |");
    for (int r = 0; r < model.getRowCount(); ++r)
    {
      s.append("\n  |");
      for (int c = 0; c < cols; ++c) s.append(' ').append(model.getText(r, c)).append(" |");
    }
    return s.toString();
  }

  static class EmptyModel extends TableModel
  {
    public int getRowCount() { return 0; }
    public int getColumnCount() { return 0; }
    public String getColumnName(int c) { return ""; }
    public Object getValueAt(int r, int c) { return null; }
  }

  private TableModel model;
  private TableSelection selection;
  private TableController controller;
  private TableCellRenderer renderer;
  private int sortColumn = -1;
  private boolean sortAscending = true;
}
