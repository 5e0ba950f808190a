// Stand-in for the graphics library's transform (javax.baja.gx.BTransform): scale and translate
// steps applied in order, as text "scale(2,2) translate(1,0)".
package javax.baja.gx;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BTransform extends BSimple
{
  /** One step of a transform. */
  public abstract static class Op
  {
    Op(double x, double y) { this.x = x; this.y = y; }
    public double getX() { return x; }
    public double getY() { return y; }
    final double x, y;
  }

  public static final class Scale extends Op
  {
    public Scale(double sx, double sy) { super(sx, sy); }
    public String toString() { return "scale(" + x + "," + y + ")"; }
  }

  public static final class Translate extends Op
  {
    public Translate(double tx, double ty) { super(tx, ty); }
    public String toString() { return "translate(" + x + "," + y + ")"; }
  }

  public static final BTransform DEFAULT = new BTransform(new Op[0]);

  public static BTransform make(Op... ops) { return ops.length == 0 ? DEFAULT : new BTransform(ops.clone()); }
  public static BTransform makeScale(double sx, double sy) { return make(new Scale(sx, sy)); }
  public static BTransform make(String s)
  {
    java.util.List<Op> ops = new java.util.ArrayList<>();
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("(scale|translate)\\(([^,]+),([^)]+)\\)").matcher(s);
    while (m.find())
    {
      double a = Double.parseDouble(m.group(2).trim()), b = Double.parseDouble(m.group(3).trim());
      ops.add(m.group(1).equals("scale") ? new Scale(a, b) : new Translate(a, b));
    }
    return make(ops.toArray(new Op[0]));
  }

  private BTransform(Op[] ops) { this.ops = ops; }

  public Op[] getOps() { return ops.clone(); }

  @Override public String encodeToString()
  {
    StringBuilder b = new StringBuilder();
    for (Op op : ops) { if (b.length() > 0) b.append(' '); b.append(op); }
    return b.toString();
  }
  @Override public BObject decodeFromString(String s) { return make(s); }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTransform.class);

  private final Op[] ops;
}
