// Stand-in for the graphics library's pen (javax.baja.gx.BPen): the line width, as text "1", optionally
// followed by a cap (capButt, capSquare, capRound) and a join (joinMiter, joinRound, joinBevel).
package javax.baja.gx;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BPen extends BSimple
{
  public static final BPen DEFAULT = new BPen(1);

  public static BPen make(double width) { return width == 1 ? DEFAULT : new BPen(width); }
  public static BPen make(String s)
  {
    String[] t = s.trim().split("\\s+");
    BPen pen = make(Double.parseDouble(t[0]));
    if (t.length == 1) return pen;
    pen = new BPen(pen.width);
    for (int i = 1; i < t.length; i++)
    {
      int cap = java.util.Arrays.asList("capButt", "capSquare", "capRound").indexOf(t[i]);
      int join = java.util.Arrays.asList("joinMiter", "joinRound", "joinBevel").indexOf(t[i]);
      if (cap >= 0) pen.cap = 101 + cap;
      if (join >= 0) pen.join = 201 + join;
    }
    return pen;
  }

  private BPen(double width) { this.width = width; }

  public double getWidth() { return width; }
  /** Cap: 101 butt, 102 square, 103 round. */
  public int getCap() { return cap; }
  /** Join: 201 miter, 202 round, 203 bevel. */
  public int getJoin() { return join; }
  /** The dash lengths; the stand-in pen draws solid lines (none). */
  public double[] getDash() { return new double[0]; }

  @Override public String encodeToString()
  {
    String w = width == (long)width ? String.valueOf((long)width) : String.valueOf(width);
    if (cap == 101 && join == 201) return w;
    return w + " " + new String[] { "capButt", "capSquare", "capRound" }[cap - 101] + " " + new String[] { "joinMiter", "joinRound", "joinBevel" }[join - 201];
  }
  @Override public BObject decodeFromString(String s) { return make(s); }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPen.class);

  private final double width;
  private int cap = 101, join = 201;
}
