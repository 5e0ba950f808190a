/*
 * Base for exporters that produce PDF files at a configurable page size. The generic export entry
 * point packs the pageSize property into a PdfOp and passes it to the subclass's export(PdfOp).
 * Output files are typed as BPdfFile and given the extension pdf.
 */
package javax.baja.pdf;

import javax.baja.file.BExporter;
import javax.baja.file.ExportOp;
import javax.baja.file.types.application.BPdfFile;
import javax.baja.gx.BSize;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This class allows an station to spool out PDF content.  
 */
public abstract class BPdfExporter
    extends BExporter
{
///////////////////////////////////////////////////////////////////////////
// Property pageSize
///////////////////////////////////////////////////////////////////////////
  
  /**
   * Paper size of the pdf
   */   
  public BSize getPageSize() { return (BSize)get(pageSize); }
  public void setPageSize(BSize v) { set(pageSize, v, null); }
  
///////////////////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////////////////

  public Type getType()  { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPdfExporter.class);

  public TypeInfo getFileType() { return BPdfFile.TYPE.getTypeInfo(); }
  public String getFileExtension() { return "pdf"; }
  
///////////////////////////////////////////////////////////////////////////
// Methods
///////////////////////////////////////////////////////////////////////////
  
  public final void export(ExportOp op)
    throws Exception
  {
    // The width and height go straight into PdfOp; with the default property value they are 8.5
    // and 11.0.
    BSize size = getPageSize();
    PdfOp pdfOp = new PdfOp(op, size.width, size.height);
    export(pdfOp);
  }
  
  /**
   * Export contents of this object to a pdf file
   */
  public abstract void export(PdfOp op)
    throws Exception;

///////////////////////////////////////////////////////////////////////////
// Properties
///////////////////////////////////////////////////////////////////////////
  
  /**
   * pageSize property
   */
  public static final Property pageSize = newProperty(0, 
      BSize.make(8.5, 11.0),  //default (letter)
      BFacets.make("fieldEditor", BString.make("workbench:PageSizeFE"), "uxFieldEditor", BString.make("webEditors:PageSizeEditor")));
}
