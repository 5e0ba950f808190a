/*
 * getElements builds an NEQL ord by joining the grouping base with the trimmed query in
 * parentheses. It runs that ord over the hierarchy's scopes, using the service's hierarchy
 * timeout. It then turns each found entity into an element and sorts the elements. Any exception
 * is logged as severe and gives the empty array, so a caller sees a failed query the same way as
 * one that matched nothing.
 */
package javax.baja.hierarchy;

import com.tridium.hierarchy.HierarchyUtil;
import com.tridium.hierarchy.MakeElemUtil;
import com.tridium.hierarchy.QueryUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.util.CloseableIterator;

/**
 * A level of entities: one element per entity its NEQL query finds in the hierarchy's scopes,
 * narrowed by the groups above it when includeGroupingQueries is set.
 */
@NiagaraType
@NiagaraProperties({
  // Wrapped in parentheses and trimmed before use. For example, " a and b " becomes "(a and b)"
  // after the grouping base.
  @NiagaraProperty(name = "query", type = "String", defaultValue = ""),
  @NiagaraProperty(name = "includeGroupingQueries", type = "boolean", defaultValue = "true"),
  @NiagaraProperty(name = "sort", type = "BLevelSort", defaultValue = "BLevelSort.ascending")
})
public class BQueryLevelDef
  extends BLevelDef
  implements BIEntityLevelDef
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final Property query = newProperty(0, "", null);
  public String getQuery() { return getString(query); }
  public void setQuery(String v) { setString(query, v, null); }

  public static final Property includeGroupingQueries = newProperty(0, true, null);
  public boolean getIncludeGroupingQueries() { return getBoolean(includeGroupingQueries); }
  public void setIncludeGroupingQueries(boolean v) { setBoolean(includeGroupingQueries, v, null); }

  public static final Property sort = newProperty(0, BLevelSort.ascending, null);
  public BLevelSort getSort() { return (BLevelSort)get(sort); }
  public void setSort(BLevelSort v) { set(sort, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BQueryLevelDef.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public BLevelElem[] getElements(BLevelElem parent, Context cx)
  {
    try
    {
      // When includeGroupingQueries is false, the groups above are asked not to narrow this query.
      String groupingBase = HierarchyUtil.getGroupingBase(this, getIncludeGroupingQueries(), parent);
      BOrd neqlQuery = BOrd.make("neql:" + groupingBase + '(' + getQuery().trim() + ')');
      // The query context is built from the current user, the caller's context and the parent
      // element. It is also passed to every element built below.
      Context queryContext = HierarchyUtil.createQueryContext(HierarchyUtil.getUser(), cx, parent);
      List<BLevelElem> elems = new ArrayList<>();
      // One icon cache per call, shared by all entities of this level.
      Map<String, BIcon> iconCache = new HashMap<>();
      // Try-with-resources closes the result iterator even when building an element throws.
      try (CloseableIterator<Entity> results = QueryUtil.resolveQueryOnScopes(this, neqlQuery,
        HierarchyUtil.getTraverseBaseOrd(parent), getHierarchyService().getHierarchyTimeout(), queryContext))
      {
        while (results.hasNext())
        {
          elems.add(MakeElemUtil.makeEntityElem(results.next(), this, parent, iconCache, queryContext));
        }
      }
      BLevelElem[] result = elems.toArray(EMPTY_LEVEL_ELEMS);
      // Sorts in place by name, or keeps the result order when the sort is none.
      sortElems(result, getSort());
      return result;
    }
    catch (Exception e)
    {
      // The message is built only if the level is logged.
      LOGGER.log(Level.SEVERE, e, () -> "Could not resolve elements for " + getName());
      return EMPTY_LEVEL_ELEMS;
    }
  }

  // Same logger name as BHierarchyService.log, so Logger.getLogger returns the same logger.
  private static final Logger LOGGER = Logger.getLogger("hierarchy");
}
