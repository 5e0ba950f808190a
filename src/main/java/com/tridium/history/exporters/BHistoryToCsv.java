package com.tridium.history.exporters;

import com.tridium.file.exporters.BITableToCsv;
import com.tridium.history.BHistory;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.baja.file.ExportOp;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Exports a history as CSV, optionally preceded by a header naming the history.
 */
public class BHistoryToCsv extends BITableToCsv
{
////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  /**
   * The type is loaded from this class, so getType() reports the registered exporter type and not
   * the parent table exporter's type.
   */
  public static final Type TYPE = Sys.loadType(BHistoryToCsv.class);

////////////////////////////////////////////////////////////////
// Export
////////////////////////////////////////////////////////////////

  @Override
  public void export(ExportOp op) throws Exception
  {
    // inherit table facets, which are used by the set and get functions below
    op.mergeFacets(getFacets());
    BHistory history = (BHistory)op.get();

    // create output stream
    PrintWriter out = new PrintWriter(new OutputStreamWriter(op.getOutputStream(), StandardCharsets.UTF_8));

    // byte order mark of UTF_8
    if (getIncludeBOM())
    {
      // U+FEFF is written as UTF-8, which makes three bytes at the start of the stream.
      out.print("\ufeff");
      // The header is flushed before the table is written, because the table is written to the
      // same output stream by a different writer.
      out.flush();
    }

    // headers
    if (getIncludeHeaders())
    {
      // The header names the history by its full display name and not its short name.
      out.print("history:" + history.getNavDisplayName(BHistory.FULL_DISPLAY_NAME_CX));
      out.print(getLineEnding()); // end of header line, followed by a blank line
      out.print(getLineEnding());
      out.flush();
    }

    // table data
    export(history, op);
  }


}
