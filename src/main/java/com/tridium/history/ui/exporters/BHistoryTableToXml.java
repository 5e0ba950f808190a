/*
 * Writes a history table view out as XML. The view's current value is resolved to a history,
 * either directly or through a history extension's configured id. Config slots and a column schema
 * are written first, then one record per row of the view's table model. The table model supplies
 * every column name and cell, while the resolved history only adds config values and column types;
 * with no history, those are left out.
 */
package com.tridium.history.ui.exporters;

import com.tridium.history.ui.BHistoryTable;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.baja.file.BExporter;
import javax.baja.file.ExportOp;
import javax.baja.file.types.text.BXmlFile;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BIHistory;
import javax.baja.history.ext.BHistoryExt;
import javax.baja.naming.BOrd;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BObject;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.table.TableModel;
import javax.baja.workbench.view.BIWbViewExporter;

/**
 * BHistoryTableToXml can export the table view data to XML format.
 *
 */
public class BHistoryTableToXml
  extends BExporter
  implements BIWbViewExporter
{


  public BHistoryTableToXml() { }

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BHistoryTableToXml.class);

  @Override
  public TypeInfo getFileType()
  {
    return BXmlFile.TYPE.getTypeInfo();
  }
  @Override
  public String getFileExtension()
  {
    return "xml";
  }

  public void export(ExportOp op)
    throws Exception
  {
    // The cast assumes the export target is a history table view; any other target throws here.
    BHistoryTable historyTable = (BHistoryTable)op.get();

    BObject            value   = historyTable.getCurrentValue();
    BIHistory          history = null;
    BHistoryExt        ext     = null;

    TableModel tm       = historyTable.getTableModel();
    int        colCount = tm.getColumnCount();
    int        rowCount = tm.getRowCount();

    if( value instanceof BIHistory )
    {
      history = (BIHistory)value;
    }
    else if( value instanceof BHistoryExt )
    {
      // resolve the history written by the extension
      ext = (BHistoryExt)value;
      // The extension is leased before its history config is read.
      ext.lease( 1 );
      BHistoryConfig cfg = ext.getHistoryConfig();
      BHistoryId     id  = cfg.getId();
      BOrd           ordy = ext.getAbsoluteOrd();
      // Appends a history query holding the configured id to the extension's absolute ord, so a
      // history with id /s/t is looked up as "history: /s/t"; the cast below fails if the result
      // is not a history.
      BOrd           ord  = BOrd.make(ordy, "history: " + id);
      BObject        obj  = ord.resolve().get();
      history = (BIHistory)obj;
    }
    else
    {
      // Neither a history nor an extension: the config section stays empty and schema columns
      // carry no type.
      history = null;
    }

    PrintWriter out = new PrintWriter(new OutputStreamWriter(op.getOutputStream(), "UTF-8"));

    // <history>
    out.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
    out.write("<history>\n");

    out.write("<config>\n");

    if( history != null )
    {
      BHistoryConfig config = history.getConfig();
      SlotCursor<Slot> cursor = config.getSlots();
      while (cursor.next())
      {
        // Each config slot becomes an element named after the slot, read as a property.
        Slot slot = cursor.slot();
        // handle the <column> later
        out.write("<" + slot.getName() + " value=\"" + escape(config.get(slot.asProperty())) + "\"/>\n");
      }
    }

    out.write("<schema>\n");
    for (int c = 0; c < colCount; c++)
    {
      if( history != null )
      {
        BHistoryConfig config = history.getConfig();
        // The type is taken from the config schema at the same index c, so this relies on view
        // columns lining up with schema columns.
        out.write("<column name=\"" + escape(tm.getColumnName(c)) + "\" type=\"" + config.getSchema().getColumnType(c) + "\"/>\n");
      }
      else
      {
        out.write("<column name=\"" + escape(tm.getColumnName(c)) + "\"/>\n");
      }
    }
    out.write("</schema>\n");

    out.write("</config>\n");

    // <data>
    out.write("<data>\n");
    for (int r = 0; r < rowCount; r++)
    {
      out.write("<record>\n");
      for (int c = 0; c < colCount; c++)
      {
        // A null cell is passed to escape as is, which writes it as the text "null".
        out.write("<value name=\"" + escape(tm.getColumnName(c)) + "\" value=\"" + escape(tm.getValueAt(r, c)) + "\"/>\n");
      }
      out.write("</record>\n");
    }
    out.write("</data>\n");
    // </data>

    out.write("</history>\n");
    // </history>
    out.flush();
    // Closing the writer also closes the export output stream.
    out.close();
  }

  // Escapes text for use inside a double-quoted XML attribute.
  private static String escape(Object value)
  {
    String s = String.valueOf(value);
    // Ampersands are replaced first so the entities added afterwards are not escaped again, e.g.
    // a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
