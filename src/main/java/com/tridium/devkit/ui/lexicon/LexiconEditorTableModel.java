package com.tridium.devkit.ui.lexicon;

import javax.baja.gx.BImage;
import javax.baja.nre.util.TextUtil;
import javax.baja.ui.table.DefaultTableModel;

/**
 * LexiconEditorTableModel is the wrapper for the lexicon entry data.
 * It provides little green and red ball icons in the row
 * header on the table as well as performing sorting of
 * rows of data in the table.
 */
public class LexiconEditorTableModel extends DefaultTableModel
{
  public LexiconEditorTableModel(String[] str)
  {
    super(str);
  }

  public void addEntry(String key, String defaultStr, String lexiconStr)
  {
    addRow(new Object[]{key, defaultStr, lexiconStr});
  }

  /**
   * Red and Green balls for the empty value checks.
   */
  static BImage redBall = BImage.make("module://icons/x16/shapes/circleRed.png");
  static BImage greenBall = BImage.make("module://icons/x16/shapes/circleGreen.png");

  public synchronized BImage getRowIcon(int row)
  {
    // Column 2 holds the lexicon string, and an empty value gets the red ball. A null value would
    // throw here.
    if (getValueAt(row, 2).equals(""))
    {
      return redBall;
    }
    else
    {
      return greenBall;
    }
  }

  /**
   * Escapes newlines in the second and third columns for display.
   */
  @Override
  public synchronized Object getValueAt(int row, int col)
  {
    Object value = super.getValueAt(row, col);
    // Only columns 1 and 2 are escaped, so a stored newline shows as the two characters \n. The
    // key in column 0 is returned as stored.
    if ((col == 1) ||
      (col == 2))
    {
      return TextUtil.replace((String) value, "\n", "\\n");
    }
    return value;
  }

  /**
   * Re-applies the last sort, which sortByColumn records. Before any sort it is column 0 in
   * ascending order.
   */
  public synchronized void sort()
  {
    sortByColumn(sortColumn, sortOrder);
  }

  @Override
  public synchronized void sortByColumn(int col, boolean ascending)
  {
    sortColumn = col;
    sortOrder = ascending;
    super.sortByColumn(col, ascending);
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  private int sortColumn = 0;
  private boolean sortOrder = true;
}
