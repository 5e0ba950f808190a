// Stand-in for the framework's control points (javax.baja.control): the String point, out a BStatusString.
package javax.baja.control;

import javax.baja.status.BStatusString;
import javax.baja.sys.BFacets;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BStringPoint extends BControlPoint
{
  public static final Property facets = newProperty(0, BFacets.NULL, null);
  public static final Property out = newProperty(Flags.READONLY | Flags.SUMMARY | Flags.TRANSIENT, new BStatusString(), null);

  public BFacets getFacets() { return (BFacets)get(facets); }
  public void setFacets(BFacets v) { set(facets, v, null); }
  public BStatusString getOut() { return (BStatusString)get(out); }
  public BStatusString getOutStatusString() { return getOut(); }
  public void setOut(BStatusString v) { set(out, v, null); }

  public static final Type TYPE = Sys.loadType(BStringPoint.class);
  public Type getType() { return TYPE; }
}
