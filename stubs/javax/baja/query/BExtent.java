// Stand-in for the framework's query model (javax.baja.query.BExtent): what a query runs over.
package javax.baja.query;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BExtent extends BQueryNode
{
  public boolean isTypedExtent() { return this instanceof BTypedExtent; }
  public BTypedExtent asTypedExtent() { return (BTypedExtent)this; }

  /** The base extents this one is made of: itself for a single one. */
  public BExtent[] list() { return new BExtent[] { this }; }

  public static final Type TYPE = Sys.loadType(BExtent.class);
  public Type getType() { return TYPE; }
}
