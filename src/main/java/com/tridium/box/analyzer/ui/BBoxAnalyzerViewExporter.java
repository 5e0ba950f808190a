package com.tridium.box.analyzer.ui;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.baja.file.BExporter;
import javax.baja.file.ExportOp;
import javax.baja.file.types.text.BTextFile;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.view.BIWbViewExporter;

/**
 * BBoxAnalyzerViewExporter handles the exporting of the BBoxAnalyzerView table data to 
 * a text file export.
 *
 */
public final class BBoxAnalyzerViewExporter extends BExporter implements BIWbViewExporter
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType( BBoxAnalyzerViewExporter.class );

  /**
   * @return file format handled by this exporter.
   */
  public TypeInfo getFileType() { return BTextFile.TYPE.getTypeInfo(); }
  
  public String getFileExtension() { return "txt"; }

  ///////////////////////////////////////////////////////////////////
  // Public Methods
  ///////////////////////////////////////////////////////////////////  

  /**
   * Make use of the BBoxAnalyzerView to generate the file export data to send to the ExportOp
   */
  public void export( ExportOp exportOp ) throws Exception
  {
    // Writes UTF-8 text. The writer is flushed but not closed, so closing the stream is left to
    // the export operation.
    PrintWriter out = new PrintWriter( new OutputStreamWriter( exportOp.getOutputStream(), "UTF-8" ) );
    ( (BBoxAnalyzerView)exportOp.get() ).writeExport( out );
    out.flush();
  }
}
