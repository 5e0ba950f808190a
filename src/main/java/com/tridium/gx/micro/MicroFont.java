/*
 * Plain data holder that MicroFontReader fills from a font file: screen metrics and per-code-point
 * widths for the file's own size, plus a second set of PDF metrics and widths that MicroFontPeer
 * scales.
 */
package com.tridium.gx.micro;

/**
 * The MicroFont class holds the metrics and character widths read from a
 * MicroFont file.
 *
 */
public class MicroFont
{
  public MicroFont(String name, int style, int size, String fileName)
  {
    this.name = name;
    this.style = style;
    this.size = size;
    this.fileName = fileName;
  }

  public String name;

  public int style;

  public int size;

  public String fileName;

  public int leading;
  public int height;
  public int ascent;
  public int descent;
  public byte[] characterWidths;
  public int averageDisplayableCharacterWidth;

  public String psName;
  public int pdfLeading;
  public int pdfHeight;
  public int pdfAscent;
  public int pdfDescent;
  public byte[] pdfCharacterWidths;
  public int averageDisplayablePDFCharacterWidth;

}
