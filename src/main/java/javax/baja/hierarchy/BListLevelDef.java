/*
 * Builds one element for each BNamedGroupDef child, in child order, and then sorts them by the
 * sort property. Each element is made by MakeElemUtil.makeListElem from the group, the parent
 * element, the group's icon and a grouping base. The grouping base is computed once for the parent
 * and shared by every group.
 */
package javax.baja.hierarchy;

import com.tridium.hierarchy.HierarchyUtil;
import com.tridium.hierarchy.MakeElemUtil;

import java.util.ArrayList;
import java.util.List;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A level of fixed groups: one element per named group definition under it.
 */
@NiagaraType
@NiagaraProperties({
  // With none, groups keep the order in which they sit under this definition.
  @NiagaraProperty(name = "sort", type = "BLevelSort", defaultValue = "BLevelSort.none"),
  @NiagaraProperty(name = "tags", type = "BHierarchyTags", defaultValue = "new BHierarchyTags()")
})
public class BListLevelDef
  extends BLevelDef
  implements BIGroupingLevelDef
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final Property sort = newProperty(0, BLevelSort.none, null);
  public BLevelSort getSort() { return (BLevelSort)get(sort); }
  public void setSort(BLevelSort v) { set(sort, v, null); }

  public static final Property tags = newProperty(0, new BHierarchyTags(), null);
  public BHierarchyTags getTags() { return (BHierarchyTags)get(tags); }
  public void setTags(BHierarchyTags v) { set(tags, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BListLevelDef.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public BLevelElem[] getElements(BLevelElem parent, Context cx)
  {
    // Grouping queries are always included here. The list level has no switch like
    // BQueryLevelDef's.
    String groupingBase = HierarchyUtil.getGroupingBase(this, true, parent);
    List<BLevelElem> elems = new ArrayList<>();
    // Only BNamedGroupDef children count. With none, the result is the empty array.
    for (BNamedGroupDef group : getChildren(BNamedGroupDef.class))
    {
      elems.add(MakeElemUtil.makeListElem(this, group, parent, MakeElemUtil.getGroupIcon(group), groupingBase, cx));
    }
    BLevelElem[] result = elems.toArray(EMPTY_LEVEL_ELEMS);
    // Sorts the array in place.
    sortElems(result, getSort());
    return result;
  }
}
