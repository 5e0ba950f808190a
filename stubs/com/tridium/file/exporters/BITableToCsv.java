// Stand-in for the framework's table exporters (com.tridium.file.exporters.BITableToCsv): writes a
// table as comma separated values: a header line of column names, then one line a row.
package com.tridium.file.exporters;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.file.BExporter;
import javax.baja.file.ExportOp;
import javax.baja.file.types.text.BCsvFile;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIObject;
import javax.baja.sys.BObject;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BITableToCsv extends BExporter
{
  public static final Property includeHeaders = newProperty(0, true, null);
  public boolean getIncludeHeaders() { return getBoolean(includeHeaders); }
  public static final Property includeBOM = newProperty(0, false, null);
  public boolean getIncludeBOM() { return getBoolean(includeBOM); }
  /** Whether each value is written in its encoded string form rather than its display text. */
  public static final Property encodeToString = newProperty(0, false, null);
  public boolean getEncodeToString() { return getBoolean(encodeToString); }
  public void setEncodeToString(boolean v) { setBoolean(encodeToString, v, null); }
  public static final Property facets = newProperty(0, BFacets.NULL, null);
  public BFacets getFacets() { return (BFacets)get(facets); }

  public void setIncludeHeaders(boolean v) { setBoolean(includeHeaders, v, null); }
  public void setIncludeBOM(boolean v) { setBoolean(includeBOM, v, null); }
  public static final Property delimiter = newProperty(0, javax.baja.sys.BString.make(","), null);
  public String getDelimiter() { return getString(delimiter); }
  public void setDelimiter(String v) { setString(delimiter, v, null); }
  public static final Property useCRLF = newProperty(0, true, null);
  public boolean getUseCRLF() { return getBoolean(useCRLF); }
  public void setUseCRLF(boolean v) { setBoolean(useCRLF, v, null); }

  /** Old quoting (only cells holding the delimiter or a quote), by the system property csv.legacyEncoding. */
  public static final boolean LEGACY_CSV_ENCODING = Boolean.getBoolean("csv.legacyEncoding");

  /** True when the delimiter holds a character that starts a spreadsheet formula. */
  public static boolean delimiterContainsFunctionCharacter(String d)
  {
    return d.indexOf('+') >= 0 || d.indexOf('-') >= 0 || d.indexOf('=') >= 0 || d.indexOf('@') >= 0;
  }

  /** A cell starting like a spreadsheet formula gets a leading single quote. */
  public static String escapeFormulas(String s)
  {
    return !s.isEmpty() && "=+-@".indexOf(s.charAt(0)) >= 0 ? "'" + s : s;
  }

  /** Write the cell, quoted when it holds the delimiter, a quote or a line break. */
  public void printValue(String s, PrintWriter out)
  {
    if (s.contains(getDelimiter()) || s.indexOf('"') >= 0 || s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0)
      out.print('"' + s.replace("\"", "\"\"") + '"');
    else
      out.print(s);
  }

  public String getLineEnding() { return getUseCRLF() ? "\r\n" : "\n"; }

  public TypeInfo getFileType() { return BCsvFile.TYPE.getTypeInfo(); }
  public String getFileExtension() { return "csv"; }

  @SuppressWarnings("unchecked")
  public void export(ExportOp op) throws Exception { export((BITable<BIObject>)op.get(), op); }

  /** Write the table's rows (with a header line when includeHeaders). */
  public void export(BITable<? extends BIObject> table, ExportOp op) throws Exception
  {
    PrintWriter out = new PrintWriter(new OutputStreamWriter(op.getOutputStream(), StandardCharsets.UTF_8));
    ColumnList cols = table.getColumns();
    if (getIncludeHeaders())
    {
      for (int i = 0; i < cols.size(); i++) out.print((i > 0 ? "," : "") + csv(cols.get(i).getDisplayName(op)));
      out.print(getLineEnding());
    }
    try (TableCursor<? extends BIObject> c = table.cursor())
    {
      while (c.next())
      {
        for (int i = 0; i < cols.size(); i++) out.print((i > 0 ? "," : "") + csv(text(c.cell(cols.get(i)), op)));
        out.print(getLineEnding());
      }
    }
    out.flush();
  }

  static String text(BIObject v, javax.baja.sys.Context cx) { return v instanceof BObject ? ((BObject)v).toString(cx) : String.valueOf(v); }

  static String csv(String s)
  {
    if (s.indexOf(',') < 0 && s.indexOf('"') < 0 && s.indexOf('\n') < 0) return s;
    return '"' + s.replace("\"", "\"\"") + '"';
  }

  public static final Type TYPE = Sys.loadType(BITableToCsv.class);
  public Type getType() { return TYPE; }
}
