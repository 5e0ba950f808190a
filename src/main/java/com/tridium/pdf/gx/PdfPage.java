/*
 * Builds one PDF page object. It owns a content stream for drawing operators and collects named
 * font and image references. Callers fill the content stream and register resources first, then
 * call toPdf once. toPdf writes the page dictionary, then the content stream, then every stream
 * added through addXObject(String, PdfStream).
 */
package com.tridium.pdf.gx;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * PdfPage
 */
public class PdfPage
    extends PdfObject
{
///////////////////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////////////////
  
  /**
   * Constructor.
   */
  public PdfPage(PdfDocument parent, int objectId, int generationNum) 
  {
    super(parent, objectId, generationNum);
  }

///////////////////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////////////////
  
  /**
   * Get the content stream.
   */
  public PdfStream getContentStream() { return content; }
  
  /**
   * Add a sidecar object to use as an XObject (image)
   */
  public void addXObject(String resourceName, PdfStream s)
  { 
    // Maps the resource name to the stream's object id for the page dictionary, and keeps the
    // stream itself so toPdf writes it out after the page.
    xObjectsRef.put(
        resourceName,
        new Integer(s.getObjectId()));
    xObjects.add(s);
  }
  
  /**
   * Records only the name-to-id reference; no stream is kept, so toPdf writes no object for this
   * id.
   */
  public void addXObject(String resourceName, int objectId)
  {
    xObjectsRef.put(resourceName, new Integer(objectId));
  }
  
  public void addFont(String resourceName, int objectId)
  {
    fontRef.put(resourceName, new Integer(objectId));
  }
  
///////////////////////////////////////////////////////////////////////////
// Formatting
///////////////////////////////////////////////////////////////////////////

  public void toPdf()
    throws IOException
  {
    PdfDocument doc = this.getParent();
    
    // mark the file offset
    doc.markOffset(this.getObjectId());

    // write the object header
    doc.writeln(this.getObjectId() + " " + this.getGenerationNum() + " obj");

    // write the page dictionary
    doc.write("<< /Type /Page");
    
    // Every reference this page writes (parent, contents, fonts, images) uses generation 0.
    doc.write(" /Parent " + doc.getPageTreeId() + " 0 R");
    
    doc.write(" /MediaBox [0 0 " + doc.getPageSize().width +
                " " + doc.getPageSize().height + "]");
    
    // write the content reference
    doc.write(" /Contents " + content.getObjectId() + " 0 R");
    
    // write the resource list
    doc.write(" /Resources ");
    doc.write("<< /ProcSet [/PDF /Text /ImageC]");
    
    if( !fontRef.isEmpty() )
    {
      doc.write(" /Font <<");
      // Hashtable enumeration order is unspecified, so entries may appear in any order; fontRef
      // {F1=7} produces " /Font << /F1 7 0 R >>".
      Enumeration<String> e = fontRef.keys();
      while( e.hasMoreElements() )
      {
        String name = e.nextElement();
        doc.write(" /" + name + " ");
        doc.write(fontRef.get(name) + " 0 R");
      }
      doc.write(" >>");
    }

    if( !xObjectsRef.isEmpty() )
    {
      doc.write(" /XObject <<");
      Enumeration<String> e = xObjectsRef.keys();
      while( e.hasMoreElements() )
      {
        String name = e.nextElement();
        doc.write(" /" + name + " ");
        doc.write(xObjectsRef.get(name) + " 0 R");
      }
      doc.write(" >>");
    }

    // write the end markers
    doc.writeln(" >> >>");
    // The page object is closed before the streams are written, because streams are separate
    // top-level objects linked only by their "0 R" references.
    doc.writeln("endobj");

    // write the content stream
    content.toPdf();

    // write any XObjects ( images )
    Enumeration<PdfStream> e = xObjects.elements();
    while( e.hasMoreElements() )
      e.nextElement().toPdf();
  }
  
  /**
   * Field initializers run after the superclass constructor, so getParent() already returns the
   * document here; each page gets its own new stream from it.
   */
  private PdfStream content = getParent().createStream();
  
  private Vector<PdfStream> xObjects = new Vector<PdfStream>();
  private Hashtable<String, Integer> xObjectsRef = new Hashtable<String, Integer>();
  private Hashtable<String, Integer> fontRef = new Hashtable<String, Integer>();
}
