// Stand-in for the framework's table exporters (com.tridium.file.exporters.BITableToText): writes a
// table as text: a line of column names, then one line a row, cells separated by tabs.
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

public class BITableToText extends BExporter
{
  public TypeInfo getFileType() { return BTextFile.TYPE.getTypeInfo(); }
  public String getFileExtension() { return "txt"; }

  @SuppressWarnings("unchecked")
  public void export(ExportOp op) throws Exception { export((BITable<BIObject>)op.get(), op); }

  public void export(BITable<? extends BIObject> table, ExportOp op) throws Exception
  {
    PrintWriter out = new PrintWriter(new OutputStreamWriter(op.getOutputStream(), StandardCharsets.UTF_8));
    ColumnList cols = table.getColumns();
    for (int i = 0; i < cols.size(); i++) out.print((i > 0 ? "\t" : "") + cols.get(i).getDisplayName(op));
    out.println();
    try (TableCursor<? extends BIObject> c = table.cursor())
    {
      while (c.next())
      {
        for (int i = 0; i < cols.size(); i++) out.print((i > 0 ? "\t" : "") + BITableToCsv.text(c.cell(cols.get(i)), op));
        out.println();
      }
    }
    out.flush();
  }

  public static final Type TYPE = Sys.loadType(BITableToText.class);
  public Type getType() { return TYPE; }
}
