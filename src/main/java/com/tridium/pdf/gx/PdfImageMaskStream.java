/*
 * Writes itself as a PDF image XObject marked /ImageMask true, whose stream data is the bytes
 * already gathered in byteArray. Outside debug mode the deflater is flushed and closed first, and
 * the object is tagged /FlateDecode.
 */
package com.tridium.pdf.gx;

import java.io.IOException;

/**
 * Stream containing image mask data in PDF.
 */
@Deprecated
public class PdfImageMaskStream
  extends PdfImageStream
{
  public PdfImageMaskStream(PdfDocument parent,
                        int objectId, int generationNum)
  {
    super(parent, objectId, generationNum);
  }

  public void toPdf()
    throws IOException
  {
    PdfDocument doc = getParent();
    if (!debug)
    {
      deflater.flush();
      deflater.close();
    }

    byte[] data = byteArray.toByteArray();

    doc.markOffset(getObjectId());
    doc.writeln(getObjectId() + " " + getGenerationNum() + " obj");
    doc.write("<< /Type /XObject /Subtype /Image");
    doc.write(" /Width " + imageWidth + " /Height " + imageHeight);
    doc.write(" /ImageMask true");
    doc.write(" /Length " + data.length);
    if (!debug)
      doc.writeln(" /Filter /FlateDecode >>");
    else
      doc.writeln(" >>");
    doc.writeln("stream");
    doc.write(data);
    doc.writeln("\nendstream");
    doc.writeln("endobj");
  }
}
