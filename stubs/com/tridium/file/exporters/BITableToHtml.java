// Stand-in for the framework's table exporters (com.tridium.file.exporters.BITableToHtml): writes a
// table as an HTML page: the title, then a table with a header row of column names and a row a record.
package com.tridium.file.exporters;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.baja.collection.BITable;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.file.BExporter;
import javax.baja.file.ExportOp;
import javax.baja.file.types.text.BTextFile;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BIObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BITableToHtml extends BExporter
{
  public TypeInfo getFileType() { return BTextFile.TYPE.getTypeInfo(); }
  public String getFileExtension() { return "html"; }

  /** The page title. */
  public String getTitle(ExportOp op) { return String.valueOf(op.get()); }

  @SuppressWarnings("unchecked")
  public void export(ExportOp op) throws Exception { export((BITable<BIObject>)op.get(), op); }

  public void export(BITable<? extends BIObject> table, ExportOp op) throws Exception
  {
    PrintWriter out = new PrintWriter(new OutputStreamWriter(op.getOutputStream(), StandardCharsets.UTF_8));
    String title = escape(getTitle(op));
    out.println("<html><head><title>" + title + "</title></head><body>");
    out.println("<h1>" + title + "</h1>");
    out.println("<table border=\"1\">");
    ColumnList cols = table.getColumns();
    out.print("<tr>");
    for (int i = 0; i < cols.size(); i++) out.print("<th>" + escape(cols.get(i).getDisplayName(op)) + "</th>");
    out.println("</tr>");
    try (TableCursor<? extends BIObject> c = table.cursor())
    {
      while (c.next())
      {
        out.print("<tr>");
        for (int i = 0; i < cols.size(); i++) out.print("<td>" + escape(BITableToCsv.text(c.cell(cols.get(i)), op)) + "</td>");
        out.println("</tr>");
      }
    }
    out.println("</table></body></html>");
    out.flush();
  }

  /** XML text with the markup characters escaped. */
  static String escape(String s)
  {
    StringBuilder b = new StringBuilder(s.length());
    for (char c : s.toCharArray())
    {
      switch (c)
      {
        case '<': b.append("&lt;"); break;
        case '>': b.append("&gt;"); break;
        case '&': b.append("&amp;"); break;
        case '"': b.append("&quot;"); break;
        case '\'': b.append("&#39;"); break;
        default: b.append(c);
      }
    }
    return b.toString();
  }

  public static final Type TYPE = Sys.loadType(BITableToHtml.class);
  public Type getType() { return TYPE; }
}
