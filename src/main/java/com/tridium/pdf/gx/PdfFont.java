package com.tridium.pdf.gx;

import com.tridium.gx.micro.MicroFontPeer;
import com.tridium.pdf.PdfFontEncodingInfo;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.baja.gx.BFont;
import javax.baja.gx.RectGeom;

/**
 * The font information needed in order to be able to write the font
 * to a pdf document.
 */


public class PdfFont
  extends PdfObject
{

  /**
   * Builds the micro font peer for the BFont through the graphics environment and delegates to the
   * peer constructor. The cast assumes the environment always hands back a MicroFontPeer.
   */
  public PdfFont(BFont font, PdfDocument parent, int objectId, int generationNum, String encodingName)
  {
    this((MicroFontPeer) PdfGraphics.env.makeFontPeer(font), parent, objectId, generationNum, encodingName);
  }

  public PdfFont(MicroFontPeer font, PdfDocument parent, int objectId, int generationNum, String encodingName)
  {
    super(parent, objectId, generationNum);
    // Every metric below is multiplied by this factor and truncated to int. For example, a raw
    // width of 10 becomes (int) 134.0 = 134.
    double scale = 13.4;

    // Basic font descriptors
    baseFont = font.getPostScriptName();
    // Covers character codes 0..255, so pdfWidths must hold at least 256 entries or the loop below
    // throws ArrayIndexOutOfBoundsException.
    firstChar = 0;
    lastChar = 255;

    //Set font safe font attributes base off real font
    ascent = (int) (font.getPdfAscent() * scale);
    capHeight = (int) (font.getPdfAscent() * scale);
    // Negated so the descent is written as a negative value below the baseline.
    descent = (int) -(font.getPdfDescent() * scale);
    flags = FLAG_SYMBOLIC;
    leading = (int) (font.getPdfLeading() * scale);
    stemV = (int) (font.getSize() * scale);
    italicAngle = 0;

    // Set font widths
    byte[] pdfWidths = font.getPdfWidths();
    // The array is sized to the peer's width table, not to lastChar+1. toPdf only writes entries
    // 0..lastChar.
    widths = new double[pdfWidths.length];
    avgWidth = 0;
    maxWidth = 0;
    //Make sure charwidths array covers the complete ASCII range
    for( int i=0; i <= lastChar; i++ )
    {
      widths[i] = (int) (pdfWidths[i] * scale);
      avgWidth += widths[i];
      maxWidth = (int)Math.max( maxWidth, widths[i] );
    }

    // The bounding box starts at x = 0, y = descent (negative), with width maxWidth and height
    // ascent+descent.
    fontBox.set( 0, descent, maxWidth, ascent+descent );

    //Handle any unicode values that require PDF encoding override
    this.encoding = encodingName;
    if (encodingName.equalsIgnoreCase(PdfFontEncodingInfo.EASTERN_EURO_ENCODING)
      || encodingName.equalsIgnoreCase(PdfFontEncodingInfo.CYRILLIC_ENCODING))
    {
      Map<Integer, List<String>> encodingDiffs = PdfFontEncodingInfo.getEncodingData(encodingName);
      //Zero out average width calcs
      avgWidth = 0;
      //Make sure charwidths  covers the complete ASCII range
      for(int i=0; i <= lastChar; i++)
      {
        //Grab base widths used for average width
        int key = i;
        // For remapped codes, the width is taken from the glyph of the mapped code point, not from
        // the slot at i. Code points at or past the end of the width table keep their base width.
        if (encodingDiffs.containsKey(key))
        {
          List<String> glyphIndexInfo = encodingDiffs.get(key);
          // Element 0 of each differences entry holds the unicode string whose first code point
          // selects the width.
          String unicode = glyphIndexInfo.get(0);
          int codePoint = Character.codePointAt(unicode, 0);
          if (codePoint < pdfWidths.length)
          {
            widths[i] = (int) (pdfWidths[codePoint] * scale);
            maxWidth = (int) Math.max(maxWidth, widths[i]);
          }
        }
        avgWidth += widths[i];
      }
    }
    // Integer division by lastChar (255), not by the 256 entries summed, so the result is slightly
    // high. lastChar is never zero here.
    avgWidth = avgWidth / lastChar;
  }

  /**
   * Override this method to output the contents of this object to the pdf
   * document.
   */
  public void toPdf()
    throws IOException
  {
    // Each font writes three consecutive objects: objectId is the font dictionary, objectId+1 the
    // widths array and objectId+2 the descriptor. The callers must reserve all three ids.
    PdfDocument doc = getParent();
    //We need the font objectId mapped to the offset
    doc.markOffset(getObjectId());    //Mark First Object Reference

    doc.writeln(getObjectId()+" "+getGenerationNum()+" obj");
    doc.write("<< /Type /Font /Subtype /" + subType);
    doc.write(" /BaseFont /" + baseFont );
    doc.write(" /FirstChar " + firstChar +" /LastChar " + lastChar);

    //Check for any encoding difference related to unicode glyph/code point
    if (PdfFontEncodingInfo.isEncodingOverride(encoding))
    {
      Map<Integer, List<String>> encodingDiffs = PdfFontEncodingInfo.getEncodingData(encoding);
      // An override encoding with no differences falls back to WinAnsiEncoding output, so objects
      // +1 and +2 are still produced.
      if (encodingDiffs.isEmpty()) //Shouldn't happen
      {
        writeDefaultFontDescriptor(doc);
      }
      else
      {
        //Build character array for /Differences
        StringBuilder glyphNames = new StringBuilder();
        for(int i=0; i<256; i++)
        {
          int key = i;
          if (encodingDiffs.containsKey(key))
          {
            List<String> glyphIndexInfo = encodingDiffs.get(key);
            if (glyphNames.length() != 0)
              glyphNames.append(' ');
            // Each entry is written as "code/glyphName", with the glyph name taken from element 2
            // of the entry list.
            glyphNames.append(key+"/"+glyphIndexInfo.get(2));
          }
        }

        doc.write(" /FontDescriptor " + (getObjectId()+2)+" 0 R");
        doc.write(" /Encoding <</Type/Encoding/Differences[");
        doc.write(glyphNames.toString());

        doc.writeln("]>> /Widths " + (getObjectId()+1) + " 0 R>>");
        doc.writeln("endobj");

        doc.markOffset(getObjectId()+1);    //Mark Second Object Reference
        doc.writeln(getObjectId()+1+" "+getGenerationNum()+" obj");
        doc.write("[ ");

        // Writes a line break after every sixteenth entry to keep lines short. The values are
        // truncated to int.
        for( int i=0; i<=lastChar; i++ )
          if( i>0 && i%16==0 )
            doc.writeln((int) widths[i] + " ");
          else
            doc.write((int) widths[i] + " ");
        doc.writeln("]");
        doc.writeln("endobj");

      }
    }
    else
    {
      writeDefaultFontDescriptor(doc);
    }

    //Check for any encoding difference related to unicode glyph/code point
    //Override flags for Eastern Europe or Cyrillic (Bold)
    if (encoding.equalsIgnoreCase(PdfFontEncodingInfo.EASTERN_EURO_ENCODING)
      || encoding.equalsIgnoreCase(PdfFontEncodingInfo.CYRILLIC_ENCODING))
    {
      // Flags are set only after the font object is written, but they affect only the descriptor
      // written below. The bold check is a case-sensitive search for "Bold" or "bold" in the
      // PostScript name.
      if (!baseFont.contains("Bold") && !baseFont.contains("bold"))
        flags = FLAG_NONSYMBOLIC; //32
      else
        flags = FLAG_NONSYMBOLIC | FLAG_FORCE_BOLD; //262176
    }

    doc.markOffset(getObjectId()+2);    //Mark Third Object Reference
    doc.writeln(getObjectId()+2+" "+getGenerationNum()+" obj");
    doc.write("<< /Type /FontDescriptor /FontName /" + baseFont );
    doc.write(" /Flags " + flags);
    doc.write(" /FontBBox [" + fontBox.x + " " + fontBox.y);
    doc.write(" " + fontBox.width + " " + fontBox.height + "]");
    doc.write(" /StemV " + stemV);
    doc.write(" /CapHeight " + capHeight);
    doc.write(" /Ascent " + ascent);
    doc.write(" /Descent " + descent);
    doc.write(" /Leading " + leading);
    doc.write(" /MaxWidth " + maxWidth);
    doc.write(" /AvgWidth " + avgWidth);
    doc.write(" /ItalicAngle " + italicAngle );
    doc.writeln(" >>");
    doc.writeln("endobj");
  }

  /**
   * Writes the WinAnsi tail of the font dictionary, closes the font object, and then writes the
   * widths object at objectId+1.
   */
  private void writeDefaultFontDescriptor(PdfDocument doc)
  {
    doc.write( " /FontDescriptor " + (getObjectId()+2)+" 0 R");
    doc.write(" /Encoding /WinAnsiEncoding");
    doc.writeln(" /Widths " + (getObjectId()+1) + " 0 R>>");
    doc.writeln("endobj");

    doc.markOffset(getObjectId()+1);    //Mark Second Object Reference
    doc.writeln(getObjectId()+1+" "+getGenerationNum()+" obj");
    doc.write("[ ");

    for( int i=0; i<=lastChar; i++ )
      if( i>0 && i%16==0 )
        doc.writeln((int) widths[i] + " ");
    else
        doc.write((int) widths[i] + " ");
    doc.writeln("]");
    doc.writeln("endobj");
  }

  private String subType = "TrueType";
  private String baseFont;
  private int firstChar;
  private int lastChar;
  private double[] widths;
  private String encoding;
  
  private int ascent = 0;
  private int capHeight = 0;

  private int descent = 0;

  private int flags = 0;
  private RectGeom fontBox = new RectGeom();

  private int italicAngle = 0;
  private int stemV = 0;
  private int stemH = 0;
  private int avgWidth = 0;
  private int leading = 0;
  private int maxWidth = 0;
  private int missingWidth = 0;
  private int xHeight = 0;

  /**fixed-width font Flag bit*/
  public static final int FLAG_FIXED_PITCH = 1;

  /**serif font Flag bit*/
  public static final int FLAG_SERIF = 1 << 1;

  /**symbolic font Flag bit*/
  public static final int FLAG_SYMBOLIC = 1 << 2;

  /**script font Flag bit*/
  public static final int FLAG_SCRIPT = 1 << 3;

  /**non-symbolic font Flag bit*/
  public static final int FLAG_NONSYMBOLIC = 1 << 5;

  /**italic font Flag bit*/
  public static final int FLAG_ITALIC = 1 << 6;

  /**all cap font Flag bit*/
  public static final int FLAG_ALL_CAP = 1 << 16;

  /**small cap font Flag bit*/
  public static final int FLAG_SMALL_CAP = 1 << 17;

  /**force bold font Flag bit*/
  public static final int FLAG_FORCE_BOLD = 1 << 18;
}
