// Stand-in for the workbench's column renaming model (com.tridium.workbench.bql.filter.ColumnNameTableModel):
// a table model over another that names the columns listed in the map (column index -> lexicon key)
// with the lexicon's text.
package com.tridium.workbench.bql.filter;

import javax.baja.nre.util.IntHashMap;
import javax.baja.ui.table.TableModel;
import javax.baja.util.Lexicon;

public class ColumnNameTableModel
  extends TableModel
{
  public ColumnNameTableModel(TableModel model, IntHashMap names, Lexicon lex)
  {
    this.model = model;
    this.names = names;
    this.lex = lex;
  }

  public TableModel getModel() { return model; }
  public int getRowCount() { return model.getRowCount(); }
  public int getColumnCount() { return model.getColumnCount(); }
  public String getColumnName(int col)
  {
    Object key = names.get(col);
    return key == null ? model.getColumnName(col) : lex.getText(key.toString());
  }
  public Object getValueAt(int row, int col) { return model.getValueAt(row, col); }
  public Object getSubject(int row) { return model.getSubject(row); }
  public boolean isColumnSortable(int col) { return model.isColumnSortable(col); }
  public void sortByColumn(int col, boolean ascending) { model.sortByColumn(col, ascending); }
  public javax.baja.collection.BITable<? extends javax.baja.sys.BIObject> export() { return model.export(); }

  private final TableModel model;
  private final IntHashMap names;
  private final Lexicon lex;
}
