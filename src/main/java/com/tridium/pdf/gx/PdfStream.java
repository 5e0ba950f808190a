/*
 * Buffers a PDF stream object's bytes in memory, optionally compressed, and then writes the
 * complete object into the parent document. Callers print all data first and call toPdf last.
 * toPdf closes the compressor and computes /Length from everything buffered so far.
 */
package com.tridium.pdf.gx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * PdfStream
 */
public class PdfStream
    extends PdfObject
{
///////////////////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////////////////
  
  /**
   * Constructor.
   */
  public PdfStream(PdfDocument parent, int objectId, int generationNum)
  {
    super(parent, objectId, generationNum);
    
    // In debug mode print writes straight to byteArray and this uncompressed deflater is left
    // unused; otherwise all data passes through the deflater into byteArray.
    if( debug )
      deflater = new DeflaterOutputStream(byteArray, new Deflater(Deflater.NO_COMPRESSION) );
    else
      deflater = new DeflaterOutputStream(byteArray);
  }
  
///////////////////////////////////////////////////////////////////////////
// Printing
///////////////////////////////////////////////////////////////////////////
  
  public void print(byte b)
    throws IOException
  {
    if( debug )
      byteArray.write(b);
    else
      deflater.write(b);
  }
  
  public void print(byte[] b)
    throws IOException
  {
    if( debug )
      byteArray.write(b);
    else
      deflater.write(b);
  }
  
  public void print(String s)
    throws IOException
  {
    // String.getBytes uses the platform default charset, so non-ASCII text depends on the
    // runtime's encoding.
    if( debug )
      byteArray.write(s.getBytes());
    else
      deflater.write(s.getBytes());
  }
  
  public void println(String s)
    throws IOException
  {
    print(s + '\n');
  }
  
///////////////////////////////////////////////////////////////////////////
// Formatting
///////////////////////////////////////////////////////////////////////////
  
  public void toPdf()
    throws IOException
  {
    // get references
    PdfDocument doc = this.getParent();
    
    if( !debug )
    {
      // flush and close the deflater
      deflater.flush();
      // Closing finishes the deflate data, so byteArray holds the whole compressed stream before
      // its length is taken.
      deflater.close();
    }
    
    // get the byte array
    byte[] theGoods = byteArray.toByteArray();

    // mark the file offset
    doc.markOffset(this.getObjectId());

    // write the object definition
    doc.writeln(this.getObjectId() + " " + this.getGenerationNum() + " obj");

    // write the stream object dictionary
    doc.write("<< /Length " + theGoods.length);
    // DeflaterOutputStream writes zlib-format data by default, which is the format FlateDecode
    // expects.
    if( !debug )
      doc.write("/Filter/FlateDecode");
    doc.write(" >>");

    // write the stream data
    doc.writeln("stream");
    doc.write(theGoods);
    // The leading newline puts endstream on its own line; it is not counted in /Length, which
    // covers only the buffered bytes.
    doc.writeln("\nendstream");

    // write the stream object end mark
    doc.writeln("endobj");
  }

///////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////
  
  protected boolean debug = false;
  
  protected ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
 
  protected DeflaterOutputStream deflater;
}
