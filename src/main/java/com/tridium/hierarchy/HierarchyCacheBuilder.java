package com.tridium.hierarchy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.logging.Level;

import javax.baja.category.BCategoryMask;
import javax.baja.data.BIDataValue;
import javax.baja.hierarchy.BGroupLevelDef;
import javax.baja.hierarchy.BHierarchy;
import javax.baja.hierarchy.BHierarchyService;
import javax.baja.hierarchy.BIEntityLevelDef;
import javax.baja.hierarchy.BIGroupingLevelDef;
import javax.baja.hierarchy.BLevelDef;
import javax.baja.hierarchy.BLevelElem;
import javax.baja.hierarchy.BListLevelDef;
import javax.baja.hierarchy.BNamedGroupDef;
import javax.baja.hierarchy.BQueryLevelDef;
import javax.baja.hierarchy.BRelationLevelDef;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.neql.AstNode;
import javax.baja.neql.Expression;
import javax.baja.neql.NeqlEntityEvaluator;
import javax.baja.neql.NeqlQuery;
import javax.baja.neql.Select;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.tag.Tags;
import javax.baja.util.CloseableIterator;
import javax.baja.util.CloseableIteratorWrapper;

/**
 * Builds a tree of BLevelElems by traversing and resolving the BLevelDefs of
 * a hierarchy, and estimates the memory size of the built cache.
 */
