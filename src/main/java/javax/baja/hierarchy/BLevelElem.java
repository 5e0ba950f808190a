package javax.baja.hierarchy;

import java.util.ArrayList;
import java.util.List;

import javax.baja.category.BCategoryMask;
import javax.baja.nav.BINavNode;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * An element of a hierarchy level: a hierarchy, a group or an entity. Its context params carry
 * what the next level needs: the child predicate, the entity ord, the hierarchy ord and the path
 * of its level definition.
 */
@NiagaraType
public class BLevelElem
  extends BStruct
  implements BINavNode
{
  /** The element's name. */
  public static final Property elemName = newProperty(0, "", null);
  /** What the next level needs (child predicate, entity ord, hierarchy ord, level definition path). */
  public static final Property contextParams = newProperty(0, BFacets.NULL, null);
  /** The element's tags. */
  public static final Property elemTags = newProperty(0, BFacets.NULL, null);

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLevelElem.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /** An element as it arrives from another station: name, context params and tags only. */
  public BLevelElem() {}

  public BLevelElem(BLevelDef levelDef, BLevelElem parent, String name, BIcon icon, BFacets contextParams, BFacets tags)
  {
    this.levelDef = levelDef;
    this.parent = parent;
    this.icon = icon;
    setString(elemName, name == null ? "" : name, null);
    set(BLevelElem.contextParams, contextParams == null ? BFacets.NULL : contextParams, null);
    set(elemTags, tags == null ? BFacets.NULL : tags, null);
  }

  public BLevelDef getLevelDef() { return levelDef; }
  @Override
  public BLevelElem getNavParent() { return parent; }
  public String getElemName() { return getString(elemName); }
  @Override
  public BIcon getIcon() { return icon; }
  public BFacets getContextParams() { return (BFacets)get(contextParams); }
  public BFacets getElemTags() { return (BFacets)get(elemTags); }

  /** @return the NEQL predicate that narrows the next level's query to this element. */
  public String getChildPredicate()
  {
    Object p = getContextParams().get("childPredicate");
    return p instanceof BString ? ((BString)p).getString() : null;
  }

  /** @return the ord of the entity of an entity element, else the null ord. */
  public BOrd getEntityOrd()
  {
    Object o = getContextParams().get("entityOrd");
    return o instanceof BOrd ? (BOrd)o : BOrd.NULL;
  }

  public BOrd getHierarchyOrd()
  {
    Object o = getContextParams().get("hierarchyOrd");
    return o instanceof BOrd ? (BOrd)o : BOrd.NULL;
  }

  /** Framework calls: 1303 gives the level definition of the element. */
  public Object fw(int x)
  {
    return x == 1303 ? levelDef : null;
  }

  /** Framework calls: 1301 makes this a node of a cached tree (a null child) or adds a cached child. */
  @Override
  public Object fw(int x, Object a, Object b, Object c, Object d)
  {
    if (x != 1301) return super.fw(x, a, b, c, d);
    if (children == null) children = new ArrayList<>();
    if (a instanceof BLevelElem) children.add((BLevelElem)a);
    return null;
  }

  /** The cached children of the element, or null when the element is not in a cached tree. */
  public BLevelElem[] getCachedChildren()
  {
    return children == null ? null : children.toArray(new BLevelElem[0]);
  }

  public BCategoryMask getAppliedCategoryMask() { return categoryMask; }
  public void setCategoryMask(BCategoryMask mask, Context cx) { categoryMask = mask; }

  @Override
  public String getNavName() { return SlotPath.escape(getElemName()); }
  @Override
  public BOrd getNavOrd() { return getHierarchyOrd(); }
  @Override
  public BINavNode[] getNavChildren() { return children == null ? new BINavNode[0] : children.toArray(new BINavNode[0]); }

  @Override
  public String toString(Context cx)
  {
    return getElemName();
  }

  private BLevelDef levelDef;
  private BLevelElem parent;
  private BIcon icon;
  private List<BLevelElem> children;
  private BCategoryMask categoryMask = BCategoryMask.NULL;
}
