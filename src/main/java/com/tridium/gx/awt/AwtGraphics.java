/*
 * Adapts an AWT Graphics2D to the gx Graphics interface, tracking the current brush, pen and font
 * alongside the AWT context. Strings are drawn through asAttributedString, which can remap code
 * points for a few symbol fonts and splits the text into runs, each tagged with a font able to
 * display it. When no run needs a different font, the plain AWT drawString is used instead. push
 * saves a copy of the AWT context and the font, pop restores both, and dispose releases the
 * current context and every saved one.
 */
package com.tridium.gx.awt;

import com.tridium.gx.DefaultGeomPeer;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.font.TextAttribute;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Arrays;
import java.util.Map;
import java.util.Stack;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.BPen;
import javax.baja.gx.Graphics;
import javax.baja.gx.IGeom;
import javax.baja.gx.IRectGeom;
import javax.baja.gx.RectGeom;

public abstract class AwtGraphics implements Graphics
{
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public AwtGraphics(Graphics2D g)
  {
    // The AWT context keeps its own font until setFont is called, even though font starts as
    // BFont.DEFAULT.
    this.g = g;
    this.brush = BBrush.DEFAULT;
    this.font = BFont.DEFAULT;
    this.pen = BPen.DEFAULT;
  }

////////////////////////////////////////////////////////////////
// API
////////////////////////////////////////////////////////////////

  public final Graphics2D getAwtGraphics() { return g; }

////////////////////////////////////////////////////////////////
// javax.baja.gx.Graphics
////////////////////////////////////////////////////////////////

  public final BBrush getBrush() { return brush; }
  public final void setBrush(BColor c) { setBrush(c.toBrush()); }
  public final BPen getPen()           { return pen; }
  public final BFont getFont() { return font; }
  public final void setFont(BFont font)
  {
    this.font = font;
    // Keeps the AWT font in step so the plain g.drawString path renders with the same font that
    // font.width measures.
    g.setFont(AwtEnv.peer(font).awtFont);
  }

  public final IGeom getClip() { return getClipBounds(); }
  public final IRectGeom getClipBounds()
  {
    Rectangle r = g.getClipBounds();
    // With no clip set nothing is clipped, so the bounds cover every point.
    if (r == null)
      return new RectGeom(-Double.MAX_VALUE/2, -Double.MAX_VALUE/2, Double.MAX_VALUE, Double.MAX_VALUE);
    return new RectGeom(r.x, r.y, r.width, r.height);
  }

  public final void clip(IGeom geom)
  {
    // Any geometry is reduced to a rectangle by DefaultGeomPeer.toRect before clipping.
    IRectGeom r = DefaultGeomPeer.toRect(geom);
    clip(r.x(), r.y(), r.width(), r.height());
  }

  public void drawString(String str, double x, double y)
  {
    if (str == null)
      return;

    // A null result means every code point displays in the current AWT font, so no per-run fonts
    // are needed.
    AttributedString as = asAttributedString(str);

    if (as != null)
      drawString(as.getIterator(), x, y);
    else
      g.drawString(str, (int)x, (int)y);

    // The underline is drawn separately, measured on the original string, so it follows whichever
    // drawing path was taken.
    if (font.isUnderline()) drawUnderline(str, x, y);
  }

  public void drawString(char[] data, int offset, int length, double x, double y)
  {
    if (data == null)
      return;

    // An offset or length outside data throws from the String constructor.
    drawString(new String(data, offset, length), x, y);
  }

  public final void drawImage(BImage img, double x, double y)
  {
    // An image with no AWT peer image is silently skipped; coordinates are truncated, so 3.9
    // becomes 3.
    Image image = AwtEnv.peer(img).image();
    if (image != null)
      g.drawImage(image, (int)x, (int)y, null);
  }

////////////////////////////////////////////////////////////////
// Drawing
////////////////////////////////////////////////////////////////
  private void drawUnderline(String str, double x, double y)
  {
    int tw = (int)font.width(str);
    // Two pixels below the baseline: for x=10, y=20 and a width of 40.6, the line runs from
    // (10,22) to (50,22).
    g.drawLine((int)x, (int)y +2, (int)x + tw, (int)y + 2);
  }

  protected void drawString(AttributedCharacterIterator it, double x, double y) {
    if (null == it) return;
    g.drawString(it, (int) x, (int) y);
  }

  protected static AttributedString asAttributedString(BFont font, String str)
  {
    // Returning null here makes drawString fall back to the plain AWT call.
    if (str == null || str.isEmpty())
      return null;

    AttributedString as = null;
    Font awtFont = AwtEnv.peer(font).awtFont;

    int[] points = str.codePoints().toArray();

    // When a symbol-font offset was applied, str is rebuilt from the shifted points and an
    // attributed string is always produced.
    if (offsetWasApplied(awtFont, points))
    {
      str = new String(points, 0, points.length);
      as = createAttributedString(str, font);
    }

    // Safe because empty strings returned above.
    int point = points[0];

    Font lastFont = FontSupport.supportedFont(font, point);
    // currentByte counts UTF-16 chars, not bytes. For "a", one supplementary point and "b", the
    // runs span chars 0 to 1, 1 to 3 and 3 to 4.
    int currentByte = Character.isSupplementaryCodePoint(point) ? 2 : 1;
    int lastMark = 0;

    for (int i = 1; i < points.length; i++)
    {
      point = points[i];

      var currentFont = FontSupport.supportedFont(font, point);

      if (!currentFont.equals(lastFont))
      {
        if (as == null)
          as = createAttributedString(str, font);

        // Tags the finished run, from lastMark up to but not including the current point, with the
        // font that covered it.
        as.addAttribute(FONT, lastFont, lastMark, currentByte);
        lastMark = currentByte;
      }

      currentByte += Character.isSupplementaryCodePoint(point) ? 2 : 1;
      lastFont = currentFont;
    }

    // A single run whose font differs from the primary font still needs an attributed string.
    if (!lastFont.equals(awtFont) && as == null)
      as = createAttributedString(str, font);

    // The last run always extends to the end of the string.
    if (as != null)
      as.addAttribute(FONT, lastFont, lastMark, str.length());

    return as;
  }

