// Stand-in for the framework naming (javax.baja.naming): what an ord resolved to.
package javax.baja.naming;

import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;

public class OrdTarget
  implements javax.baja.sys.Context
{
  OrdTarget(BOrd ord, BObject object) { this.ord = ord; this.object = object; }
  /** A target reached from a base target (the base's ord is kept); with no object, of the base's object. */
  public OrdTarget(OrdTarget base, BObject object) { this(base == null ? BOrd.NULL : base.getOrd(), object == null && base != null ? base.get() : object); this.base = base; }

  /** A target of the same object as the base (a context made on a base target). */
  public OrdTarget(OrdTarget base) { this(base, base == null ? null : base.get()); }

  public OrdTarget getBaseOrdTarget() { return base; }
  public javax.baja.sys.Context getBase() { return base; }

  /** The complex holding the target as a property (set by a slot ord, else the target's own parent). */
  public javax.baja.sys.BComplex getParent()
  {
    if (parent != null) return parent;
    return object instanceof javax.baja.sys.BComplex ? ((javax.baja.sys.BComplex)object).getParent() : null;
  }

  /** The property of the parent that holds the target, or null. */
  public javax.baja.sys.Property getPropertyInParent()
  {
    if (slot instanceof javax.baja.sys.Property) return (javax.baja.sys.Property)slot;
    if (slot == null && object instanceof javax.baja.sys.BComplex) return ((javax.baja.sys.BComplex)object).getPropertyInParent();
    return null;
  }

  /** The slot of the nearest component that the target is (or is inside of); null for a component itself. */
  public javax.baja.sys.Slot getSlotInComponent()
  {
    if (object instanceof BComponent) return null;
    if (slot != null && parent instanceof BComponent) return slot;
    javax.baja.sys.Property[] path = getPropertyPathInComponent();
    return path == null ? slot : path[0];
  }

  /** The properties from the nearest component down to the target; null for a component or a non-property. */
  public javax.baja.sys.Property[] getPropertyPathInComponent()
  {
    if (object instanceof BComponent) return null;
    java.util.ArrayList<javax.baja.sys.Property> path = new java.util.ArrayList<>();
    javax.baja.sys.Property p = getPropertyInParent();
    javax.baja.sys.BComplex c = getParent();
    while (p != null)
    {
      path.add(0, p);
      if (c == null || c instanceof BComponent) break;
      p = c.getPropertyInParent();
      c = c.getParent();
    }
    return path.isEmpty() ? null : path.toArray(new javax.baja.sys.Property[0]);
  }

  /** The target if a component, else the nearest component that holds the target (a property or action), or null. */
  public BComponent getComponent()
  {
    if (object instanceof BComponent) return (BComponent)object;
    for (javax.baja.sys.BComplex c = getParent(); c != null; c = c.getParent())
      if (c instanceof BComponent) return (BComponent)c;
    return null;
  }

  OrdTarget at(javax.baja.sys.BComplex parent, javax.baja.sys.Slot slot) { this.parent = parent; this.slot = slot; return this; }
  private javax.baja.sys.BComplex parent;
  private javax.baja.sys.Slot slot;
  /** The stand-in has no permission model: every target may be read and written. */
  public boolean canRead() { return true; }
  public boolean canWrite() { return true; }
  /** The user's permissions on the target: all, with no permission model. */
  public javax.baja.security.BPermissions getPermissionsForTarget() { return javax.baja.security.BPermissions.all; }
  public javax.baja.sys.BFacets getFacets() { return facets; }
  private javax.baja.sys.BFacets facets = javax.baja.sys.BFacets.NULL;
  /** A target of the same object with the given facets laid over the target's own. */
  public static OrdTarget makeWithFacets(OrdTarget target, javax.baja.sys.BFacets facets) { return makeWithFacets(target, target.get(), facets); }
  /** A target of the object reached from the base, with the given facets laid over the base's. */
  public static OrdTarget makeWithFacets(OrdTarget base, BObject object, javax.baja.sys.BFacets facets)
  {
    OrdTarget t = new OrdTarget(base, object);
    t.facets = javax.baja.sys.BFacets.make(base == null ? javax.baja.sys.BFacets.NULL : base.getFacets(), facets);
    return t;
  }
  /** The ord's view query, or null. */
  public ViewQuery getViewQuery()
  {
    if (getOrd() == null || getOrd().isNull()) return null;
    for (OrdQuery q : getOrd().parse()) if (q instanceof ViewQuery) return (ViewQuery)q;
    return null;
  }

  public BOrd getOrd() { return ord; }

  /** The number of queries of the target's ord, and each of them (parsed once). */
  public int depth() { return queries().length; }
  public OrdQuery queryAt(int index) { return queries()[index]; }
  private synchronized OrdQuery[] queries() { if (parsed == null) parsed = ord.parse(); return parsed; }
  private OrdQuery[] parsed;

  /** The space the target is in: a space itself, else the component space of a component; null for none. */
  public javax.baja.space.BSpace getSpace()
  {
    BObject o = get();
    if (o instanceof javax.baja.space.BSpace) return (javax.baja.space.BSpace)o;
    return o instanceof BComponent ? ((BComponent)o).getComponentSpace() : null;
  }
  /** The queries of the target's ord. */
  public OrdQuery[] getOrdQueries() { return ord.isNull() ? new OrdQuery[0] : ord.parse(); }

  /** The ord without a trailing view query. */
  public BOrd getOrdWithoutViewQuery()
  {
    OrdQuery[] q = getOrd().parse();
    int n = q.length > 0 && q[q.length - 1].getScheme().equals("view") ? q.length - 1 : q.length;
    return BOrd.make(q, 0, n);
  }
  public BObject get() { return object; }
  /** The file path of the target when it is a file, else null. */
  public javax.baja.file.FilePath getFilePath() { BObject o = get(); return o instanceof javax.baja.file.BIFile ? ((javax.baja.file.BIFile)o).getFilePath() : null; }
  public BObject getObject() { return object; }
  /** The object whose permissions guard the target: the target itself. */
  public BObject getSecurityTarget() { return object; }

  private final BOrd ord;
  private final BObject object;
  private OrdTarget base;
}
