/*
 * Writes a plain-text export of a history. It first writes a UTF-8 header line naming the history
 * and a blank line. It then hands the same operation to the inherited text table export, which
 * produces the rows on the same output stream.
 */
package com.tridium.history.exporters;

import com.tridium.file.exporters.BITableToText;
import com.tridium.history.BHistory;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.baja.file.ExportOp;
import javax.baja.file.types.text.BTextFile;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Exports a history as plain text, preceded by a header naming the history.
 */
public class BHistoryToText extends BITableToText
{
////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryToText.class);

////////////////////////////////////////////////////////////////
// Exporter
////////////////////////////////////////////////////////////////

  @Override
  public TypeInfo getFileType()
  {
    // The output is registered under the generic text file type with a "txt" extension.
    return BTextFile.TYPE.getTypeInfo();
  }

  @Override
  public String getFileExtension() { return "txt"; }

////////////////////////////////////////////////////////////////
// Export
////////////////////////////////////////////////////////////////

  @Override
  public void export(ExportOp op) throws Exception
  {
    BHistory history = (BHistory)op.get();

    // headers
    PrintWriter out = new PrintWriter(new OutputStreamWriter(op.getOutputStream(), "UTF-8"));
    // println ends lines with the platform line separator, not the exporter's configured line
    // ending.
    out.println("history:" + history.getNavDisplayName(BHistory.FULL_DISPLAY_NAME_CX));
    out.println("");
    // The writer buffers, so the flush must come before the table export: it keeps the header
    // ahead of whatever the table export writes to the same stream. The writer is left open so the
    // stream stays usable for that export.
    out.flush();

    // table data
    export(history, op);
  }



}
