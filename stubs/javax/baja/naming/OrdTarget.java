// Stand-in for the framework naming (javax.baja.naming): what an ord resolved to.
package javax.baja.naming;

import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;

public class OrdTarget
{
  OrdTarget(BOrd ord, BObject object) { this.ord = ord; this.object = object; }
  /** A target reached from a base target (the base's ord is kept). */
  public OrdTarget(OrdTarget base, BObject object) { this(base == null ? BOrd.NULL : base.getOrd(), object); this.base = base; }

  public OrdTarget getBaseOrdTarget() { return base; }
  /** The stand-in has no permission model: every target may be read and written. */
  public boolean canRead() { return true; }
  public boolean canWrite() { return true; }
  public javax.baja.sys.BFacets getFacets() { return javax.baja.sys.BFacets.NULL; }
  /** The ord's view query, or null. */
  public ViewQuery getViewQuery()
  {
    for (OrdQuery q : ord.parse()) if (q instanceof ViewQuery) return (ViewQuery)q;
    return null;
  }

  public BOrd getOrd() { return ord; }

  /** The ord without a trailing view query. */
  public BOrd getOrdWithoutViewQuery()
  {
    OrdQuery[] q = ord.parse();
    int n = q.length > 0 && q[q.length - 1].getScheme().equals("view") ? q.length - 1 : q.length;
    return BOrd.make(q, 0, n);
  }
  public BObject get() { return object; }
  public BComponent getComponent() { return object instanceof BComponent ? (BComponent)object : null; }

  private final BOrd ord;
  private final BObject object;
  private OrdTarget base;
}
