/*
 * Wraps a BFont as an AWT Font and answers metric and width queries for it. The metric getters use
 * fm(), which is cached on the peer and also in a static weak map keyed by Font that every peer
 * shares. width(String) asks AwtGraphics whether the text needs fallback fonts. If not, it
 * measures with the peer's own metrics; otherwise it adds up each code point's width in the font
 * of its run.
 */
package com.tridium.gx.awt;

import com.tridium.gx.FontPeer;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Map;
import java.util.WeakHashMap;

import javax.baja.gx.BFont;

public class AwtFontPeer implements FontPeer
{

  public AwtFontPeer(BFont font)
  {
    this(font, font.getName());
  }

  AwtFontPeer(BFont font, String fontName)
  {
    // Italic is ORed in, so bold italic gives BOLD|ITALIC. The size is truncated, so 12.7 becomes
    // 12.
    int style = 0;
    if (font.isBold())
      style = Font.BOLD;
    if (font.isItalic())
      style |= Font.ITALIC;

    this.font = font;
    this.awtFont = new Font(fontName, style, (int)font.getSize());
  }

  public double getLeading()    { return fm().getLeading(); }
  public double getAscent()     { return fm().getAscent(); }
  public double getDescent()    { return fm().getDescent(); }
  public double getHeight()     { return fm().getHeight(); }
  public double getMaxAscent()  { return fm().getMaxAscent(); }
  public double getMaxDescent() { return fm().getMaxDescent(); }

  public double width(int c) { return width(new char[] { (char)c }, 0, 1); }

  public double width(String s)
  {
    AttributedString as = AwtGraphics.asAttributedString(this.font, s);
    if (as == null)
      return fm().stringWidth(s);

    double totalWidth = 0;
    var iterator = as.getIterator();

    for (char c = iterator.first(); c != AttributedCharacterIterator.DONE; c = iterator.next())
    {
      Font font = (Font)iterator.getAttribute(TextAttribute.FONT);
      int codePoint = c;

      // A high surrogate followed by a low one is measured as one code point; otherwise the
      // iterator steps back so the next unit is measured on its own.
      if (Character.isHighSurrogate(c))
      {
        char c2 = iterator.next();
        if (Character.isLowSurrogate(c2))
          codePoint = Character.toCodePoint(c, c2);
        else
          iterator.previous();
      }

      double width = fm(font).charWidth(codePoint);

      totalWidth += width;
    }

    return totalWidth;
  }

  public double width(char[] data, int off, int len)
  {
    return width(new String(data, off, len));
  }

  public FontMetrics fm()
  {
    if (fm == null) fm = fm(awtFont);
    return fm;
  }
  
  private FontMetrics fm(Font font)
  {
    // font metrics are cached per font, the toolkit is asked on a miss
    FontMetrics fm = metrics.get(font);
    if (fm == null)
    {
      fm = Toolkit.getDefaultToolkit().getFontMetrics(font);
      metrics.put(font, fm);
    }

    return fm;
  }

  /**
   * Weak keys let an entry go once its Font is not reachable from anywhere else.
   */
  private static Map<Font, FontMetrics> metrics = new WeakHashMap<>();
  public final BFont font;
  public final Font awtFont;
  private FontMetrics fm;

}
