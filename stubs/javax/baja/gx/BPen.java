// Stand-in for the graphics library's pen (javax.baja.gx.BPen): the line width, as text "1".
package javax.baja.gx;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BPen extends BSimple
{
  public static final BPen DEFAULT = new BPen(1);

  public static BPen make(double width) { return width == 1 ? DEFAULT : new BPen(width); }
  public static BPen make(String s) { return make(Double.parseDouble(s.trim())); }

  private BPen(double width) { this.width = width; }

  public double getWidth() { return width; }

  @Override public String encodeToString() { return width == (long)width ? String.valueOf((long)width) : String.valueOf(width); }
  @Override public BObject decodeFromString(String s) { return make(s); }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPen.class);

  private final double width;
}
