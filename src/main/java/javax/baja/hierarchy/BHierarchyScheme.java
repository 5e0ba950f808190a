package javax.baja.hierarchy;

import javax.baja.naming.BOrdScheme;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHierarchyScheme is the "hierarchy" ord scheme: its queries name an element of a hierarchy of
 * the hierarchy service by its path.
 */
@NiagaraType
@NiagaraSingleton
public final class BHierarchyScheme
  extends BOrdScheme
{
  public static final BHierarchyScheme INSTANCE = new BHierarchyScheme();

  private BHierarchyScheme() { super("hierarchy"); }

  public OrdQuery parse(String body) { return new HierarchyQuery(body); }

  /** The element the query names, found through the station's hierarchy service. */
  public OrdTarget resolve(OrdTarget base, OrdQuery query)
  {
    BHierarchyService service = (BHierarchyService)Sys.getService(BHierarchyService.TYPE);
    return new OrdTarget(base, service.resolveHierarchyLevelElem(query instanceof HierarchyQuery ? (HierarchyQuery)query : new HierarchyQuery(query.getBody())));
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHierarchyScheme.class);
}
