/*
 * getElements starts from the parent element's traverse base ord and resolves it; it needs an
 * Entity. It walks every relation of that entity. An endpoint is kept when the relation's id is in
 * the id set for its direction (inbound or outbound) and the endpoint passes the filter
 * expression. Endpoints are collected in a LinkedHashSet, so an endpoint reached twice is kept
 * once, in first-reached order. Each endpoint becomes an element, and the elements are sorted. Any
 * exception, including a failed ord resolve or a bad filter, is logged and gives the empty array.
 */
package javax.baja.hierarchy;

import com.tridium.hierarchy.HierarchyUtil;
import com.tridium.hierarchy.MakeElemUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.naming.BOrd;
import javax.baja.neql.NeqlEntityEvaluator;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Relation;

/**
 * A level of related entities: one element per entity related to the parent element's entity by
 * one of the inbound or outbound relation ids, kept when it passes the filter expression.
 */
@NiagaraType
@NiagaraProperties({
  // A list of qualified relation ids, split by HierarchyUtil.RELATION_ID_SPLIT. Empty means no
  // inbound relation matches.
  @NiagaraProperty(name = "inboundRelationIds", type = "String", defaultValue = ""),
  @NiagaraProperty(name = "outboundRelationIds", type = "String", defaultValue = ""),
  @NiagaraProperty(name = "filterExpression", type = "String", defaultValue = ""),
  @NiagaraProperty(name = "repeatRelation", type = "boolean", defaultValue = "false"),
  @NiagaraProperty(name = "cachingRepeatLimit", type = "int", defaultValue = "10"),
  @NiagaraProperty(name = "sort", type = "BLevelSort", defaultValue = "BLevelSort.ascending")
})
public class BRelationLevelDef
  extends BLevelDef
  implements BIEntityLevelDef
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final Property inboundRelationIds = newProperty(0, "", null);
  public String getInboundRelationIds() { return getString(inboundRelationIds); }
  public void setInboundRelationIds(String v) { setString(inboundRelationIds, v, null); }

  public static final Property outboundRelationIds = newProperty(0, "", null);
  public String getOutboundRelationIds() { return getString(outboundRelationIds); }
  public void setOutboundRelationIds(String v) { setString(outboundRelationIds, v, null); }

  public static final Property filterExpression = newProperty(0, "", null);
  public String getFilterExpression() { return getString(filterExpression); }
  public void setFilterExpression(String v) { setString(filterExpression, v, null); }

  public static final Property repeatRelation = newProperty(0, false, null);
  public boolean getRepeatRelation() { return getBoolean(repeatRelation); }
  public void setRepeatRelation(boolean v) { setBoolean(repeatRelation, v, null); }

  public static final Property cachingRepeatLimit = newProperty(0, 10, null);
  public int getCachingRepeatLimit() { return getInt(cachingRepeatLimit); }
  public void setCachingRepeatLimit(int v) { setInt(cachingRepeatLimit, v, null); }

  public static final Property sort = newProperty(0, BLevelSort.ascending, null);
  public BLevelSort getSort() { return (BLevelSort)get(sort); }
  public void setSort(BLevelSort v) { set(sort, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRelationLevelDef.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public BLevelElem[] getElements(BLevelElem parent, Context cx)
  {
    try
    {
      BOrd base = HierarchyUtil.getTraverseBaseOrd(parent);
      // A parent with no traverse base ord has no related entities.
      if (base == null) return EMPTY_LEVEL_ELEMS;
      // Resolving the ord may throw; the catch below turns that into the empty array.
      BObject baseObj = base.get();
      // Relations can only be read from an Entity, so any other resolved object gives no elements.
      if (!(baseObj instanceof Entity)) return EMPTY_LEVEL_ELEMS;

      Set<String> inbound = ids(getInboundRelationIds());
      Set<String> outbound = ids(getOutboundRelationIds());
      String filter = getFilterExpression().trim();
      // An empty filter accepts every endpoint. Otherwise the NEQL predicate is built once with
      // the caller's context and tested on each endpoint.
      Predicate<Entity> accept = filter.isEmpty() ? e -> true : NeqlEntityEvaluator.makePredicate(filter, cx);

      // The order of first insertion is kept so that sort none shows endpoints in relation order.
      Set<Entity> related = new LinkedHashSet<>();
      for (Relation relation : ((Entity)baseObj).relations().getAll())
      {
        // Ids are compared by qualified name, the same form the id lists use.
        String id = relation.getId().getQName();
        // The relation's direction picks the set. For example, an id listed only in
        // outboundRelationIds never matches an inbound relation with that id.
        if ((relation.isInbound() ? inbound : outbound).contains(id) && accept.test(relation.getEndpoint()))
        {
          related.add(relation.getEndpoint());
        }
      }

      List<BLevelElem> elems = new ArrayList<>();
      Map<String, BIcon> iconCache = new HashMap<>();
      for (Entity entity : related)
      {
        // Unlike BQueryLevelDef, the caller's context goes straight to each element, not a built
        // query context.
        elems.add(MakeElemUtil.makeEntityElem(entity, this, parent, iconCache, cx));
      }
      BLevelElem[] result = elems.toArray(EMPTY_LEVEL_ELEMS);
      // Sorting happens after de-duplication, on the final array.
      sortElems(result, getSort());
      return result;
    }
    catch (Exception e)
    {
      // Logs the definition's name with the exception.
      LOGGER.log(Level.SEVERE, e, () -> "Could not resolve elements for " + getName());
      return EMPTY_LEVEL_ELEMS;
    }
  }

  // Trims the whole list before splitting and drops empty pieces. So "" or "  " yields an empty
  // set, not a set holding "".
  private static Set<String> ids(String list)
  {
    Set<String> ids = new LinkedHashSet<>();
    for (String id : HierarchyUtil.RELATION_ID_SPLIT.split(list.trim()))
    {
      if (!id.isEmpty()) ids.add(id);
    }
    return ids;
  }

  // The same named logger as BQueryLevelDef and BHierarchyService.
  private static final Logger LOGGER = Logger.getLogger("hierarchy");
}
