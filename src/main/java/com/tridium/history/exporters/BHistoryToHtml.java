/*
 * Exports a history as an HTML table by giving the inherited table-to-HTML exporter a title and
 * file metadata, then passing it the history for the table body. getTitle and export both read the
 * operation's target as a BHistory.
 */
package com.tridium.history.exporters;

import com.tridium.file.exporters.BITableToHtml;
import com.tridium.history.BHistory;

import javax.baja.file.ExportOp;
import javax.baja.file.types.text.BTextFile;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Exports a history as an HTML table titled with the history's name.
 */
public class BHistoryToHtml extends BITableToHtml
{

////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryToHtml.class);


////////////////////////////////////////////////////////////////
// Exporter
////////////////////////////////////////////////////////////////

  @Override
  public TypeInfo getFileType()
  {
    // HTML output is registered under the generic text file type; only the "html" extension tells
    // it apart.
    return BTextFile.TYPE.getTypeInfo();
  }

  @Override
  public String getFileExtension()
  {
    return "html";
  }

////////////////////////////////////////////////////////////////
// Export
////////////////////////////////////////////////////////////////

  @Override
  public String getTitle(ExportOp op)
  {
    BHistory history = (BHistory)op.get();
    // The title takes the same "history:" plus full display name form as the header lines of the
    // CSV and text exporters.
    return "history:" + history.getNavDisplayName(BHistory.FULL_DISPLAY_NAME_CX);
  }

  @Override
  public void export(ExportOp op) throws Exception
  {

    // The operation's target must be a BHistory; any other object fails this cast before anything
    // is written.
    BHistory history = (BHistory)op.get();
    // table data
    export(history, op);
  }




}
