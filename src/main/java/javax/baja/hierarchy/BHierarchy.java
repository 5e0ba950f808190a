package javax.baja.hierarchy;

import com.tridium.hierarchy.BHierarchyCacheStatus;
import com.tridium.hierarchy.BHierarchyCachingJob;
import com.tridium.hierarchy.HierarchyCacheBuilder;
import com.tridium.hierarchy.MakeElemUtil;

import javax.baja.naming.BOrd;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A hierarchy: its element is the root of the tree, its level definitions are its children, in
 * order, and its scope says where their queries run.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(name = "scope", type = "BHierarchyScope", defaultValue = "new BHierarchyScope()"),
  @NiagaraProperty(name = "tags", type = "BHierarchyTags", defaultValue = "new BHierarchyTags()"),
  @NiagaraProperty(name = "cacheStatus", type = "BHierarchyCacheStatus", defaultValue = "BHierarchyCacheStatus.notCached",
    flags = Flags.READONLY | Flags.TRANSIENT)
})
public class BHierarchy
  extends BLevelDef
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final Property scope = newProperty(0, new BHierarchyScope(), null);
  public BHierarchyScope getScope() { return (BHierarchyScope)get(scope); }
  public void setScope(BHierarchyScope v) { set(scope, v, null); }

  public static final Property tags = newProperty(0, new BHierarchyTags(), null);
  public BHierarchyTags getTags() { return (BHierarchyTags)get(tags); }
  public void setTags(BHierarchyTags v) { set(tags, v, null); }

  public static final Property cacheStatus = newProperty(Flags.READONLY | Flags.TRANSIENT, BHierarchyCacheStatus.notCached, null);
  public BHierarchyCacheStatus getCacheStatus() { return (BHierarchyCacheStatus)get(cacheStatus); }
  public void setCacheStatus(BHierarchyCacheStatus v) { set(cacheStatus, v, null); }

  public static final Action createCache = newAction(0, null);
  public BOrd createCache() { return (BOrd)invoke(createCache, null, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHierarchy.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * @return the hierarchy's own element, the root of its tree.
   */
  @Override
  public BLevelElem[] getElements(BLevelElem parent, Context cx)
  {
    return new BLevelElem[] { MakeElemUtil.makeHierarchyElem(this, cx) };
  }

  /** @return the first level definition, whose elements are the children of the root. */
  public BLevelDef getFirstLevelDef()
  {
    BLevelDef[] defs = getChildren(BLevelDef.class);
    return defs.length > 0 ? defs[0] : null;
  }

  /**
   * Build the hierarchy's element tree in a caching job.
   * @return the job's ord.
   */
  public BOrd doCreateCache(Context cx)
  {
    return new BHierarchyCachingJob(this, new HierarchyCacheBuilder(this, getHierarchyService())).submit(cx);
  }

  /**
   * Framework calls: 1304 hands over a built cache (root element, element count, size estimate,
   * level defs); the hierarchy's elements are then served from it.
   */
  @Override
  public Object fw(int x, Object a, Object b, Object c, Object d)
  {
    if (x != 1304) return super.fw(x, a, b, c, d);
    cachedRoot = (BLevelElem)a;
    setCacheStatus(BHierarchyCacheStatus.cached);
    return null;
  }

  /** @return the root of the cached tree, or null when the hierarchy is not cached. */
  public BLevelElem getCachedRoot()
  {
    return getCacheStatus() == BHierarchyCacheStatus.cached ? cachedRoot : null;
  }

  @Override
  public BLevelDef getPrevious() { return null; }

  @Override
  public BLevelDef getNext() { return null; }

  private volatile BLevelElem cachedRoot;
}
