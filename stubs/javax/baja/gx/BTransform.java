// Stand-in for the graphics library's transform (javax.baja.gx.BTransform): scale and translate
// steps applied in order, as text "scale(2,2) translate(1,0)".
package javax.baja.gx;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BTransform extends BSimple
{
  /** One step of a transform: 1 translate, 2 scale, 3 rotate, 4 skew x, 5 skew y. */
  public abstract static class Transform
  {
    public abstract int getTransformCase();
  }
  /** A step by an angle in degrees. */
  public abstract static class Angle extends Transform
  {
    Angle(double angle) { this.angle = angle; }
    public double getAngle() { return angle; }
    final double angle;
  }
  public static final class Rotate extends Angle
  {
    public Rotate(double angle) { super(angle); }
    public int getTransformCase() { return 3; }
  }
  public static final class SkewX extends Angle
  {
    public SkewX(double angle) { super(angle); }
    public int getTransformCase() { return 4; }
  }
  public static final class SkewY extends Angle
  {
    public SkewY(double angle) { super(angle); }
    public int getTransformCase() { return 5; }
  }
  /** One scale or translate step of a transform. */
  public abstract static class Op extends Transform
  {
    Op(double x, double y) { this.x = x; this.y = y; }
    public double getX() { return x; }
    public double getY() { return y; }
    final double x, y;
  }

  public static final class Scale extends Op
  {
    public Scale(double sx, double sy) { super(sx, sy); }
    public int getTransformCase() { return 2; }
    public String toString() { return "scale(" + x + "," + y + ")"; }
  }

  public static final class Translate extends Op
  {
    public Translate(double tx, double ty) { super(tx, ty); }
    public int getTransformCase() { return 1; }
    public String toString() { return "translate(" + x + "," + y + ")"; }
  }

  public static final BTransform DEFAULT = new BTransform(new Op[0]);

  public static BTransform make(Op... ops) { return ops.length == 0 ? DEFAULT : new BTransform(ops.clone()); }
  public static BTransform makeScale(double sx, double sy) { return make(new Scale(sx, sy)); }
  public static BTransform makeTranslate(double tx, double ty) { return make(new Translate(tx, ty)); }
  /** A transform of the steps; the stand-in keeps the scale and translate steps. */
  public static BTransform make(Transform[] steps)
  {
    return make(java.util.Arrays.stream(steps).filter(t -> t instanceof Op).toArray(Op[]::new));
  }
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
  public Transform[] getTransforms() { return ops.clone(); }
  /** The transform that undoes this one: the steps inverted, in reverse order. */
  public BTransform getInverse()
  {
    Op[] inv = new Op[ops.length];
    for (int i = 0; i < ops.length; i++)
    {
      Op op = ops[ops.length - 1 - i];
      inv[i] = op instanceof Scale ? new Scale(1 / op.x, 1 / op.y) : new Translate(-op.x, -op.y);
    }
    return make(inv);
  }
  /** Maps p through the steps (the last step is applied first), into result (made when null). */
  public Point transform(Point p, Point result)
  {
    double x = p.x, y = p.y;
    for (int i = ops.length - 1; i >= 0; i--)
    {
      Op op = ops[i];
      if (op instanceof Scale) { x *= op.x; y *= op.y; } else { x += op.x; y += op.y; }
    }
    if (result == null) result = new Point();
    result.set(x, y);
    return result;
  }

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
