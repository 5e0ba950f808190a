/*
 * Adapts a baja table to a UI TableModel by slurping it into a random-access copy that rows are
 * read from by index. Header text and one formatter per column are computed in updateColumns, on
 * construction and on setCollection, and getValueAt reuses them. A header gets its display unit
 * symbol appended, after any unit conversion, when its column carries units. Cells render through
 * the column's IFormat: trend flag bitmasks, ord lists, or the value's own facet-aware toString.
 * sortByColumn replaces the held table with a sorted one.
 */
package com.tridium.workbench.util;

import com.tridium.sys.Nre;

import javax.baja.collection.BIRandomAccessTable;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.collection.Tables;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIObject;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.ui.table.TableModel;
import javax.baja.units.BUnit;
import javax.baja.units.BUnitConversion;
import javax.baja.util.IFormat;
import javax.baja.util.Lexicon;

public class CollectionTableModel
  extends TableModel
{

//////////////////////////////////////////////////////////////////////////////
// construction
//////////////////////////////////////////////////////////////////////////////
  
  public CollectionTableModel(BITable<? extends BIObject> itable, Context cx)
  {
    // Slurping gives a random-access copy, so rows can be fetched by index and counted.
    // updateColumns must follow because colNames and formats are built from this table's columns.
    this.itable = Tables.slurp(itable);
    this.cx     = cx;
    updateColumns();
  }
  
  public BIRandomAccessTable<? extends BIObject> getBITable()
  {
    return itable;
  }

//////////////////////////////////////////////////////////////////////////////
// Collection
//////////////////////////////////////////////////////////////////////////////

  public void setCollection(BITable<? extends BIObject> t)
  {
    itable = Tables.slurp(t);
    updateColumns();
    // Columns are rebuilt before updateTable, so the column count and names already match the new
    // table when the view reads them.
    updateTable();    
  } 
  
//////////////////////////////////////////////////////////////////////////////
// Columns
//////////////////////////////////////////////////////////////////////////////
  
  private void updateColumns()
  {
    ColumnList columns = itable.getColumns();
    int colCount = columns.size();
    // Both arrays are reallocated on each call, so their length tracks the current table's column
    // count, which getColumnCount reports.
    colNames = new String[colCount];
    formats  = new IFormat[colCount];
    for (int i=0; i<colCount; ++i)
    {
      Column col = columns.get(i);

      formats[i]  = getFormatter(col);
      colNames[i] = col.getDisplayName(cx);
          
      // check if convertToLocal
      BFacets facets = col.getFacets();
      // A column without facets, or without a non-null unit, keeps its plain display name.
      if (facets == null || facets.isNull()) continue;
      BUnit unit = (BUnit)facets.get(BFacets.UNITS);
      if (unit == null || unit.isNull()) continue;
      int convert = Nre.unitConversion;
      convert = facets.geti(BFacets.UNIT_CONVERSION, convert);
      // Zero means no conversion. Otherwise the header shows the symbol of the unit the conversion
      // maps to, rather than the stored unit.
      if (convert != 0)
      {
        BUnitConversion conv = BUnitConversion.make(convert);
        unit = conv.getDesiredUnit(unit);
      }
      colNames[i] += " (" + unit.getSymbol() + ")";
    }
  }

//////////////////////////////////////////////////////////////////////////////
// TableModel
//////////////////////////////////////////////////////////////////////////////

  public int getRowCount()
  {
    return itable.size();
  }
  
  public int getColumnCount() { return colNames.length; }
  
  public String getColumnName(int col)
  {
    return  colNames[col];
  }
  
  public Object getValueAt(int rowIndex, int colIndex)
  {
    // The column is looked up on every call. The cell is coerced to BObject and handed, with the
    // column's facets, to the formatter chosen for that column index.
    Column col = itable.getColumns().get(colIndex);
    BObject value = (BObject)itable.get(rowIndex).cell(col).as(BObject.class);
    return formats[colIndex].format(value, col.getFacets());
  }
  
  public Object getSubject(int row)
  {
    // Returns the object behind the row rather than a formatted cell.
    return itable.get(row).rowObject();
  }

//////////////////////////////////////////////////////////////////////////////
// Format
//////////////////////////////////////////////////////////////////////////////
  
  private IFormat getFormatter(Column col)
  {
    // A column named trendFlags of integer type gets the bitmask formatter and any BOrdList column
    // gets the ord list formatter. All other columns share the static default.
    String colName = col.getName();  
    
    // we could grow this collection of formatters to include more columns
    if (colName.equals("trendFlags") && col.getType() == BInteger.TYPE)
      return new TrendFlagsFormat();
    if (col.getType() == BOrdList.TYPE)
      return new OrdListFormat();
    
    // default
    return defaultFormat;
  }

  ////////////////////////////////////////////////////////////////
  // TrendFlags
  ////////////////////////////////////////////////////////////////

  private static class TrendFlagsFormat
    implements IFormat
  {
    public TrendFlagsFormat()
    {
      // Tags start as lexicon keys and are replaced in place by their text from the history
      // lexicon. Because tags is an instance array, each formatter holds its own translated copy.
      Lexicon lex = Lexicon.make("history");
      tags[0] = lex.getText(tags[0]);
      tags[1] = lex.getText(tags[1]);
      tags[2] = lex.getText(tags[2]);
      tags[3] = lex.getText(tags[3]);
      tags[4] = lex.getText(tags[4]);
      tags[5] = lex.getText(tags[5]);
      tags[6] = lex.getText(tags[6]);
      tags[7] = lex.getText(tags[7]);
    }

    public String format(Object obj, BFacets facets)
    {
      // Bit i selects tags[i], lowest bit first, and only the low eight bits are examined.
      // Example: 5 (binary 101) gives "{" + start text + "," + hidden text + "}".
      int bits = ((BInteger)obj).getInt();
      // Zero prints as "{ }", while a nonzero value with none of the low eight bits set prints as
      // "{}".
      if (bits == 0) return "{ }";

      StringBuffer s = new StringBuffer();
      s.append('{');
      int mask = 1;
      boolean first = true;
      for (int i=0; i<8; ++i)
      {
        if ((bits & mask) != 0)
        {
          if (!first) s.append(",");
          first = false;
          s.append(tags[i]);
        }
        mask <<= 1;
      }
      s.append('}');
      return s.toString();
    }

    private String[] tags = {
      "TrendFlags.start",
      "TrendFlags.outOfOrder",
      "TrendFlags.hidden",
      "TrendFlags.modified",
      "TrendFlags.interpolated",
      "TrendFlags.reserved0",
      "TrendFlags.reserved1",
      "TrendFlags.reserved2"
        };

  }

  ////////////////////////////////////////////////////////////////
  // OrdList
  ////////////////////////////////////////////////////////////////

  private static class OrdListFormat
    implements IFormat
  {
    public String format(Object obj, BFacets facets)
    {
      BOrdList list = (BOrdList)obj;
      try
      {
        // A multi-line encoding is flattened onto one table line by turning newlines into '|'. If
        // encoding throws, the list's toString is shown instead.
        return list.encodeToString().replace('\n', '|');
      }
      catch (Exception e)
      {
        return list.toString();
      }

    }
  }

  ////////////////////////////////////////////////////////////////
  // Default
  ////////////////////////////////////////////////////////////////
  
  private static class DefaultFormat
    implements IFormat
  {
    public String format(Object obj, BFacets facets)
    {
      if (obj instanceof BObject) return ((BObject)obj).toString(facets);
      return obj.toString();
    }
  }
  
  private static IFormat defaultFormat = new DefaultFormat();
  
//////////////////////////////////////////////////////////////////////////////
// Export
//////////////////////////////////////////////////////////////////////////////

  public BITable<? extends BIObject> export()
  {
    return itable;
  }
  
  public BObject export(int row, int col)
  {
    // Same cell lookup as getValueAt, but the raw value is returned without formatting.
    return (BObject)itable.get(row).cell(itable.getColumns().get(col)).as(BObject.class);
  }
  
//////////////////////////////////////////////////////////////////////////////
// Sorting
//////////////////////////////////////////////////////////////////////////////
  
  public boolean isColumnSortable(int col)
  {
    // An empty table is never sortable. Otherwise sortability rests on the held table being random
    // access.
    if (itable.size()<=0) return false;
    if (itable instanceof BIRandomAccessTable) return true;
    return false;
  }

  public void sortByColumn(int col, boolean ascending)
  {
    if (itable instanceof BIRandomAccessTable)
    {
      // The sorted table replaces the held one, so later getValueAt, getSubject and export calls
      // see rows in sorted order.
      itable = itable.sort(itable.getColumns().get(col), ascending);
    }
    else
      throw new UnsupportedOperationException();
  }

//////////////////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////////////////
  
  private static Lexicon lex = Lexicon.make("workbench");

  private BIRandomAccessTable<? extends BIObject> itable;
  private Context cx;
  private String[] colNames;
  /**
   * Parallel to colNames: formats[i] renders column i.
   */
  private IFormat[] formats;

}
