package javax.baja.hierarchy;

import com.tridium.hierarchy.HierarchyUtil;
import com.tridium.hierarchy.MakeElemUtil;
import com.tridium.hierarchy.QueryUtil;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.data.BIDataValue;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.user.BUser;
import javax.baja.util.CloseableIterator;

/**
 * BGroupLevelDef is used to group results from a child level by a tag value,
 * e.g. point_equipRef.
 */
@NiagaraType
@NiagaraProperties(
  {
    @NiagaraProperty(
      name = "groupBy",
      type = "String",
      defaultValue = ""
    ),
    @NiagaraProperty(
      name = "includeEmptyGroups",
      type = "boolean",
      defaultValue = "false"
    ),
    @NiagaraProperty(
      name = "sort",
      type = "BLevelSort",
      defaultValue = "BLevelSort.ascending"
    ),
    @NiagaraProperty(
      name = "tags",
      type = "BHierarchyTags",
      defaultValue = "new BHierarchyTags()"
    ),
  }
)
public class BGroupLevelDef
  extends BLevelDef
  implements BIGroupingLevelDef
{
//region Properties

  /**
   * Slot for the {@code groupBy} property.
   * The tag name whose values the elements are grouped by.
   */
  public static final Property groupBy = newProperty(0, "", null);

  /**
   * Get the {@code groupBy} property.
   * The tag name whose values the elements are grouped by.
   */
  public String getGroupBy() { return getString(groupBy); }

  /**
   * Set the {@code groupBy} property.
   * The tag name whose values the elements are grouped by.
   */
  public void setGroupBy(String v) { setString(groupBy, v, null); }

  /**
   * Slot for the {@code includeEmptyGroups} property.
   */
  public static final Property includeEmptyGroups = newProperty(0, false, null);

  /**
   * Get the {@code includeEmptyGroups} property.
   */
  public boolean getIncludeEmptyGroups() { return getBoolean(includeEmptyGroups); }

  /**
   * Set the {@code includeEmptyGroups} property.
   */
  public void setIncludeEmptyGroups(boolean v) { setBoolean(includeEmptyGroups, v, null); }

  /**
   * Slot for the {@code sort} property.
   */
  public static final Property sort = newProperty(0, BLevelSort.ascending, null);

  /**
   * Get the {@code sort} property.
   */
  public BLevelSort getSort() { return (BLevelSort)get(sort); }

  /**
   * Set the {@code sort} property.
   */
  public void setSort(BLevelSort v) { set(sort, v, null); }

  /**
   * Slot for the {@code tags} property.
   * {@link BHierarchyTags}
   */
  public static final Property tags = newProperty(0, new BHierarchyTags(), null);

  /**
   * Get the {@code tags} property.
   * {@link BHierarchyTags}
   */
  public BHierarchyTags getTags() { return (BHierarchyTags)get(tags); }

  /**
   * Set the {@code tags} property.
   * {@link BHierarchyTags}
   */
  public void setTags(BHierarchyTags v) { set(tags, v, null); }

//endregion Properties

//region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BGroupLevelDef.class);

  private static final Logger LOGGER = Logger.getLogger("hierarchy");

//endregion Type

//region Methods

  @Override
  public BLevelElem[] getElements(BLevelElem parent, Context cx)
  {
    try
    {
      // The grouping base is the query that this level's elements are drawn from, built with the
      // parent element.
      String groupingBase = HierarchyUtil.getGroupingBase(this, true, parent);
      // The groupBy name is trimmed because it is used in the NEQL query and as a tag id.
      String groupByStr = getGroupBy().trim();
      // Query the grouping base for entities carrying the groupBy tag
      String neql = "neql:" + groupingBase + '(' + groupByStr + ')';
      // When empty groups are excluded, each entity must also match the next level's query, so
      // that only groups with children appear.
      if (!getIncludeEmptyGroups()) {
        // Add next level groupby tag query to only return elements that are
        // compatible with the next level(s).
        Optional<String> excludeEmptiesQuery = HierarchyUtil.getExcludeEmptyGroupsQuery(this);
        if(excludeEmptiesQuery.isPresent()) {
          neql += excludeEmptiesQuery.get();
        }
        else {
          // An unresolvable following level yields no groups at all instead of groups that might
          // turn out empty.
          LOGGER.warning(() -> "Could not resolve elements for " + getName() + " because a subsequent level def is not valid.");
          return EMPTY_LEVEL_ELEMS;
        }
      }

      if(LOGGER.isLoggable(Level.FINE)) {
        LOGGER.fine("BGroupLevelDef(" + this.getName() + ").getElements: " + neql);
      }

      BOrd neqlQuery = BOrd.make(neql);
      BUser user = HierarchyUtil.getUser();

      // The distinctTag setting asks the query for entities that are distinct by the groupBy tag
      // value.
      AbstractMap.SimpleEntry<String, BIDataValue> groupBySetting = new AbstractMap.SimpleEntry<>("distinctTag", BString.make(groupByStr));
      Context queryContext = HierarchyUtil.createQueryContext(user, cx, parent, groupBySetting);

      LinkedHashMap<String, BLevelElem> groupElems = new LinkedHashMap<>();

      // The query is bounded by the hierarchy service timeout, and try-with-resources closes the
      // iterator even when processing throws.
      try(CloseableIterator<Entity> queryResults = QueryUtil.resolveQueryOnScopes(this, neqlQuery, null, getHierarchyService().getHierarchyTimeout(), queryContext)) {
        final BIcon groupIcon = MakeElemUtil.getGroupIcon(this);
        // The Id is built once outside the loop because it is the same for every entity.
        final Id groupByTagId = Id.newId(groupByStr);
        while (queryResults.hasNext()) {
          Entity entity = queryResults.next();
          Optional<BIDataValue> groupTagValue = entity.tags().get(groupByTagId);
          // Entities without the groupBy tag are skipped, although the query asked for that tag.
          if(groupTagValue.isPresent()) {
            String groupName = MakeElemUtil.getGroupName(groupTagValue.get(), queryContext);
            // Keep track of the unique group values.
            groupElems.computeIfAbsent(groupName, k -> MakeElemUtil.makeGroupElem(this, parent, groupingBase, groupName, groupTagValue.get(), groupIcon));
          }
        }
      }

      // The LinkedHashMap keeps the order in which groups were first found, and sortElems then
      // reorders them by the sort property.
      BLevelElem[] levelElems = groupElems.values().toArray(new BLevelElem[groupElems.size()]);
      sortElems(levelElems, getSort());
      return levelElems;
    }
    catch(Exception e)
    {
      // Any failure is logged and turns into an empty result, so callers never see the exception.
      LOGGER.log(Level.SEVERE, e, () -> "Could not resolve elements for " + getName());
    }
    return EMPTY_LEVEL_ELEMS;
  }

//endregion Methods

  /**
   * @see BObject#toString(Context)
   */
  @Override
  public String toString(Context cx)
  {
    return "Group Level Def groupBy:  " + getGroupBy();
  }
}
