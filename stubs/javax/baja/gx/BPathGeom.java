// Stand-in for the graphics library's path value (javax.baja.gx.BPathGeom): a list of path
// segments; its text form is not parsed here (encodes as its segment count).
package javax.baja.gx;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BPathGeom extends BSimple implements IPathGeom
{
  public static final BPathGeom DEFAULT = new BPathGeom(new Segment[0]);

  public static BPathGeom make(Segment... segs) { return new BPathGeom(segs.clone()); }

  private BPathGeom(Segment[] segs) { this.segs = segs; }

  public int size() { return segs.length; }
  public Segment segment(int i) { return segs[i]; }

  @Override public String encodeToString() { return "path(" + segs.length + ")"; }
  @Override public BObject decodeFromString(String s) { return DEFAULT; }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPathGeom.class);

  private final Segment[] segs;
}
