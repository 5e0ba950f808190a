package javax.baja.hierarchy;

import java.util.Arrays;
import java.util.Comparator;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A level of a hierarchy. The level definitions of a hierarchy are its children, in order: the
 * elements of one level are the parents of the next level's elements.
 */
@NiagaraType
@NiagaraProperty(name = "queryContext", type = "BFacets", defaultValue = "BFacets.NULL")
public abstract class BLevelDef
  extends BComponent
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final Property queryContext = newProperty(0, BFacets.NULL, null);
  public BFacets getQueryContext() { return (BFacets)get(queryContext); }
  public void setQueryContext(BFacets v) { set(queryContext, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLevelDef.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * @return the elements of this level under the parent element.
   */
  public abstract BLevelElem[] getElements(BLevelElem parent, Context cx);

  /**
   * @return the hierarchy this level belongs to.
   */
  public BHierarchy getHierarchy()
  {
    for (BComplex c = this; c != null; c = c.getParent())
    {
      if (c instanceof BHierarchy) return (BHierarchy)c;
    }
    return null;
  }

  public BHierarchyService getHierarchyService()
  {
    return (BHierarchyService)Sys.getService(BHierarchyService.TYPE);
  }

  /** @return the level before this one in its hierarchy, or null for the first. */
  public BLevelDef getPrevious()
  {
    BLevelDef[] defs = siblings();
    int i = Arrays.asList(defs).indexOf(this);
    return i > 0 ? defs[i - 1] : null;
  }

  /** @return the level after this one in its hierarchy, or null for the last. */
  public BLevelDef getNext()
  {
    BLevelDef[] defs = siblings();
    int i = Arrays.asList(defs).indexOf(this);
    return i >= 0 && i + 1 < defs.length ? defs[i + 1] : null;
  }

  private BLevelDef[] siblings()
  {
    BComplex parent = getParent();
    return parent instanceof BComponent ? ((BComponent)parent).getChildren(BLevelDef.class) : new BLevelDef[0];
  }

  /**
   * Sort the elements by name in the given order.
   */
  protected static void sortElems(BLevelElem[] elems, BLevelSort sort)
  {
    Comparator<BLevelElem> byName = Comparator.comparing(BLevelElem::getElemName, String.CASE_INSENSITIVE_ORDER);
    if (sort == BLevelSort.ascending) Arrays.sort(elems, byName);
    else if (sort == BLevelSort.descending) Arrays.sort(elems, byName.reversed());
  }

  public static final BLevelElem[] EMPTY_LEVEL_ELEMS = new BLevelElem[0];

  /** The element tag holding the element's display name. */
  public static final String DISPLAY_NAME_TAG_NAME = "displayName";
}
