// Stand-in for the framework's spaces (javax.baja.space.BSpaceScheme): the ord scheme of a kind of
// space: it parses its query bodies and resolves them against a space of its space type.
package javax.baja.space;

import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BSpaceScheme extends javax.baja.naming.BOrdScheme
{
  protected BSpaceScheme(String id) { super(id); }

  /** Resolves against the space of the base: a space itself, a component's space, else the local station's. */
  public OrdTarget resolve(OrdTarget base, OrdQuery query)
  {
    BObject o = base == null ? null : base.get();
    BSpace space = o instanceof BSpace ? (BSpace)o : o instanceof javax.baja.sys.BComponent ? ((javax.baja.sys.BComponent)o).getComponentSpace() : null;
    return resolve(base, query, space != null ? space : Sys.getStation().getComponentSpace());
  }

  /** The id of the scheme of the spaces below this one in the nav tree; none by default. */
  protected String getNavChildSpaceId() { return null; }

  /** The session the base object is in (itself, or its nearest ancestor that is one); null when none. */
  protected javax.baja.naming.BISession toSession(BObject base)
  {
    if (base instanceof javax.baja.naming.BISession) return (javax.baja.naming.BISession)base;
    for (javax.baja.sys.BComplex c = base instanceof javax.baja.sys.BComplex ? ((javax.baja.sys.BComplex)base).getParent() : null; c != null; c = c.getParent())
      if (c instanceof javax.baja.naming.BISession) return (javax.baja.naming.BISession)c;
    return null;
  }

  public abstract Type getSpaceType();
  public abstract OrdQuery parse(String queryBody);
  public abstract OrdTarget resolve(OrdTarget base, OrdQuery query, BSpace space);

  public static final Type TYPE = Sys.loadType(BSpaceScheme.class);
  public Type getType() { return TYPE; }
}
