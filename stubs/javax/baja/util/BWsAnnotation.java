// Stand-in for the framework utilities (javax.baja.util.BWsAnnotation): where a component is drawn on
// the wire sheet (p, q and width), held in a hidden property of its parent; encoded "p,q,w".
package javax.baja.util;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BWsAnnotation
  extends BSimple
{
  public static final BWsAnnotation DEFAULT = new BWsAnnotation(0, 0, 8);

  public static BWsAnnotation make(int p, int q, int w) { return new BWsAnnotation(p, q, w); }
  public static BWsAnnotation make(int p, int q) { return new BWsAnnotation(p, q, 8); }
  /** With a height in wixels too (0: the glyph's own height). */
  public static BWsAnnotation make(int p, int q, int w, int h) { BWsAnnotation a = new BWsAnnotation(p, q, w); a.wixelHeight = h; return a; }

  /** The annotation a, its width and height taken from base where a has none (0). */
  public static BWsAnnotation merge(BWsAnnotation base, BWsAnnotation a)
  {
    if (a == null) return base;
    if (base == null) return a;
    return make(a.p, a.q, a.w != 0 ? a.w : base.w, a.wixelHeight != 0 ? a.wixelHeight : base.wixelHeight);
  }

  private BWsAnnotation(int p, int q, int w) { this.p = p; this.q = q; this.w = w; this.wixelWidth = w; }

  public int getP() { return p; }
  public int getQ() { return q; }
  public int getWidth() { return w; }

  public String encodeToString() { return p + "," + q + "," + w + (wixelHeight != 0 ? "," + wixelHeight : ""); }

  public BObject decodeFromString(String s)
  {
    String[] a = s.split(",");
    return make(Integer.parseInt(a[0].trim()), Integer.parseInt(a[1].trim()), a.length > 2 ? Integer.parseInt(a[2].trim()) : 8, a.length > 3 ? Integer.parseInt(a[3].trim()) : 0);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWsAnnotation.class);

  public final int p, q, w;
  public final int wixelWidth;
  public int wixelHeight;
}
