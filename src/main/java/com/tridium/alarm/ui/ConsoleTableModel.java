package com.tridium.alarm.ui;

import com.tridium.data.BDataRow;
import com.tridium.data.BDataTable;

import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BSourceState;
import javax.baja.collection.BITable;
import javax.baja.data.BIDataValue;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrdList;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.ui.table.DynamicTableModel;
import javax.baja.ui.table.TableModel;
import javax.baja.util.BFormat;

public abstract class ConsoleTableModel
    extends TableModel
{
  /**
   * Registers with the shared columns so column changes refresh this table; call close to
   * unregister.
   */
  public ConsoleTableModel(ConsoleColumns columns)
  {
    this.columns = columns;
    columns.addModel(this);
  }

  public void init(BIAlarmServiceView alarmServiceView, Context cx)
  {
    columns.init(alarmServiceView, cx);
  }

  public abstract BAlarmRecord getRecord(int row);

  public BAlarmRecord getRecord(BOrdList source, int row)
  {
    // for better performance, extensions of this class can override
    return getRecord(row);
  }

  public abstract int getAlarmCount();

  public int getAlarmCount(BOrdList source)
  {
    // for better performance, extensions of this class can override
    return getAlarmCount();
  }

  public abstract int getSourceCount();

  public ConsoleColumns getColumns()
  {
    return columns;
  }

////////////////////////////////////////////////////////////////
// TableModel
////////////////////////////////////////////////////////////////

  public int getColumnCount()
  {
    return columns.getColumnCount();
  }

  public String getColumnName(int column)
  {
    return columns.getColumn(column).getName();
  }

  public void addDataColumn(String name, String key)
  {
    columns.addDataColumn(name, key);
  }

  public void removeDataColumn(String key)
  {
    columns.removeDataColumn(key);
  }

  public void columnsModified()
  {
    updateTable();
  }

  public Object getSubject(int row)
  {
    return getRecord(row);
  }

  /**
   * Time values are shown with seconds, in the source zone taken from alarm data or in the local
   * zone, depending on the options.
   */
  public Object getValueAt(int rowIndex, int colIndex)
  {
    ConsoleColumns.Column col = columns.getColumn(colIndex);
    BAlarmRecord rec = getRecord(rowIndex);
    Object value = col.getValue(rec);

    // show time zones with seconds to help differentiate local values
    if (value instanceof BAbsTime)
    {
      if (options.getTimeZoneDisplay() == BTimeZoneDisplay.source)
        return ((BAbsTime)value).toString(BFacets.make(rec.getAlarmData(), TIME_FACETS));
      else
        return ((BAbsTime)value).toString(BFacets.make(TIME_FACETS, "TimeZone", BTimeZone.getLocal()));
    }
    // replace literal "\n" sequences in string values with a space
    else if (value instanceof BString || value instanceof String)
    {
      // Replaces the two-character sequence backslash-n, not real newlines.
      return TextUtil.replace(value.toString(), "\\n", " ");
    }
    // resolve any expressions for non-fixed values such as notes
    else if (value instanceof BFacets)
    {
      // BFacets values such as notes are run as a BFormat against the record, and real newlines
      // become spaces.
      return BFormat.make(value.toString()).format(rec).replace('\n', ' ');
    }
    else if (value instanceof String)
    {
      return TextUtil.replace(value.toString(), "\\n", " ");
    }

    return value;
  }

  /**
   * Return appropriate icon to show for the row.
   */
  public BImage getRowIcon(int row)
  {
    BAlarmRecord alarm = getRecord(row);

    BImage img = alarmImg;

    BSourceState sourceState = alarm.getSourceState();
    BAckState ackState = alarm.getAckState();

    // pick the icon from the source and ack state
    if (sourceState == BSourceState.alert && ackState != BAckState.acked)
    {
      img = orangeAlarmImg;
    }
    else if (sourceState == BSourceState.alert && ackState == BAckState.acked)
    {
      img = whiteAlarmImg;
    }
    else if (ackState == BAckState.acked && sourceState != BSourceState.normal)
    {
      img = alarmImg;
    }
    else if (sourceState == BSourceState.normal && ackState != BAckState.acked)
    {
      img = greenAlarmImg;
    }
    else if (ackState != BAckState.acked && sourceState != BSourceState.normal)
    {
      img = redAlarmImg;
    }
    else if (ackState == BAckState.acked && sourceState == BSourceState.normal)
    {
      img = whiteAlarmImg;
    }

    // if the alarm has a note add a badge to the alarm icon
    if (alarm.getAlarmData().get("notes") != null)
    {
      return BImage.make(BIcon.make(
          BIcon.make(img.getOrdList()),
          BIcon.std("badges/note.png")));
    }
    else
    {
      return img;
    }
  }

  public void close()
  {
    columns.removeModel(this);
  }

  /**
   * Get table with current columns and rows.
   */
  public BITable <BDataRow> export()
  {
    // Reads counts from the table's visible model, which may differ from this model when columns
    // are hidden or reordered.
    int colCount = getTable().getModel().getColumnCount();
    int rowCount = getTable().getModel().getRowCount();

    BDataTable t = new BDataTable();

    // columns
    for (int c=0; c<colCount; ++c)
    {
      String displayName = getTable().getModel().getColumnName(c);
      String name = SlotPath.escape(displayName);
      Type type = BIDataValue.TYPE;
      t.addColumn(name, displayName, type, 0, BFacets.NULL);
    }

    // rows
    t.startRows();
    for (int r=0; r<rowCount; ++r)
    {
      t.startRow();

      for (int c=0; c<colCount; ++c)
      {
        int col = c;
        if (getTable().getModel() instanceof DynamicTableModel)
        {
          // map the visible column to the root model's column index
          col = ((DynamicTableModel)getTable().getModel()).toRootColumnIndex(c);
        }

        t.set(export(r,col).toDataValue(), BFacets.NULL);
      }

      t.endRow();
    }
    t.endRows();

    return (BITable)t;
  }

  public BObject export(int row, int col)
  {
    ConsoleColumns.Column column = getColumns().getColumn(col);
    // data column values are exported unescaped and without line breaks
    if (column instanceof ConsoleColumns.DataColumn)
    {
      // Data column text has line breaks removed and is unescaped, after marking stack-trace text.
      return BString.make(SlotPath.unescape(hexCorrection(getValueAt(row, col).toString())));
    }
    return super.export(row, col);
  }

  /**
   * Removes line breaks and, if the text looks like a Java stack trace,
   * replaces every $ with $24.
   * @param input  the original text string from the call to getValueAt().
   * @return the modified string
   */
  private String hexCorrection(String input)
  {
    // count the number of "at " and ".java:" items in arg:
    int atLength = input.split("at ").length;
    int javaLength = input.split(".java:").length;
    input = input.replaceAll("\n", " ").trim();

    if (atLength == javaLength)
    {
      // this is a Java Stack Trace - it has a "at " and ".java:" item for each non-empty line
      // check if last "...java:" is followed by one or more digits until end of string.
      if (input.matches(".*java:[0-9]+\\)$"))
      {
        // it is a Java Stack Trace: replace any $ with $24
        input = input.replaceAll("\\$", "\\$24");
      }
    }

    return input;
  }

  public boolean isColumnSortable(int col)
  {
    return true;
  }

  public void setInitialSort(int col, boolean ascending)
  {
    sortCol = col;
    sortAsc = ascending;
  }

  public int getLastSortColumn()
  {
    return sortCol;
  }

  public boolean getLastSortAscending()
  {
    return sortAsc;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static BImage alarmImg =
      BImage.make("module://icons/x16/alarm.png");
  private static BImage redAlarmImg =
      BImage.make("module://alarm/com/tridium/alarm/icons/alarmRed.png");
  private static BImage greenAlarmImg =
      BImage.make("module://alarm/com/tridium/alarm/icons/alarmGreen.png");
  private static BImage orangeAlarmImg =
      BImage.make("module://alarm/com/tridium/alarm/icons/alarmOrange.png");
  private static BImage whiteAlarmImg =
      BImage.make("module://alarm/com/tridium/alarm/icons/alarmWhite.png");

  /**
   * Table has handle to the options that are set on the access BAlarmConsole
   */
  public BAlarmConsoleOptions options = BAlarmConsoleOptions.getDefault();

  private ConsoleColumns columns;

  /**
   * Default sort is column 5, descending.
   */
  private int sortCol = 5;
  private boolean sortAsc = false;

  public static final BFacets TIME_FACETS = BFacets.make("showSeconds", true);
}