  protected AttributedString asAttributedString(String str)
  {
    return asAttributedString(getFont(), str);
  }

  private static int getCodePointOffset(Font font)
  {
    String fontName = font.getName().toLowerCase();

    // Only these five names, compared in lower case, get the 61440 offset; every other font gets
    // 0.
    if ("symbol".equals(fontName)
        || "webdings".equals(fontName)
        || "wingdings".equals(fontName)
        || "wingdings 2".equals(fontName)
        || "wingdings 3".equals(fontName))
      return 61440;

    return 0;
  }

  private static boolean offsetWasApplied(Font awtFont, int[] points)
  {
    int offset = getCodePointOffset(awtFont);
    boolean neededOffset = false;

    if (offset != 0)
    {
      // Each point is shifted in place only when the font can display the shifted value, so the
      // caller's array sees mixed shifted and unshifted points.
      for (int i = 0; i < points.length; i++)
      {
        int offsetPoint = points[i] + offset;
        if (awtFont.canDisplay(offsetPoint))
        {
          points[i] = offsetPoint;
          neededOffset = true;
        }
      }
    }

    return neededOffset;
  }

  private static AttributedString createAttributedString(String str, BFont font)
  {
    // The whole string starts with the primary font's attributes; FONT attributes added per run
    // override them.
    return new AttributedString(str, getAwtFont(font).getAttributes());
  }

  private static Font getAwtFont(BFont font)
  {
    return AwtEnv.peer(font).awtFont;
  }

  private static class FontSupport
  {
    private static boolean isMonospaced(BFont font)
    {
      FontMetrics fm = AwtEnv.peer(font).fm();
      // A font counts as monospaced when '.' and 'm' have equal widths.
      return fm.charWidth('.') == fm.charWidth('m');
    }

    private static Font supportedFont(BFont font, int codePoint)
    {
      var awtFont = getAwtFont(font);

      // The primary font wins; the extended list is tried only for supplementary points, and the
      // final fallback is returned even if it cannot display the point.
      if (awtFont.canDisplay(codePoint))
        return awtFont;

      if (Character.isSupplementaryCodePoint(codePoint))
      {
        for (Font f : EXTENDED_FONTS)
        {
          if (f.canDisplay(codePoint))
            return withFamily(awtFont, f.getFamily());
        }
      }

      return withFamily(awtFont, isMonospaced(font) ? MONOSPACED : SANS_SERIF);
    }

    private static Font withFamily(Font font, String family)
    {
      // Keeps size, style and other attributes and replaces only the family.
      Map atts = font.getAttributes();
      atts.put(FAMILY, family);
      return new Font(atts);
    }

    /**
     * Comma-separated font names read from a system property inside a privileged block, with a
     * built-in default list.
     */
    private static final String EXTENDED_FONTS_PROP = AccessController.doPrivileged(
        (PrivilegedAction<String>) () ->
            System.getProperty("niagara.ui.extendedFontList",
                "Segoe UI Emoji,Segoe UI Symbol,Apple Color Emoji"));

    private static String MONOSPACED = "Monospaced";
    private static String SANS_SERIF = "SansSerif";

    /**
     * Names are trimmed; the zero-size fonts serve only for canDisplay checks, tried in list
     * order.
     */
    private static Font[] EXTENDED_FONTS = Arrays.stream(EXTENDED_FONTS_PROP.split(","))
                                                 .map(s -> new Font(s.trim(), 0, 0))
                                                 .toArray(Font[]::new);
  }

////////////////////////////////////////////////////////////////
// AwtGraphics
////////////////////////////////////////////////////////////////

  public void push()
  {
    // Drawing continues on the original context; the copy is the snapshot that pop reinstates.
    stack.push(g.create());
    fontStack.push(font);
  }

  public void pop()
  {
    // A pop with nothing saved is ignored.
    if (!stack.empty())
    {
      g.dispose();
      g =(Graphics2D) stack.pop();
      if (!fontStack.empty())
        font = fontStack.pop();
    }
  }

  public final void dispose()
  {
    // Releases the current context and then every saved one, leaving g null.
    g.dispose();
    g = null;
    while(!stack.empty())
    {
      g = (Graphics2D) stack.pop();
      g.dispose();
      g = null;
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  protected BFont font;
  protected BBrush brush;
  protected BPen pen;
  protected Graphics2D g;
  /**
   * Saved AWT contexts, pushed and popped together with fontStack.
   */
  Stack<java.awt.Graphics> stack = new Stack<>();
  private Stack<BFont> fontStack = new Stack<>();

  private static final TextAttribute FONT = TextAttribute.FONT;
  private static final TextAttribute FAMILY = TextAttribute.FAMILY;
}