public class HierarchyCacheBuilder
  implements IHierarchyCacheBuilder
{
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
  public HierarchyCacheBuilder(BHierarchy hierarchy, BHierarchyService hierarchyService)
  {
    this.hierarchy = hierarchy;
    this.hierarchyService = hierarchyService;
  }

////////////////////////////////////////////////////////////////
// Cache Building
////////////////////////////////////////////////////////////////

  /**
   * Build the BLevelElem tree starting from the topmost hierarchy.
   * @param context a Baja context object
   * @return the new root LevelElem object
   * @throws Exception if an error occurs processing any of the level defs
   */
  @Override
  public BLevelElem buildCache(Context context) throws Exception
  {
    // Get an array containing all level defs
    allDefs = hierarchy.getChildren(BLevelDef.class);

    BLevelElem root = MakeElemUtil.makeHierarchyElem(hierarchy, context);

    root.fw(1301, null, null, null, null);

    cachedElems.add(root);

    ArrayList<BIGroupingLevelDef> groupingDefs = new ArrayList<>();
    // Collects the grouping defs that lead the hierarchy; the returned index is the first def
    // after them, which must be an entity def for building to go on.
    int defIndex = gatherGroupingDefs(0, groupingDefs);

    // If the grouping defs are invalid or no entity def follows them, the cache is only the root
    // element with no children, and the size estimate is still computed.
    if (areGroupingDefsValid(groupingDefs) &&
      defIndex < allDefs.length &&
      allDefs[defIndex] instanceof BIEntityLevelDef)
    {
      BIEntityLevelDef nextDef = (BIEntityLevelDef) allDefs[defIndex];
      processEntityDef(nextDef, root, groupingDefs, defIndex + 1, 0, context);
    }

    estimateCacheSize();

    return root;
  }

////////////////////////////////////////////////////////////////
// Cache building attributes
////////////////////////////////////////////////////////////////

  /**
   * @return the number of built cache elements
   */
  public int getElemCount() { return cachedElems.size(); }

  /**
   * @return estimated size of built cache elements
   */
  public long getCacheSizeEstimate() { return cacheSizeEstimate; }

  /**
   * @return array of LevelDefs
   */
  public BLevelDef[] getLevelDefs() { return allDefs; }

////////////////////////////////////////////////////////////////
// Cache building helpers
////////////////////////////////////////////////////////////////

  /**
   * Starting from current defIndex, fill in given groupingDefs array list with
   * any BIGroupingLevelDefs that are sequential. Stop when first entity level
   * def is found.
   * @param defIndex index of the first of the grouping level defs to be found
   * @param groupingDefs empty ArrayList to be filled with BIGroupingLevelDefs.
   * The ArrayList is used both on entry(input) and return(output).
   * @return the defIndex of the next entity level def if there is one.
   */
  private int gatherGroupingDefs(int defIndex, ArrayList<BIGroupingLevelDef> groupingDefs)
  {
    for (int i = defIndex; i < allDefs.length; i++)
    {
      BLevelDef def = allDefs[i];
      if (def instanceof BIGroupingLevelDef)
        groupingDefs.add((BIGroupingLevelDef) def);
      else
        break;
    }
    // The index is derived from the list size, so groupingDefs must be empty on entry; e.g.
    // defIndex 2 with three grouping defs gathered returns 5.
    return defIndex + groupingDefs.size();
  }

  /**
   * Process current entity def by adding found entities to parent elem, and
   * by continuing on to the next entity def if there is one.
   * @param entityDef current BIEntityLevelDef to be processed.
   * @param parent   parent of resolved entities created from entityDef
   * @param groupingDefs array list of the grouping levels that precede the
   * current entityDef.
   * @param defIndex current level def index. This is used to continue building
   * after all of the current levels have been processed.
   * @throws Exception if the query in the entityDef cannot be executed
   */
  private void processEntityDef(BIEntityLevelDef entityDef, BLevelElem parent,
                                ArrayList<BIGroupingLevelDef> groupingDefs,
                                int defIndex, int relationRepeat, Context context)
    throws Exception
  {
    // Get list of the next grouping levels, and the entity level after that.
    // The next grouping levels are used each time a new entity element is made
    // or reused.
    BIEntityLevelDef     nextDef         = null;
    ArrayList<BIGroupingLevelDef> nextGroupingDefs = new ArrayList<>();
    // Stays -1 when the current entity def is the last def; nextDef then stays null and recursion
    // stops at this level.
    int nextIndex = -1;
    if (defIndex < allDefs.length)
    {
      nextIndex = gatherGroupingDefs(defIndex, nextGroupingDefs);
      if (areGroupingDefsValid(nextGroupingDefs) &&
        nextIndex < allDefs.length &&
        allDefs[nextIndex] instanceof BIEntityLevelDef)
      {
        nextDef = (BIEntityLevelDef) allDefs[nextIndex];
        // Moves past the entity def so that nextIndex points at the first def below it, ready for
        // the next gatherGroupingDefs call.
        nextIndex++;
      }
    }

    // Resolve current defs entities to the constructed BLevelElem list
    CloseableIterator<Entity> queryResults = null;
    try
    {
      Context queryContext = context;
      // The parent's context params are layered over the caller's context so the query is scoped
      // to the parent element; the root call passes a non-null parent, so this always applies
      // there.
      if (parent != null)
        queryContext = new BasicContext(context, parent.getContextParams());

      boolean includeGroupingQueries;
      int cachingRepeatLimit;
      if (entityDef instanceof BQueryLevelDef)
      {
        BQueryLevelDef queryDef = (BQueryLevelDef) entityDef;
        includeGroupingQueries = queryDef.getIncludeGroupingQueries();

        // Query defs never repeat, so a limit of 0 keeps the relationRepeat check from ever
        // allowing recursion on the same def.
        cachingRepeatLimit = 0;

        // prefix query with any grouping query
        String groupingBase = "";
        if (includeGroupingQueries)
          groupingBase = generateGroupingBase(groupingDefs);

        // With grouping queries on, each grouping condition is joined in front with "and", e.g.
        // "neql: (a) and (b) and (q)"; otherwise the prefix is empty and the query is "neql: (q)".
        String neql = "neql: " + groupingBase + '(' + queryDef.getQuery() + ')';

        BHierarchyService.log.fine(() -> "HierarchyCacheBuilder.getAllElements: processEntityDef query=" + neql);
        if (BHierarchyService.log.isLoggable(Level.FINE))
          BHierarchyService.log.fine("  context=" + queryContext.getFacets());

        queryResults = QueryUtil.resolveQueryOnScopes(queryDef, BOrd.make(neql),
                                                      null, hierarchyService.getHierarchyTimeout(),
                                                      queryContext);
      }
      else if (entityDef instanceof BRelationLevelDef)
      {
        BRelationLevelDef relationDef = (BRelationLevelDef) entityDef;
        includeGroupingQueries = false;

        int repeatLimitValue = relationDef.getCachingRepeatLimit();
        // Values below 1 are raised to 1, so a repeating relation is always followed at least one
        // extra level.
        cachingRepeatLimit = repeatLimitValue < 1 ? 1 : repeatLimitValue;

        queryResults = getRelationDefEntities(relationDef, parent,
                                              queryContext);
      }
      else
      {
        throw new IllegalArgumentException(
          "Entity level def type " + entityDef.getType() + " is not supported");
      }

      // Prepare add element phase
      LinkedList<BLevelElem> queryParents = new LinkedList<>();
      // With no grouping defs, entities go straight under parent; the list is replaced when
      // grouping elements sit between them.
      queryParents.addFirst(parent);

      HashMap<BLevelElem, HashMap<String, BLevelElem>> groupingElems = null;

      // Pre-compute all leaf group elements.  That is, cache all of the leaf
      // group elements that exist across all of the resolved entities.
      if (!groupingDefs.isEmpty())
      {
        if (!includeGroupingQueries)
        {
          // Using GroupByDefs.  The cache structure is built before populating
          // entities since we can pre-identify all of the groups via groups'
          // tags.  Ideally, we would only build the cache for non-empty groups
          // but that would require two passes on the entity list.  Once just to
          // gather group tag values, and then again to seek out the entity
          // across its corresponding groups.
          HashMap<BGroupLevelDef, LinkedHashSet<BIDataValue>> groupDefValues =
            new HashMap<>();

          // The original iterator is fully consumed and closed here; the returned in-memory
          // iterator replaces it so entities can still be walked after group values were gathered.
          queryResults = gatherAllGroupDefValues(queryResults, groupingDefs,
                                                 groupDefValues);

          // Every combination of gathered group values and named groups is built up front, so
          // groups may end up with no entities.
          queryParents = appendAllGroupingElems(parent, groupingDefs,
                                                groupDefValues, queryContext);
        }
        else
        {
          // Using GroupingQueryDefs.  The cache structure is built as entities
          // are created since we can't pre-identify all of the groups via
          // groups' queries.
          groupingElems = new HashMap<>();
        }
      }

      // Add entity element phase
      while (queryResults.hasNext())
      {
        Entity entity = queryResults.next();

        if (!groupingDefs.isEmpty() && includeGroupingQueries)
        {
          // Using GroupingQueryDefs.
          queryParents = appendGroupElems(entity, groupingDefs, groupingElems,
                                          parent, queryContext);
          // This entity does not belong to one or more of the groups. Skip it.
          if (queryParents == null)
            continue;
        }

        // An entity can appear under several leaf groups, for example when it matches more than
        // one named group; a separate element and subtree is built for each.
        for (BLevelElem queryParent : queryParents)
        {
          BLevelElem entityElem =
            MakeElemUtil.makeEntityElem(entity, (BLevelDef) entityDef, queryParent,
                                        entityIcons, queryContext);
          appendElem(queryParent, entityElem);

          // Set this element's permission and update any ancestor grouping
          // element's permission (if needed). Since permissions can be abused
          // in the worst case, it is conceivable that every grouping element
          // and this entity element could have to update their permission.
          setElemAndAncestorPermissions(entityElem, entity);

          // Continue Hierarchy element traverse
          // traverse to next relation (with current grouping levels and index)
          if (entityDef instanceof BRelationLevelDef)
          {
            BRelationLevelDef relationDef     = (BRelationLevelDef) entityDef;

            // Repeating only goes ahead if a further related entity exists, so no empty repeat
            // levels are built; when it does go ahead, the continue skips nextDef for this
            // element.
            if (relationDef.getRepeatRelation() &&
                relationRepeat < cachingRepeatLimit &&
                repeatHasEntity(relationDef, entityElem, includeGroupingQueries,
                                groupingDefs, queryContext))
            {
              // The same grouping defs and defIndex are passed down so the repeated level is
              // grouped like this one, and the next def is still reached after the repeat ends.
              processEntityDef(entityDef, entityElem, groupingDefs, defIndex,
                               relationRepeat + 1, queryContext);
              continue;
            }
          }

          // traverse to next level (with next grouping levels and index)
          if (nextDef != null)
          {
            processEntityDef(nextDef, entityElem, nextGroupingDefs, nextIndex, 0,
                             queryContext);
          }
          // otherwise if done, then do nothing
        }
      }
    }
    finally
    {
      // The finally block closes whatever iterator is current at that point, including the
      // in-memory replacement set by gatherAllGroupDefValues.
      if (queryResults != null)
        queryResults.close();
    }
  }

  /**
   * Runs the same traverse predicates as getRelationDefEntities starting from the new element, and
   * stops at the first match, outbound ids before inbound ids.
   */
  private boolean repeatHasEntity(BRelationLevelDef relationDef, BLevelElem parent,
                                  boolean includeGroupingQueries,
                                  ArrayList<BIGroupingLevelDef> groupingDefs,
                                  Context context)
    throws Exception
  {

    BOrd traverseBaseOrd = HierarchyUtil.getTraverseBaseOrd(parent);
    String filterExpression = relationDef.getFilterExpression().trim();

    for (String relationId : HierarchyUtil.RELATION_ID_SPLIT.split(relationDef.getOutboundRelationIds().trim()))
    {
      Optional<String> predicate = HierarchyUtil.getTraverseNeqlPredicate(relationId, false, filterExpression);
      if (predicate.isPresent())
      {
        if (foundValidEntity(relationDef, predicate.get(), traverseBaseOrd, includeGroupingQueries, groupingDefs, context))
        {
          return true;
        }
      }
    }
    for (String relationId : HierarchyUtil.RELATION_ID_SPLIT.split(relationDef.getInboundRelationIds().trim()))
    {
      Optional<String> predicate = HierarchyUtil.getTraverseNeqlPredicate(relationId, true, filterExpression);
      if (predicate.isPresent())
      {
        if (foundValidEntity(relationDef, predicate.get(), traverseBaseOrd, includeGroupingQueries, groupingDefs, context))
        {
          return true;
        }
      }
    }
    return false;
  }

  private boolean foundValidEntity(BRelationLevelDef relationDef,
                                   String predicate,
                                   BOrd traverseBaseOrd,
                                   boolean includeGroupingQueries,
                                   ArrayList<BIGroupingLevelDef> groupingDefs,
                                   Context context)
    throws Exception
  {
    try (CloseableIterator<Entity> entities =
           QueryUtil.resolveQueryOnScopes(relationDef, BOrd.make(predicate), traverseBaseOrd, hierarchyService.getHierarchyTimeout(), context))
    {
      while (entities.hasNext())
      {
        Entity entity = entities.next();
        // Without grouping queries any related entity counts; with them, the entity must also
        // satisfy every grouping def. The maps are null because no evaluation results are kept
        // here.
        if (!includeGroupingQueries || belongsToGroups(entity, groupingDefs,
                                                       null, null, context))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Resolve relation def traverse queries and merge them into a unique list
   * of entities.
   * @return list of unique entities
   * @throws Exception if the query in the entityDef cannot be executed
   */
  private CloseableIterator<Entity> getRelationDefEntities(
    BRelationLevelDef relationDef, BLevelElem parent, Context context)
    throws Exception
  {
    // Hold all of resolved entities across multiple queries & traverses.
    LinkedHashMap<BOrd, Entity> results = new LinkedHashMap<>();

    // Use "traverse query" technique to get related objects
    BOrd traverseBaseOrd = HierarchyUtil.getTraverseBaseOrd(parent);
    String filterExpression = relationDef.getFilterExpression().trim();
    BRelTime queryTimeout   = hierarchyService.getHierarchyTimeout();

    for (String id :
      HierarchyUtil.RELATION_ID_SPLIT.split(relationDef.getOutboundRelationIds().trim()))
    {
      Optional<String> neql = HierarchyUtil.getTraverseNeqlPredicate(id, false,
                                                                     filterExpression);
      if (neql.isPresent())
      {
        resolveTraverseQuery(neql.get(),
                             relationDef, traverseBaseOrd, queryTimeout, context,
                             results);
      }
    }
    for (String id :
      HierarchyUtil.RELATION_ID_SPLIT.split(relationDef.getInboundRelationIds().trim()))
    {
      Optional<String> neql = HierarchyUtil.getTraverseNeqlPredicate(id, true,
                                                                     filterExpression);
      if (neql.isPresent())
      {
        resolveTraverseQuery(neql.get(),
                             relationDef, traverseBaseOrd, queryTimeout, context,
                             results);
      }
    }
    // The entities are already fully resolved, so the wrapper only walks the in-memory list.
    return new CloseableIteratorWrapper<>(results.values().iterator());
  }

  private static void resolveTraverseQuery(
    String neql,
    BRelationLevelDef relationDef, BOrd traverseBaseOrd, BRelTime queryTimeout, Context context,
    LinkedHashMap<BOrd, Entity> results)
    throws Exception
  {
    try (CloseableIterator<Entity> entities = QueryUtil.resolveQueryOnScopes(
      relationDef, BOrd.make(neql), traverseBaseOrd, queryTimeout, context))
    {
      while (entities.hasNext())
      {
        Entity entity = entities.next();
        Optional<BOrd> entityOrd = entity.getOrdToEntity();
        if (entityOrd.isPresent())
        {
          // Entities are deduplicated by ORD and the first one seen is kept, so an entity reached
          // through several relation ids appears once, in first-found order. Entities without an
          // ORD are dropped.
          results.putIfAbsent(entityOrd.get(), entity);
        }
      }
    }
  }

  /**
   * Verify that grouping defs are BGroupLevelDefs or BListLevelDefs.
   * @param groupingDefs current list of BIGroupingLevelDef
   * @return true if all grouping defs are valid
   */
  private static boolean areGroupingDefsValid(List<BIGroupingLevelDef> groupingDefs)
  {
    for (BIGroupingLevelDef groupingDef : groupingDefs)
    {
      if (groupingDef instanceof BListLevelDef)
      {
        BListLevelDef listDef = (BListLevelDef) groupingDef;
        BNamedGroupDef[] namedGroupDefs =
          listDef.getChildren(BNamedGroupDef.class);

        // A list level with no named groups could never hold any entity, so the whole build stops
        // below the root.
        if (namedGroupDefs.length <= 0)
        {
          BHierarchyService.log.warning(
            () -> "HierarchyCacheBuilder.getAllElements: BListLevelDef (" +
              listDef + ") has no named group defs; caching aborted");
          return false;
        }
      }
      else if (!(groupingDef instanceof BGroupLevelDef))
      {
        BHierarchyService.log.warning(
          () -> "HierarchyCacheBuilder.getAllElements: BIGroupingLevelDef type not supported: " + groupingDef);
        return false;
      }
    }

    return true;
  }

  /**
   * Generate a NEQL query to act as a base query to prefix the usual
   * non-grouping query of a BQueryLevelDef.
   *
   * @param groupingDefs current list of BIGroupingLevelDef
   * @return generated query
   */
  private static String generateGroupingBase(List<BIGroupingLevelDef> groupingDefs)
  {
    if (groupingDefs.isEmpty())
      return "";

    StringBuilder groupingBase = new StringBuilder();
    for (BIGroupingLevelDef groupingDef : groupingDefs)
    {
      if (groupingDef instanceof BGroupLevelDef)
      {
        BGroupLevelDef groupDef = (BGroupLevelDef) groupingDef;
        // Each grouping def adds a term ending in " and " so the entity query can follow directly,
        // e.g. "(siteRef) and ".
        groupingBase.append('(').append(groupDef.getGroupBy()).append(") and ");
      }
      else if (groupingDef instanceof BListLevelDef)
      {
        BListLevelDef listDef = (BListLevelDef) groupingDef;

        groupingBase.append('(');

        StringJoiner namedGroupBys = new StringJoiner(" or ");
        for (BNamedGroupDef namedGroupDef :
          listDef.getChildren(BNamedGroupDef.class))
        {
          // Named groups are OR'ed, e.g. "((q1) or (q2)) and ", since an entity only has to match
          // one of them.
          namedGroupBys.add('(' + namedGroupDef.getQuery() + ')');
        }
        groupingBase.append(namedGroupBys).append(") and ");
      }
    }

    return groupingBase.toString();
  }

  /**
   * Add group by values for all of the entities by iterating through the given
   * queryResults.
   *
   * @param queryResults a CloseableIterator of Entities
   * @param groupingDefs current list of BIGroupingLevelDef
   * @param groupDefValues storage for the group by values
   * @return a new CloseableIterator from the given queryResults.
   * @throws Exception If an error occurs traversing the query results.
   */
  private static CloseableIterator<Entity> gatherAllGroupDefValues(
    CloseableIterator<Entity> queryResults,
    ArrayList<BIGroupingLevelDef> groupingDefs,
    HashMap<BGroupLevelDef, LinkedHashSet<BIDataValue>> groupDefValues)
    throws Exception
  {
    LinkedList<Entity> results = new LinkedList<>();
    try
    {
      queryResults.forEachRemaining((entity) ->
      {
        results.add(entity);
        Tags entityTags = entity.tags();
        // Only group-by defs have tag values to collect; list defs are built from their named
        // group children.
        groupingDefs.stream()
                    .filter((groupingDef) -> groupingDef instanceof BGroupLevelDef)
                    .forEach((groupingDef) ->
          {
            BGroupLevelDef groupDef = (BGroupLevelDef) groupingDef;

            LinkedHashSet<BIDataValue> groupValues = groupDefValues.computeIfAbsent(
              groupDef, (k) -> new LinkedHashSet<>());

            // The LinkedHashSet removes duplicate values and keeps first-seen order, which becomes
            // the child order. An entity without the tag adds nothing.
            entityTags.get(Id.newId(groupDef.getGroupBy().trim()))
                      .ifPresent(groupValues::add);
          });
      });
    }
    finally
    {
      queryResults.close();
    }
    return new CloseableIteratorWrapper<>(results.iterator());
  }

  private LinkedList<BLevelElem> appendAllGroupingElems(
    BLevelElem parent,
    ArrayList<BIGroupingLevelDef> groupingDefs,
    HashMap<BGroupLevelDef, LinkedHashSet<BIDataValue>> groupDefValues,
    Context context)
  {
    LinkedList<BLevelElem> leafElems = new LinkedList<>();
    appendAllGroupingElems(parent, groupingDefs, 0, groupDefValues, leafElems,
                           context);
    return leafElems;
  }

  private void appendAllGroupingElems(
    BLevelElem parent,
    ArrayList<BIGroupingLevelDef> groupingDefs,
    int groupingDefIndex,
    HashMap<BGroupLevelDef, LinkedHashSet<BIDataValue>> groupDefValues,
    LinkedList<BLevelElem> leafElems,
    Context context)
  {
    BIGroupingLevelDef groupingDef = groupingDefs.get(groupingDefIndex);
    if (groupingDef instanceof BGroupLevelDef)
    {
      BGroupLevelDef groupDef = (BGroupLevelDef) groupingDef;
      BIcon groupIcon = groupingIcons.computeIfAbsent(
        groupDef, MakeElemUtil::getGroupIcon);

      // If no entity was returned, no value set was ever created for groupDef, so an empty set is
      // used here.
      for (BIDataValue groupByValue : groupDefValues.getOrDefault(groupDef, new LinkedHashSet<>()))
      {
        BLevelElem child = MakeElemUtil.makeGroupElem(
          groupDef, parent, HierarchyUtil.getGroupingBase(groupDef, true, parent),
          MakeElemUtil.getGroupName(groupByValue, context), groupByValue,
          groupIcon);
        appendElem(parent, child);

        int nextIndex = groupingDefIndex + 1;
        // Past the last grouping def, the element is a leaf and entities are placed under it.
        if (nextIndex >= groupingDefs.size())
          leafElems.add(child);
        else
          appendAllGroupingElems(child, groupingDefs, nextIndex, groupDefValues,
                                 leafElems, context);
      }
    }
    else if (groupingDef instanceof BListLevelDef)
    {
      BListLevelDef listDef = (BListLevelDef) groupingDef;
      String groupingBase = HierarchyUtil.getGroupingBase(listDef, true, parent);
      for (BNamedGroupDef namedGroupDef :
        listDef.getChildren(BNamedGroupDef.class))
      {
        BLevelElem child =
          MakeElemUtil.makeListElem(listDef, namedGroupDef, parent,
                                    groupingIcons.computeIfAbsent(namedGroupDef,
                                                                  MakeElemUtil::getGroupIcon),
                                    groupingBase, context);
        appendElem(parent, child);

        int nextIndex = groupingDefIndex + 1;
        if (nextIndex >= groupingDefs.size())
          leafElems.add(child);
        else
          appendAllGroupingElems(child, groupingDefs, nextIndex, groupDefValues,
                                 leafElems, context);
      }
    }
  }

  /**
   * Add group Level Elems as needed for the given entity to the group cache and
   * to be its parent's children.  If the entity does not belong to the given
   * groups, return null.
   *
   * @param entity the entity the group Level Elems are being added against
   * @param groupingDefs current list of BIGroupingLevelDef
   * @param groupingElems the group cache; used for O(1) group Level Elem
   *                      look-ups
   * @param parent parent of resolved entities created from entityDef
   * @param queryContext the current query context
   * @return the new Level group elems the entity needs to be a child of or null
   * if this entity does not belong to one or more of the groups.
   */
  private LinkedList<BLevelElem> appendGroupElems(
    Entity entity,
    ArrayList<BIGroupingLevelDef> groupingDefs,
    HashMap<BLevelElem, HashMap<String, BLevelElem>> groupingElems,
    BLevelElem parent,
    Context queryContext)
  {
    // Maps used to share evaluation results between else-if & recursive calls
    HashMap<BGroupLevelDef, BIDataValue> groupDefMap = new HashMap<>();
    HashMap<BListLevelDef, LinkedList<BNamedGroupDef>> listDefMap = new HashMap<>();

    // The check runs before any group element is made, so entities that match no group create no
    // empty group elements.
    if (!belongsToGroups(entity, groupingDefs, groupDefMap, listDefMap,
                         queryContext))
    {
      return null;
    }

    // Get a chance to use information learned in the evaluations above in the
    // code below that builds groups for the given entity
    LinkedList<BLevelElem> leafElems = new LinkedList<>();
    appendGroupElems(parent, groupingDefs, 0, groupingElems, leafElems,
                     groupDefMap, listDefMap, queryContext);
    return leafElems;
  }

  /**
   * Evaluate the given entity against the given groups and verify that the
   * entity belongs to one or more of the BNamedGroupDef queries. Also validate
   * that the entity belongs to each of the other non-list groups. If the entity
   * does not belong to one or more of the groups return false; otherwise true.
   * Store whatever evaluation information into the groupDefMap and listDefMap
   * that may be beneficial later to the caller.
   *
   * @param entity the entity to evaluate
   * @param groupingDefs current list of BIGroupingLevelDef
   * @param groupDefMap optional map used to cache BGroupLevelDef evaluations
   * @param listDefMap optional map used to cache BListLevelDef evaluations
   * @param queryContext the current query context
   * @return true if the entity belongs to all of the given group levels;
   * otherwise, false.
   */
  private static boolean belongsToGroups(Entity entity,
                                         List<BIGroupingLevelDef> groupingDefs,
                                         HashMap<BGroupLevelDef, BIDataValue> groupDefMap,
                                         HashMap<BListLevelDef, LinkedList<BNamedGroupDef>> listDefMap,
                                         Context queryContext)
  {
    NeqlEntityEvaluator evaluator = new NeqlEntityEvaluator();
    Tags entityTags = entity.tags();
    for (BIGroupingLevelDef groupingDef : groupingDefs)
    {
      if (groupingDef instanceof BGroupLevelDef)
      {
        BGroupLevelDef groupDef = (BGroupLevelDef) groupingDef;
        String groupBy = groupDef.getGroupBy();
        Optional<BIDataValue> groupTag =
          entityTags.get(Id.newId(groupBy.trim()));

        if (groupTag.isPresent())
        {
          if (groupDefMap != null)
            groupDefMap.put(groupDef, groupTag.get());
        }
        else
        {
          return false;
        }
      }
      else if (groupingDef instanceof BListLevelDef)
      {
        BListLevelDef listDef = (BListLevelDef) groupingDef;
        LinkedList<BNamedGroupDef> entityNamedGroupDefs = new LinkedList<>();
        for (BNamedGroupDef namedGroupDef :
          listDef.getChildren(BNamedGroupDef.class))
        {
          // The query text is parsed again for each entity and named group.
          AstNode astNode = new NeqlQuery(namedGroupDef.getQuery()).getAst();
          // Only select queries have a predicate to evaluate
          if (astNode.getNodeType() == 1)
          {
            Expression booleanExpression = ((Select) astNode).getPredicate();
            if (evaluator.evalBoolean(booleanExpression, entity, queryContext))
              entityNamedGroupDefs.add(namedGroupDef);
          }
          else
          {
            BHierarchyService.log.fine(
              () -> "HierarchyCacheBuilder.getAllElements: BNamedGroupDef query, " +
                namedGroupDef.getQuery() + ", not a select type");
          }
        }
        // An entity that matches no named group fails the check, as does one missing any group-by
        // tag.
        if (entityNamedGroupDefs.isEmpty())
          return false;

        if (listDefMap != null)
          listDefMap.put(listDef, entityNamedGroupDefs);
      }
    }
    return true;
  }

  private void appendGroupElems(
    BLevelElem parent,
    ArrayList<BIGroupingLevelDef> groupingDefs,
    int groupingDefIndex,
    HashMap<BLevelElem, HashMap<String, BLevelElem>> groupingElems,
    LinkedList<BLevelElem> leafElems,
    HashMap<BGroupLevelDef, BIDataValue> groupDefMap,
    HashMap<BListLevelDef, LinkedList<BNamedGroupDef>> listDefMap,
    Context context)
  {
    // Group elements are cached per parent and name, so later entities reuse existing groups
    // instead of creating duplicates.
    HashMap<String, BLevelElem> childGroups =
      groupingElems.computeIfAbsent(parent, (k) -> new HashMap<>());

    BIGroupingLevelDef groupingDef = groupingDefs.get(groupingDefIndex);

    if (groupingDef instanceof BGroupLevelDef)
    {
      BGroupLevelDef groupDef = (BGroupLevelDef) groupingDef;
      // Relies on belongsToGroups having filled groupDefMap and listDefMap for this entity;
      // without that the value or list would be null.
      BIDataValue groupByValue = groupDefMap.get(groupDef);
      // The element is created and appended only on the first occurrence of its name under this
      // parent.
      BLevelElem child = childGroups.computeIfAbsent(
        MakeElemUtil.getGroupName(groupByValue, context),
        (name) ->
        {
          BLevelElem elem = MakeElemUtil.makeGroupElem(
            groupDef, parent, HierarchyUtil.getGroupingBase(groupDef, true, parent),
            name, groupByValue,
            groupingIcons.computeIfAbsent(groupDef, MakeElemUtil::getGroupIcon));
          appendElem(parent, elem);

          return elem;
        });

      int nextIndex = groupingDefIndex + 1;
      if (nextIndex >= groupingDefs.size())
        leafElems.add(child);
      else
        appendGroupElems(child, groupingDefs, nextIndex, groupingElems,
                         leafElems, groupDefMap, listDefMap, context);
    }
    else if (groupingDef instanceof BListLevelDef)
    {
      BListLevelDef listDef = (BListLevelDef) groupingDef;
      String groupingBase = HierarchyUtil.getGroupingBase(listDef, true, parent);
      for (BNamedGroupDef namedGroupDef : listDefMap.get(listDef))
      {
        BLevelElem child = childGroups.computeIfAbsent(
          namedGroupDef.getName(),
          (k) ->
          {
            BLevelElem elem =
              MakeElemUtil.makeListElem(listDef, namedGroupDef, parent,
                                        groupingIcons.computeIfAbsent(namedGroupDef,
                                                                      MakeElemUtil::getGroupIcon),
                                        groupingBase, context);
            appendElem(parent, elem);

            return elem;
          });

        int nextIndex = groupingDefIndex + 1;
        if (nextIndex >= groupingDefs.size())
          leafElems.add(child);
        else
          appendGroupElems(child, groupingDefs, nextIndex, groupingElems,
                           leafElems, groupDefMap, listDefMap, context);
      }
    }
  }

  /**
   * Add the given newborn children to its parent's BINavNode children as well
   * as to the node cache.
   *
   * @param parent parent element that the newborn child would be adopted by
   * @param child new child that would be born into parent
   */
  private void appendElem(BLevelElem parent, BLevelElem child)
  {
    // Start the child with no categories; permissions are applied afterwards
    child.setCategoryMask(BCategoryMask.NULL, null);

    // fw with 1301 attaches the child to the parent; the same code is used on the root with a null
    // child in buildCache.
    parent.fw(1301, child, null, null, null);

    cachedElems.add(child);
    // Child counts are used only by the size estimate, to size each parent's child array.
    cachedElemChildCounts.compute(
      parent, (k, v) -> v == null ? 1 : v + 1);
  }

  /**
   * Set the element's privilege mask based on the entity and then go up the
   * tree and update each ancestor's privilege mask if it is part of the group.
   *
   * @param elem the potential entity, list, or group element
   * @param entity the entity the given element is based on.  This can be null.
   */
  private static void setElemAndAncestorPermissions(BLevelElem elem, Entity entity)
  {
    BCategoryMask entityMask = BCategoryMask.NULL;
    if (entity instanceof BComponent)
      entityMask = ((BComponent) entity).getAppliedCategoryMask();

    elem.setCategoryMask(entityMask, null);

    BINavNode parent = elem.getNavParent();
    while (parent instanceof BLevelElem)
    {
      BLevelElem parentElem = (BLevelElem) parent;

      // fw with 1303 is read as the element's level def; the upward walk stops at the first
      // ancestor that is not a grouping element.
      BLevelDef def = (BLevelDef) parentElem.fw(1303);
      if (!(def instanceof BIGroupingLevelDef))
        break;  // not part of group

      // A group's mask is the OR of its children's masks, so a user who can see any entity in it
      // can also see the group.
      BCategoryMask groupMask = BCategoryMask.or(parentElem.getAppliedCategoryMask(), entityMask);
      parentElem.setCategoryMask(groupMask, null);

      parent = parentElem.getNavParent();
    }
  }

  ////////////////////////////////////////////////////////////////
  // Cache Size Estimation
  ////////////////////////////////////////////////////////////////

  private final Map<BFacets, BFacets> visitedFacets = new IdentityHashMap<>();
  /**
   * Identity maps make each shared facets or value object count once, even when equal copies
   * exist.
   */
  private final Map<BObject, BObject> visitedFacetValues = new IdentityHashMap<>();

  // Estimated object sizes in bytes
  private static final int SIZEOF_OBJECT_HEADER = 12;

  private static final int SIZEOF_CHAR = 2;
  private static final int SIZEOF_INT  = 4;
  private static final int SIZEOF_REFERENCE  = 4;
  private static final int SIZEOF_LENGTH_FIELD  = 4;

  private static final int SIZEOF_STRING = 24;

  private static final int SIZEOF_ARRAY_LIST = 24;

  private static final int SIZEOF_LEVEL_ELEM = 40;

  private static final int SIZEOF_LEVEL_ELEM_SLOTMAP = 88;

  private static final int SIZEOF_BSTRING = 16;

  private static final int SIZEOF_BORD = 24;

  private static final int SIZEOF_BFACETS = 32;

  private static final int SIZEOF_FROZENFLAGS = 32;

  private void estimateCacheSize()
  {
    // Visited sets are reset so repeated calls do not leave out objects counted before.
    cacheSizeEstimate = 0;

    visitedFacets.clear();
    visitedFacetValues.clear();

    for (BLevelElem elem : cachedElems)
    {
      cacheSizeEstimate += SIZEOF_LEVEL_ELEM;
      cacheSizeEstimate += SIZEOF_ARRAY_LIST;
      Integer childCount = cachedElemChildCounts.get(elem);
      if (childCount != null)
      {
        // Elements with no children add no child array; the ArrayList overhead is still counted
        // for them.
        cacheSizeEstimate += sizeOfObjectArray(childCount);
      }

      cacheSizeEstimate += SIZEOF_LEVEL_ELEM_SLOTMAP + SIZEOF_FROZENFLAGS;

      cacheSizeEstimate += sizeOfString(elem.getElemName());
      cacheSizeEstimate += sizeOfFacets(elem.getContextParams());
      cacheSizeEstimate += sizeOfFacets(elem.getElemTags());
    }
  }

  /**
   * The size of char[] (and other arrays) is estimated as
   * {@code rounded_to_64_bits(SIZEOF_OBJECT_HEADER + 4 + array_length * SIZEOF_CHAR)}
   */
  private static int sizeOfCharArray(int length)
  {
    // For example, 5 chars gives 12 + 4 + 10 = 26, padded to 32.
    int sizePlusElems = SIZEOF_OBJECT_HEADER + SIZEOF_LENGTH_FIELD +
      length * SIZEOF_CHAR;
    return sizePlusElems + getPadding(sizePlusElems);
  }

  private static int sizeOfObjectArray(int length)
  {
    int sizePlusElems = SIZEOF_OBJECT_HEADER + SIZEOF_LENGTH_FIELD +
      length * SIZEOF_REFERENCE;
    return sizePlusElems + getPadding(sizePlusElems);
  }

  private static int getPadding(int dataSize)
  {
    // Rounds up to a multiple of 8, e.g. 26 gives 6 and 32 gives 0; the outer % 8 keeps aligned
    // sizes at 0 rather than 8.
    return (8 - (dataSize) % 8) % 8;
  }

  private static int sizeOfString(String string)
  {
    return SIZEOF_STRING + sizeOfCharArray(string.length());
  }

  private int sizeOfDataValue(BObject value)
  {
    if (visitedFacetValues.containsKey(value))
      return 0;
    visitedFacetValues.put(value, value);

    if (value instanceof BString)
    {
      return SIZEOF_BSTRING + sizeOfString(((BString) value).getString());
    }

    if (value instanceof BOrd)
    {
      return SIZEOF_BORD + sizeOfString(((BOrd)value).encodeToString());
    }

    // Value types other than BString and BOrd are counted as zero bytes.
    return 0;
  }

  private int sizeOfFacets(BFacets facets)
  {
    if (visitedFacets.containsKey(facets))
      return 0;
    visitedFacets.put(facets, facets);

    int size = SIZEOF_BFACETS;
    // Counted once for the keys array and once more for the values array.
    size += sizeOfObjectArray(facets.size());
    String[] keys = facets.list();
    for (String key : keys)
    {
      size += sizeOfString(key);
    }

    size += sizeOfObjectArray(facets.size());
    for (String key : keys)
    {
      size += sizeOfDataValue(facets.get(key));
    }

    try
    {
      // The encoded string is counted as well; if encoding fails, that part is left out of the
      // estimate.
      String facetsString = facets.encodeToString();
      size += sizeOfString(facetsString);
    }
    catch (IOException ioe)
    {
    }

    return size;
  }

////////////////////////////////////////////////////////////////
// Members
////////////////////////////////////////////////////////////////

  private final BHierarchy hierarchy;
  private final BHierarchyService hierarchyService;

  private BLevelDef[] allDefs;

  /**
   * Icons are cached so elements of the same kind share one icon instance.
   */
  private final Map<String, BIcon> entityIcons = new HashMap<>();
  private final Map<BComponent, BIcon> groupingIcons = new HashMap<>();

  /**
   * Holds every element built, starting with the root, in creation order; its size is the element
   * count.
   */
  private final List<BLevelElem> cachedElems = new ArrayList<>();
  private final Map<BLevelElem, Integer> cachedElemChildCounts = new IdentityHashMap<>();
  private long cacheSizeEstimate;
}
