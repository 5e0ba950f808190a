/*
 * Serializes a history to a UTF-8 XML document with a history root. The root holds a config
 * element that contains one element per config slot and a nested columns list. A data element
 * follows, with one record per history row and one element per column holding the cell's string
 * value. Attribute values pass through escape, while element and column names are written as they
 * stand. The writer is flushed and closed at the end.
 */
package com.tridium.history.exporters;

import com.tridium.history.BHistory;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.file.BExporter;
import javax.baja.file.ExportOp;
import javax.baja.file.types.text.BXmlFile;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryRecord;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Exports a history's config, columns and records as XML.
 */
public class BHistoryToXml extends BExporter
{

////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryToXml.class);

////////////////////////////////////////////////////////////////
// Exporter Interface
////////////////////////////////////////////////////////////////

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

////////////////////////////////////////////////////////////////
// Export
////////////////////////////////////////////////////////////////

  @Override
  public void export(ExportOp op) throws Exception
  {
    BHistory history = (BHistory) op.get();
    PrintWriter out = new PrintWriter(new OutputStreamWriter(op.getOutputStream(), "UTF-8"));
    out.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
    out.write("<history>\n");

    // export config
    out.write("<config>\n");
    if(history != null)
    {
      BHistoryConfig config = history.getConfig();
      // Each config slot becomes an element named after the slot, with String.valueOf of its
      // property value in a value attribute; for example, a slot named capacity gives <capacity
      // value="..."/>.
      SlotCursor<Slot> c = config.getSlots();
      while(c.next())
      {
        Slot slot = c.slot();
        out.write('<' + slot.getName()+ " value=\"" + escape(String.valueOf(config.get(slot.asProperty()))) + "\"/>\n");
      }
    }

    // export columns
    out.write("<columns>\n");
    ColumnList columnList = history.getColumns();
    // The same index cl is used for the column list and for the schema's getColumnType, so the
    // output relies on both listing columns in the same order.
    for(int cl = 0; cl < columnList.size(); cl++)
    {
      if(history != null)
      {
        BHistoryConfig config = history.getConfig();
        // The name is written raw, the display name is resolved with the operation as context and
        // escaped, and the type comes from the config's schema.
        out.write("<column name=\"" + columnList.get(cl).getName() + "\" dispalyName=\""
          + escape(String.valueOf(columnList.get(cl).getDisplayName(op))) + "\" type=\"" + config.getSchema().getColumnType(cl) + "\"/>\n");
      }
      else
      {
        out.write("<column name=\"" + columnList.get(cl).getName() + "\" dispalyName=\""
          + escape(String.valueOf(columnList.get(cl).getDisplayName(op))) + "\"/>\n");
      }
    }
    out.write("</columns>\n");
    out.write("</config>\n");

    // export data records
    out.write("<data>\n");
    // Try-with-resources closes the cursor even if a write throws partway through the records.
    try(TableCursor<BHistoryRecord> c = history.cursor())
    {
      while (c.next())
      {
        out.write("<record>\n");
        for (int cl = 0; cl < columnList.size(); cl++)
        {
          // Each cell is turned into a string with toString and escaped; for example, a value a<b
          // is written as a&lt;b.
          out.write('<' + columnList.get(cl).getName() + " value=\"" + escape(((Object) c.cell(columnList.get(cl))).toString()) + "\"/>\n");
        }
        out.write("</record>\n");
      }
    }
    out.write("</data>\n");
    out.write("</history>\n");
    out.flush();
    // Closing the PrintWriter also closes the wrapped OutputStreamWriter and, through it, the
    // operation's output stream.
    out.close();
  }

  /**
   * Escapes the characters that are not allowed verbatim in an XML attribute value.
   */
  private static String escape(String s)
  {
    // The initial capacity fits input with nothing to escape; each escaped character adds 3 to 5
    // characters, for example "a&b" becomes "a&amp;b".
    StringBuilder sb = new StringBuilder(s.length());
    // Each character is visited exactly once, so an entity already in the input is escaped again;
    // for example, "&lt;" becomes "&amp;lt;".
    for (int i = 0; i < s.length(); i++)
    {
      char ch = s.charAt(i);
      switch (ch)
      {
        // The ampersand must be replaced, otherwise a reader would take the text after it as the
        // start of an entity reference.
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&apos;"); break;
        // Every other character, control characters included, is copied unchanged.
        default: sb.append(ch);
      }
    }
    return sb.toString();
  }


}
