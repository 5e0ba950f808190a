// Stand-in for the graphics library's font (javax.baja.gx.BFont): name and size; text is measured
// with a fixed advance so layout code gets plain numbers.
package javax.baja.gx;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BFont extends BSimple
{
  public static final int PLAIN = 0, BOLD = 1, ITALIC = 2, UNDERLINE = 4;

  public static BFont make(String name, double size) { return new BFont(name, size, PLAIN); }
  public static BFont make(String name, double size, int style) { return new BFont(name, size, style); }
  public static BFont make(BFont f, double size) { return new BFont(f.name, size, f.style); }
  public static BFont make(String s)
  {
    s = s.trim();
    if (s.isEmpty() || s.equals("null")) return NULL;
    String[] p = s.split("\\s+");
    int style = PLAIN;
    double size = 12;
    StringBuilder name = new StringBuilder();
    for (String x : p)
    {
      if (x.equalsIgnoreCase("bold")) style |= BOLD;
      else if (x.equalsIgnoreCase("italic")) style |= ITALIC;
      else if (x.endsWith("pt")) size = Double.parseDouble(x.substring(0, x.length() - 2));
      else { if (name.length() > 0) name.append(' '); name.append(x); }
    }
    return new BFont(name.toString(), size, style);
  }

  public static final BFont NULL = new BFont("", 0, PLAIN);
  public static final BFont DEFAULT = new BFont("Sans Serif", 12, PLAIN);

  private BFont(String name, double size, int style) { this.name = name; this.size = size; this.style = style; }

  public boolean isNull() { return name.isEmpty(); }
  public String getName() { return name; }
  public double getSize() { return size; }
  public boolean isBold() { return (style & BOLD) != 0; }
  public boolean isItalic() { return (style & ITALIC) != 0; }
  public int getStyle() { return style; }
  public boolean isAntiAliased() { return true; }
  public boolean isUnderline() { return (style & UNDERLINE) != 0; }
  /**
   * Width here is the character count times 0.6 of the size (for example, "abc" at 10pt gives 18)
   * and null gives 0, whereas the library measures the glyphs of the actual font.
   */
  public double width(String s) { return s == null ? 0 : s.length() * size * 0.6; }
  /**
   * Height, ascent and descent here are fixed ratios of the size (12pt gives 15, 12 and 3), not
   * metrics read from the font as in the library.
   */
  public double getHeight() { return size * 1.25; }
  public double getAscent() { return size; }
  public double getDescent() { return size * 0.25; }
  public BFont toBold() { return new BFont(name, size, style | BOLD); }
  public BFont toPlain() { return new BFont(name, size, PLAIN); }

  @Override public String encodeToString()
  {
    if (isNull()) return "null";
    String s = (isBold() ? "bold " : "") + (isItalic() ? "italic " : "");
    return s + fmt(size) + "pt " + name;
  }
  private static String fmt(double d) { return d == (long)d ? String.valueOf((long)d) : String.valueOf(d); }
  @Override public BObject decodeFromString(String s) { return make(s); }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFont.class);

  private final String name;
  private final double size;
  private final int style;
}
