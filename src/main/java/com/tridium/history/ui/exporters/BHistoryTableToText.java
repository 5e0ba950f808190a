/*
 * Exports the history table view as a .txt file by writing the history's full display name, its
 * time range and a blank line. It then passes the string-column table built by the CSV exporter's
 * makeTable to the inherited text export. Unlike the CSV exporter, the header is always written,
 * and there is no byte-order mark or encoded-string path.
 */
package com.tridium.history.ui.exporters;

import com.tridium.file.exporters.BITableToText;
import com.tridium.history.BHistory;
import com.tridium.history.pdf.BHistoryTableToPdf;
import com.tridium.history.ui.BHistoryTable;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.baja.collection.BITable;
import javax.baja.file.ExportOp;
import javax.baja.file.types.text.BTextFile;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.view.BIWbViewExporter;

public class BHistoryTableToText
  extends BITableToText
  implements BIWbViewExporter
{


  public BHistoryTableToText() { }

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BHistoryTableToText.class);

  @Override
  public TypeInfo getFileType()
  {
    // Registers the output as a text file, to pair with the "txt" extension below.
    return BTextFile.TYPE.getTypeInfo();
  }
  @Override
  public String getFileExtension()
  {
    return "txt";
  }

  public void export(ExportOp op)
    throws Exception
  {
    BHistoryTable history = (BHistoryTable)op.get();

    PrintWriter out = new PrintWriter(new OutputStreamWriter(op.getOutputStream(), "UTF-8"));

    // println ends lines with the platform line separator, not a configurable line ending.
    out.println("history:" + history.getHistory().getNavDisplayName(BHistory.FULL_DISPLAY_NAME_CX));
    out.println(BHistoryTableToPdf.getRangeStr(history.getRange(), op));
    out.println("");
    // The header is flushed so it precedes the table output written through the same op.
    out.flush();

    //Export a data table of string columns built from the table model
    export((BITable)BHistoryTableToCsv.makeTable(history.getTableModel()), op);
  }



}
