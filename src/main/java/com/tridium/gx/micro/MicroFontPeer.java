/*
 * Answers metric and text-width queries for one MicroFont at one requested size. The constructor
 * picks one of two modes. When the requested size equals the file's size, the screen metrics and
 * widths are returned as stored. Otherwise the PDF metrics and widths are multiplied by the
 * requested size over 72. A width missing from the table falls back to the font's average, with
 * one warning per mode shared by all peers.
 */
package com.tridium.gx.micro;

import com.tridium.gx.FontPeer;

import java.util.Arrays;
import java.util.logging.Level;

/**
 * The font peer backed by a MicroFont.
 *
 */
public class MicroFontPeer implements FontPeer
{

  // factor is 0 when the font's own size matches, otherwise PDF metrics are scaled
  public MicroFontPeer(MicroFont font, double targetSize)
  {
    this.font = font;
    this.targetSize = targetSize;
    // Example: a 12pt file asked for at 12 gives factor 0, while 12.5 gives 12.5/72 and 18 gives
    // 0.25. Zero is the marker for unscaled mode that each getter tests.
    this.factor = ((font.size == targetSize) ? 0.0 : (targetSize / 72.0));
  }

  public double getLeading()
  {
    return (factor == 0.0 ? font.leading : (font.pdfLeading * factor));
  }

  public double getAscent()
  {
    return (factor == 0.0 ? font.ascent : (font.pdfAscent * factor));
  }

  public double getDescent()
  {
    return (factor == 0.0 ? font.descent : (font.pdfDescent * factor));
  }

  public double getHeight()
  {
    return (factor == 0.0 ? font.height : (font.pdfHeight * factor));
  }

  public double getMaxAscent()
  {
    return getAscent();
  }

  public double getMaxDescent()
  {
    return getDescent();
  }

  public double width(int c)
  {
    if (factor == 0.0) // font's own size
    {
      // Code points at or past the array length use the average. Lower code points the file did
      // not list as displayable read as 0, since the array starts zero-filled.
      if (c >= font.characterWidths.length)
      {
        // The flag is static, so the first miss from any peer logs the warning and later misses
        // log only at FINER.
        if (!warned)
        {
          MicroEnv.logger.log(Level.WARNING,
              "At least one requested MicroFont character width was not found. Set this log's level to FINER "
              + "for more details.");
          warned = true;
        }
        if (MicroEnv.logger.isLoggable(Level.FINER)) {
            MicroEnv.logger.log(Level.FINER,
                font.fileName + " missing width for character with code point " + c
                + ". Using average character width of " + font.averageDisplayableCharacterWidth
                + " instead. You may need to use the Embedded Device Font Tool to regenerate "
                + font.fileName + " to add missing characters."
            );
        }
        return font.averageDisplayableCharacterWidth;
      }

      return font.characterWidths[c];
    }

    if (c >= font.pdfCharacterWidths.length)
    {
      if (!pdfWarned)
      {
        MicroEnv.logger.log(Level.WARNING,
            "At least one requested MicroFont PDF character width was not found. Set this log's level to FINER "
            + "for more details.");
        pdfWarned = true;
      }
      if (MicroEnv.logger.isLoggable(Level.FINER)) {
          MicroEnv.logger.log(Level.FINER,
              font.fileName + " missing width for PDF character with code point " + c + " ."
              + " Using average PDF character width of " + (font.averageDisplayablePDFCharacterWidth * factor)
              + " instead. You may need to use the Embedded Device Font Tool to regenerate " + font.fileName
              + " to add missing PDF characters."
          );
      }
      // The average is scaled like any stored PDF width, so with factor 0.25 an average of 40
      // yields 10.
      return font.averageDisplayablePDFCharacterWidth * factor;
    }

    return font.pdfCharacterWidths[c] * factor;
  }

  public double width(String s)
  {
    return width(s.toCharArray(), 0, s.length());
  }

  public double width(char[] data, int off, int len)
  {
    double w = 0.0;
    for (int i = 0; i < len; ++i)
    {
      w += width(data[i + off]);
    }
    return w;
  }

  public String getName()
  {
    return font.name;
  }

  public String getPostScriptName()
  {
    return font.psName;
  }

  public double getSize()
  {
    // In scaled mode the requested size is reported, not the file's whole-point size.
    return (factor == 0.0 ? font.size : targetSize);
  }

  /**
   * The PDF getters return the stored values without the factor applied.
   */
  public int getPdfLeading()
  {
    return font.pdfLeading;
  }

  public int getPdfHeight()
  {
    return font.pdfHeight;
  }

  public int getPdfAscent()
  {
    return font.pdfAscent;
  }

  public int getPdfDescent()
  {
    return font.pdfDescent;
  }

  public byte[] getPdfWidths()
  {
    // Returns a copy, so callers cannot change the widths of the MicroFont that the reader's cache
    // shares between peers.
    return Arrays.copyOf(font.pdfCharacterWidths, font.pdfCharacterWidths.length);
  }

  public MicroFont font;
  double targetSize;
  double factor;
  private static boolean warned;
  private static boolean pdfWarned;

}
