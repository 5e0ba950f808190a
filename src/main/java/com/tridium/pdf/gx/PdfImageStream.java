/*
 * Builds a PDF image XObject from packed ARGB pixels. writePixels streams the RGB bytes through
 * the inherited stream and keeps alpha in a separate mask array. toPdf then writes the object
 * header, attributes, an optional /SMask reference and the stream data, in that order. writePixels
 * must run before toPdf, since it sets the size and transparency flag that toPdf relies on.
 */
package com.tridium.pdf.gx;

import java.io.IOException;

/**
 * Stream containing image data in PDF.
 * 
 *
 */
public class PdfImageStream
  extends PdfStream
{
  public PdfImageStream(PdfDocument parent, int objectId, int generationNum)
  {
    super(parent, objectId, generationNum);
  }

  public void setImageSize(int w, int h)
  {
    imageWidth = w;
    imageHeight = h;
  }

  public void setColorSpace(String name)
  {
    colorSpace = name;
  }

  public void setBitsPerComponent(int bits)
  {
    bitsPerComponent = bits;
  }

  public void writePixels(int[] pixels, int w, int h)
    throws IOException
  {
    mask = new byte[pixels.length];

    int pixel;
    byte alpha;
    for(int i=0; i<pixels.length; i++)
    {
      pixel = pixels[i];

      // Pixels are packed ARGB; e.g. 0x80FF0000 gives alpha 0x80, red 0xFF, and green and blue 0.
      alpha = (byte)((pixel >> 24) & 0xFF);
      byte red   = (byte)((pixel >> 16) & 0xFF);
      byte green = (byte)((pixel >> 8) & 0xFF);
      byte blue  = (byte)(pixel & 0xFF);

      // write the new image data (excluding the alpha)
      // NOTE: PdfStream keeps track of the deflate compression
      this.print(new byte[] { red, green, blue });

      // remember the alpha value to write the separate transparency mask
      mask[i] = alpha;
      // A single pixel that is not fully opaque is enough to emit a DeviceGray soft mask for the
      // whole image.
      if (alpha != ALPHA_OPAQUE) hasTransparency = true;
    }

    println("");
    setImageSize(w, h);
  }

  private PdfImageStream createSoftMaskStream()
  {
    PdfImageStream mask = getParent().createImageStream();
    mask.setBitsPerComponent(8);
    mask.setColorSpace("DeviceGray");
    mask.setImageSize(imageWidth, imageHeight);
    return mask;
  }

  public void toPdf()
    throws IOException
  {
    startObject();
    writeImageAttributes();
    if (hasTransparency) writeSoftMask();
    writeStreamData();
    endObject();
  }

  private void startObject()
  {
    PdfDocument doc = getParent();
    doc.markOffset(getObjectId());
    doc.writeln(getObjectId() + " " + getGenerationNum() + " obj");
  }

  private void writeImageAttributes()
  {
    PdfDocument doc = getParent();
    doc.write("<< /Type /XObject /Subtype /Image");
    doc.write(" /Width " + imageWidth + " /Height " + imageHeight);
    doc.write(" /ColorSpace /" + colorSpace + " /BitsPerComponent " + bitsPerComponent);
  }

  private void writeSoftMask() throws IOException
  {
    PdfDocument doc = getParent();
    PdfImageStream softMask = createSoftMaskStream();
    softMask.print(mask);
    // maskNum is static, so SMask names keep increasing across all image streams.
    doc.getCurrentPage().addXObject("SMask" + maskNum++, softMask);
    doc.write(" /SMask " + softMask.getObjectId() + " 0 R");
  }

  private void writeStreamData() throws IOException
  {
    PdfDocument doc = getParent();
    byte[] data = consumeStreamData();
    doc.write(" /Length " + data.length);
    // Debug mode leaves the data uncompressed and omits the FlateDecode filter.
    doc.writeln(debug ? " >>" : " /Filter /FlateDecode >>");
    doc.writeln("stream");
    doc.write(data);
    doc.writeln("\nendstream");
  }

  private void endObject()
  {
    PdfDocument doc = getParent();
    doc.writeln("endobj");
  }

  private byte[] consumeStreamData() throws IOException
  {
    if (!debug)
    {
      deflater.flush();
      deflater.close();
    }
    return byteArray.toByteArray();
  }

  private static int maskNum = 0;

  /**
   * Alpha 0xFF means fully opaque; any other value marks the image as transparent.
   */
  private static final byte ALPHA_OPAQUE = (byte)0xFF;

  private byte[] mask;
  protected int imageWidth, imageHeight;
  private int bitsPerComponent = 8;
  private String colorSpace = "DeviceRGB";
  private boolean hasTransparency;
}
