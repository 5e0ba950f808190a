package javax.baja.hierarchy;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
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
  extends BObject
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLevelElem.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BLevelElem(BLevelDef levelDef, BLevelElem parent, String name, BIcon icon, BFacets contextParams, BFacets tags)
  {
    this.levelDef = levelDef;
    this.parent = parent;
    this.name = name;
    this.icon = icon;
    this.contextParams = contextParams == null ? BFacets.NULL : contextParams;
    this.tags = tags == null ? BFacets.NULL : tags;
  }

  public BLevelDef getLevelDef() { return levelDef; }
  public BLevelElem getNavParent() { return parent; }
  public String getElemName() { return name; }
  @Override
  public BIcon getIcon() { return icon; }
  public BFacets getContextParams() { return contextParams; }
  public BFacets getElemTags() { return tags; }

  /** @return the NEQL predicate that narrows the next level's query to this element. */
  public String getChildPredicate()
  {
    Object p = contextParams.get("childPredicate");
    return p instanceof BString ? ((BString)p).getString() : null;
  }

  /** @return the ord of the entity of an entity element, else the null ord. */
  public BOrd getEntityOrd()
  {
    Object o = contextParams.get("entityOrd");
    return o instanceof BOrd ? (BOrd)o : BOrd.NULL;
  }

  public BOrd getHierarchyOrd()
  {
    Object o = contextParams.get("hierarchyOrd");
    return o instanceof BOrd ? (BOrd)o : BOrd.NULL;
  }

  /** Framework calls: 1303 gives the level definition of the element. */
  public Object fw(int x)
  {
    return x == 1303 ? levelDef : null;
  }

  @Override
  public String toString(Context cx)
  {
    return name;
  }

  private final BLevelDef levelDef;
  private final BLevelElem parent;
  private final String name;
  private final BIcon icon;
  private final BFacets contextParams;
  private final BFacets tags;
}
