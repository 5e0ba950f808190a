package com.tridium.history.ui.exporters;

import com.tridium.data.BDataTable;
import com.tridium.file.exporters.BITableToCsv;
import com.tridium.history.BHistory;
import com.tridium.history.pdf.BHistoryTableToPdf;
import com.tridium.history.ui.BHistoryTable;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.collection.BITable;
import javax.baja.file.ExportOp;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.table.DynamicTableModel;
import javax.baja.ui.table.TableModel;
import javax.baja.workbench.view.BIWbViewExporter;

/**
 * BHistoryTableToCsv can export the BHistoryTable's table model data to CSV.
 *
 */
@NiagaraType(
    agent = @AgentOn(types = { "history:HistoryTable" })
)
@NiagaraProperty(
  name = "facets",
  type = "baja:Facets",
  defaultValue = "BFacets.DEFAULT",
  flags = 4,
  override = true
)
public class BHistoryTableToCsv
  extends BITableToCsv
  implements BIWbViewExporter
{
  public static final Property facets = newProperty(4, BFacets.DEFAULT, null);

  public BHistoryTableToCsv() { }

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BHistoryTableToCsv.class);

  @SuppressWarnings({"ConstantConditions", "PointlessBooleanExpression"})
  public void export(ExportOp op)
    throws Exception
  {
    BHistoryTable history = (BHistoryTable)op.get();

    // The writer wraps the op's stream and is only flushed, never closed, so the inherited table
    // export can keep writing to the same stream after the headers.
    PrintWriter out = new PrintWriter(new OutputStreamWriter(op.getOutputStream(), "UTF-8"));

    // The byte order mark is written and flushed before anything else so it lands first in the
    // file.
    if (getIncludeBOM())
    {
      out.print("\ufeff");
      out.flush();
    }

    // The header block is a history name line, a range line and a blank line, each ended with the
    // configured line ending.
    if (getIncludeHeaders())
    {
      out.print("history:" + history.getHistory().getNavDisplayName(BHistory.FULL_DISPLAY_NAME_CX));
      out.print(getLineEnding());

      out.print(BHistoryTableToPdf.getRangeStr(history.getRange(), op));
      out.print(getLineEnding());
      out.print(getLineEnding());
      out.flush();
    }

    TableModel model = history.getTableModel();

    // Only a DynamicTableModel can hand back its own table, which keeps the original value
    // encoding; any other model falls back to plain strings.
    if (getEncodeToString() && (model instanceof DynamicTableModel))
    {
      //Try to retain the original encoding.
      export(((DynamicTableModel)model).export(), op);
    }
    else
    {
      // The warning is logged only when string encoding was asked for but could not be honoured.
      if (getEncodeToString() && LOGGER.isLoggable(Level.WARNING))
        LOGGER.warning("BHistoryTableToCsv cannot encodeToString for TableModel: " + history.getTableModel().getClass());

      //Otherwise export a data table of string columns built from the table model
      export((BITable)makeTable(history.getTableModel()), op);
    }
  }


  // Builds an in-memory table with one string column per model column, named after the model's
  // column name for both name and display. Every cell is stored as its text (a null cell as
  // "null"), so the original value types are lost.
  static BDataTable makeTable(TableModel tm)
  {
    int colCount = tm.getColumnCount();
    int rowCount = tm.getRowCount();

    BDataTable t = new BDataTable();

    for(int c = 0; c < colCount; ++c)
    {
      String name = tm.getColumnName(c);
      t.addColumn(name, name, BString.TYPE, 0, BFacets.NULL);
    }

    t.startRows();

    for(int r = 0; r < rowCount; ++r)
    {
      t.startRow();

      for(int c = 0; c < colCount; ++c)
      {
        String v = String.valueOf(tm.getValueAt(r,c));

        t.set(BString.make(v), BFacets.NULL);
      }

      t.endRow();
    }

    t.endRows();

    return t;
  }


  private static final Logger LOGGER = Logger.getLogger("history");
}
