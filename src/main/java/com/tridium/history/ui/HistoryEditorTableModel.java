package com.tridium.history.ui;

import com.tridium.collection.BEmptyTable;
import com.tridium.workbench.util.CollectionTableModel;

import javax.baja.collection.BIRandomAccessTable;
import javax.baja.collection.BITable;
import javax.baja.gx.BImage;
import javax.baja.history.BTrendFlags;
import javax.baja.history.BTrendRecord;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
import javax.baja.sys.BINumeric;
import javax.baja.sys.BIObject;
import javax.baja.sys.BIcon;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;

public class HistoryEditorTableModel
  extends CollectionTableModel
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////
  
  public HistoryEditorTableModel(Context cx)
  {
    this(new BEmptyTable(), cx);
  }
  
  public HistoryEditorTableModel(BITable<? extends BIObject> collection, Context cx)
  {
    super(collection, cx);
  }

////////////////////////////////////////////////////////////////
// Collection table
////////////////////////////////////////////////////////////////

  @Override
public void setCollection(BITable<? extends BIObject > collection)
  {     
    super.setCollection(collection);
    // The outlier type is taken from the first row only, and an empty table keeps the last
    // setting.
    BIRandomAccessTable<? extends BIObject > table = getBITable();
    if (table.size() != 0) {
      BTrendRecord rec = (BTrendRecord)table.get(0).rowObject();
      isOutlierType = rec.getValueProperty().getType().is(BINumeric.TYPE);
    }
    // Per-row state arrays are resized to the new table and start all false.
    modified = new boolean[table.size()];    
    outliers = new boolean[table.size()];
    updateOutliers();
    updateTable();
  }
  
  public BTrendRecord getRecord(int row)
  {
    return (BTrendRecord)getBITable().get(row).rowObject();
  }
  
  public boolean modifyRecords(int[] rows, BBoolean hidden, BSimple newValue)
  {
    boolean anyModified = false;
    for(int i=0; i<rows.length; i++)
    {
      BTrendRecord rec = getRecord(rows[i]);
      boolean recModified = false;
      
      // Check hidden
      if (hidden != null)
      {
        boolean hiddenVal = hidden.getBoolean();
        BTrendFlags flags = rec.getTrendFlags();
        // Only an actual change of the hidden bit counts as a modification.
        if (flags.getBit(4) != hiddenVal)
        {
          BTrendFlags newFlags = rec.getTrendFlags().set(4, hiddenVal);
          rec.setTrendFlags(newFlags);
          // setModified here only fills the row array; the flag bit 8 update is done below.
          setModified(rows[i], true);
          recModified = true;
          anyModified = true;
        }
      }
      
      // Check value
      if (newValue != null)
      {
        BSimple oldValue = (BSimple)rec.get(rec.getValueProperty());
        if (!oldValue.equals(newValue))
        {
          rec.set(rec.getValueProperty(), newValue);
          recModified = true;
          anyModified = true;
        }
      }
      
      // Do the modified flag
      if (recModified)
      {
        // Bit 8 marks a record as edited once either its hidden flag or its value changed.
        rec.setTrendFlags(rec.getTrendFlags().set(8, true));
        modified[rows[i]] = true;
      }
    }
    
    if (anyModified)
      updateOutliers();
    // The table is refreshed even when nothing changed.
    updateTable();     
    return anyModified;
  }
  
  public boolean isModified(int row)
  {
    if (modified == null) { return false; }
    return modified[row];
  }
  
  public void setModified(int row, boolean mod)
  {
    // Created lazily with the current row count so a call before setCollection still has an array.
    if (modified == null) { modified = new boolean[getRowCount()]; }
    modified[row] = mod;
  }
  
  public void clearModified()
  {
    modified = new boolean[getBITable().size()];
  }

