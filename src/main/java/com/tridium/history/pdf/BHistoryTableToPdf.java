/*
 * Exports a `BHistoryTable` widget to PDF. The table is the op's own target, and rendering is
 * inherited from `BAbstractHistoryTableToPdf`.
 */
package com.tridium.history.pdf;

import com.tridium.history.ui.BHistoryTable;

import javax.baja.pdf.PdfOp;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.view.BIWbViewExporter;

/**
 * BHistoryTableToPdf is a PDF exporter for history table.
 */
public class BHistoryTableToPdf
  extends BAbstractHistoryTableToPdf
  implements BIWbViewExporter
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryTableToPdf.class);

  /**
  * {@inheritDoc}
  */
  @Override
  protected BHistoryTable getHistoryTable(PdfOp op)
  {
    // The op target must itself be a history table, otherwise the cast throws.
    return (BHistoryTable)op.get();
  }

}