////////////////////////////////////////////////////////////////
// Outlier detection
////////////////////////////////////////////////////////////////

  public void setOutlierParams(BOutlierParams newParams)
  {
    outlierParams = newParams;
    updateOutliers();
  }
  
  public boolean isOutlier(int row)
  {
    if (outliers == null) { return false; }
    return outliers[row];
  }
  
  public int[] getOutliers()
  {
    if (outliers == null) { return new int[0]; }
    int count = 0;
    for(int i=0; i<outliers.length; i++)
    {
      if (outliers[i]) count++;
    }
    int[] result = new int[count];
    int r = 0;
    // Second pass writes the indexes of flagged rows in ascending order.
    for(int i=0; i<outliers.length && r<count; i++)
    {
      if (outliers[i]) result[r++] = i;
    }
    return result;
  }
  
  public void clearOutliers()
  {
    outliers = new boolean[getBITable().size()];
    getTable().repaint();
  }

  public void selectOutliers()
  {
    getTable().getSelection().deselectAll();
    int[] outliers = getOutliers();
    if (outliers.length == 0) return;
    getTable().getSelection().select(outliers);
  }

  /**
   * Returns true if the specified table[index] contains a BNumeric
   * outlier in the context of the other values in the table
   * @param table the random access table of trend records
   * @param index the row of the trend record in question
   * @param w the window of records to evaluate
   * @param p the number of std dev the record must fall outside of 
   * the mean of the window in order to be considered an outlier
   */
  public static boolean isOutlier(BIRandomAccessTable<? extends BIObject> table, int index, int w, float p)
  {
    if (table ==null || table.size() < 1) {return false;}
    
    int recCount = table.size();
    // The window is w rows centred on index; with w=5 and index=10 it spans 8 to 12, clipped to
    // the table.
    int startIndex = index-(w/2);
    int endIndex = startIndex+(w-1);
    if (startIndex < 0) startIndex = 0;
    if (endIndex >= recCount) endIndex = recCount-1;    
    
    //considered part of window
    if(index == startIndex) return false;
    if(index == endIndex) return false;
    
    // get window values
    int count = 0;
    double sum = 0;
    double[] temp = new double[endIndex-startIndex+1];

    for(int i=startIndex; i<=endIndex; i++)
    {
      if(i != index)
      {
        BTrendRecord rec = (BTrendRecord)table.get(i).rowObject();
        // Every value is cast to BDouble, so a non-double value throws ClassCastException.
        temp[count] = ((BDouble)rec.get(rec.getValueProperty())).getDouble();
        sum = sum + temp[count];
        count++;
      } 
    }
    
    // The sample deviation needs at least two neighbours.
    if(count <= 1) return false;

    double[] values = new double[count];
    System.arraycopy(temp, 0, values, 0, count);
    
    double mean = sum/count;
    float sumSquareDeviations=0;
    for(int i=0; i <count; i++)
      sumSquareDeviations = (float)(sumSquareDeviations + (values[i]-mean)*(values[i]-mean));
    
    // Sample standard deviation of the neighbours, excluding the tested row; dividing by count-1
    // is safe after the check above.
    float stdDev = (float)Math.sqrt(sumSquareDeviations/(count-1));  
    
    // check the item    
    BTrendRecord rec = (BTrendRecord)table.get(index).rowObject();
    double xVal = ((BDouble)rec.get(rec.getValueProperty())).getDouble();
    
    // A value exactly on the band edge of mean plus or minus stdDev*p is not an outlier.
    if(xVal >= (mean - stdDev*p) && xVal <= (mean + stdDev*p)) return false;
    
    return true;
  }

  public void updateOutliers()
  {
    // Non-numeric histories or disabled detection clear all flags; outlierParams must be set
    // before this runs.
    if(!isOutlierType|| !outlierParams.getEnabled())
    {
      clearOutliers();
      getTable().sizeColumnsToFit();
      return;
    }
    
    int w = outlierParams.getWindowSize();
    float p = outlierParams.getPercentStdDev();
    BIRandomAccessTable<? extends BIObject> table = getBITable();
    int recCount = table.size();
    // The array is reused when present, so it must already match the row count set in
    // setCollection.
    if (outliers == null) { outliers = new boolean[recCount]; }
    for(int i=0; i<recCount; i++)
    {
      // The percent parameter is turned into a fraction, so 200 means two standard deviations.
      outliers[i] = isOutlier(table, i, w, p/100);
    }
    getTable().sizeColumnsToFit();
  }

////////////////////////////////////////////////////////////////
// CollectionTableModel
////////////////////////////////////////////////////////////////

  /**
   * @override
   * @return the first column for outlier icons.  User columns start at 1.
   * Allows grids to display usercolumns.
   */
  public int getColumnCount()
  {
    // Column 0 is an extra column for the outlier icon; model columns shift right by one.
    return super.getColumnCount() + 1;
  }

  /**
   * @override
   * @param col  The first column for outlier virtual column.
   * @return The name of the user columns.
   * What is displayed for getColumnName(0) gets derived from getValueAt(0) in the table.
   */
  public String getColumnName(int col)
  {
    if (col == 0) { return "" ; }
    return super.getColumnName(col - 1);
  }

  /**
   * @override
   * @param col  The first column for outlier virtual column.
   * @return The rspective value user columns.
   * What is displayed for getValueAt(0) in the grid.
   */
  @Override
public Object getValueAt(int rowIndex, int colIndex)
  {
    if (colIndex == 0) { return "" ; }
    return super.getValueAt(rowIndex, colIndex - 1);
  }

  /**
   * Only column 1 is sortable, which is model column 0 after the shift.
   */
  public boolean isColumnSortable(int col) { return col == 1; }

  @Override
public void sortByColumn(int col, boolean ascending)
  {
    if (col != 1) throw new UnsupportedOperationException();
    super.sortByColumn(col - 1, ascending);
    // Outliers depend on neighbouring rows, so they are recomputed after the order changes.
    updateOutliers();
  }

  public BImage getRowIcon(int row)
  {
    return isOutlier(row) ? OUTLIER_ICON : null;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static final BImage OUTLIER_ICON =
    BImage.make(BIcon.make("module://history/com/tridium/history/ui/icons/outlier.png"));

  private boolean[] modified;
  private boolean[] outliers;
  private BOutlierParams outlierParams;
  private boolean isOutlierType = true;

}
