package com.tridium.hierarchy;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.baja.data.BIDataValue;
import javax.baja.hierarchy.BGroupLevelDef;
import javax.baja.hierarchy.BHierarchy;
import javax.baja.hierarchy.BIGroupingLevelDef;
import javax.baja.hierarchy.BLevelDef;
import javax.baja.hierarchy.BLevelElem;
import javax.baja.hierarchy.BLevelSort;
import javax.baja.hierarchy.BListLevelDef;
import javax.baja.hierarchy.BNamedGroupDef;
import javax.baja.hierarchy.BQueryLevelDef;
import javax.baja.hierarchy.BRelationLevelDef;
import javax.baja.hierarchy.BRoleHierarchies;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.role.BIRole;
import javax.baja.sys.BFacets;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;

/**
 * {@link HierarchyUtil} contains static utility methods used by this module related to ords,
 * services, contexts, etc.
 *
 */
public final class HierarchyUtil
{
  private HierarchyUtil()
  {
  }

  ////////////////////////////////////////////////////////////////
  // Constants
  ////////////////////////////////////////////////////////////////

  private static final Logger LOGGER = Logger.getLogger("hierarchy");

  /** Splits a string of comma separated relation names. */
  public static final Pattern RELATION_ID_SPLIT = Pattern.compile("\\s*,\\s*");

  ////////////////////////////////////////////////////////////////
  // User Utilities
  ////////////////////////////////////////////////////////////////

  /**
   * Returns whether the current user can view the hierarchy:<p/>
   *
   * <ul>
   *   <li>Returns false if specified hierarchy is {@code null}.</li>
   *   <li>If there is no current authenticated user, return {@code true}.</li>
   *   <li>If the user has super user permissions, return {@code true}.</li>
   *   <li>Otherwise loop through the user's role set and see if any of them has the hierarchy
   * in their {@link BRoleHierarchies} mixin. If yes return {@code true}.</li>
   *   <li>If no, return {@code false}.</li>
   * </ul>
   *
   * @param hierarchy the hierarchy to be checked.
   * @return {@code true} if user can view the hierarchy, otherwise {@code false}.
   */
  public static boolean canCurrentUserViewHierarchy(final BHierarchy hierarchy)
  {
    // A null hierarchy is never viewable, even though a request with no user is otherwise allowed.
    if (hierarchy == null) return false;

    final BUser user = HierarchyUtil.getUser();
    if (user == null) return true;

    if (user.getPermissions().isSuperUser()) return true;

    final String name = hierarchy.getName();
    for (final BIRole role : user.getRoleSet())
    {
      // A role without a BRoleHierarchies mixin grants no hierarchies and is skipped.
      final BRoleHierarchies hierarchies = (BRoleHierarchies)role.asObject().asComponent().getMixIn(BRoleHierarchies.TYPE);
      if (hierarchies != null && hierarchies.hasHierarchy(name))
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Returns the current authenticated user, or {@code null} if there is none.
   *
   * @throws IllegalStateException if the user is not allowed to log in.
   */
  public static BUser getUser()
  {
    final BUser user = BUser.getCurrentAuthenticatedUser();
    if (user == null) return null;

    final BUserService userService = (BUserService)Sys.getService(BUserService.TYPE);
    // A user who is authenticated but no longer allowed to log in causes an exception rather than
    // a fallback to no user.
    if (!userService.canLogin(user)) throw new IllegalStateException("Error using user to resolve hierarchy permissions");
    return user;
  }

  ////////////////////////////////////////////////////////////////
  // Context Utilities
  ////////////////////////////////////////////////////////////////

  @SafeVarargs
  public static Context createQueryContext(final BUser user, final Context context, final BLevelElem parent,
    final Map.Entry<String, BIDataValue>... additionalFacets)
  {
    // With nothing to merge, the user itself serves as the context.
    if (context == null && parent == null && (additionalFacets == null || additionalFacets.length <= 0))
    {
      return user;
    }

    // Later sources replace earlier keys: context facets, then the parent's context params, then
    // the additional facets.
    final Map<String, BIDataValue> map = new HashMap<>();
    if (context != null)
    {
      addFacetsToMap(context.getFacets(), map);
    }

    if (parent != null)
    {
      addFacetsToMap(parent.getContextParams(), map);
    }

    if (additionalFacets != null)
    {
      for (Map.Entry<String, BIDataValue> additionalFacet : additionalFacets)
      {
        map.put(additionalFacet.getKey(), additionalFacet.getValue());
      }
    }

    return new BasicContext(user, BFacets.make(map));
  }

  private static void addFacetsToMap(final BFacets facets, final Map<String, BIDataValue> facetMap)
  {
    if (facets != null)
    {
      for (final String key : facets.list())
      {
        facetMap.put(key, (BIDataValue)facets.getFacet(key));
      }
    }
  }

  ////////////////////////////////////////////////////////////////
  // Def Utilities
  ////////////////////////////////////////////////////////////////

  /**
   *  Gets the sort defined on a hierarchy level definition.
   *
   * @param def the hierarchy level definition
   * @return the {@link BLevelSort} of the level definition.
   * @throws IllegalStateException a level def type is encountered that is not currently supported.
   */
  public static BLevelSort getDefSort(final BLevelDef def)
  {
    // Exact type matches are used, so subclasses of these level defs are not recognised and fail
    // like any unsupported type.
    final Type type = def.getType();

    if (type == BGroupLevelDef.TYPE)
    {
      return ((BGroupLevelDef)def).getSort();
    }
    else if (type == BListLevelDef.TYPE)
    {
      return ((BListLevelDef)def).getSort();
    }
    else if (type == BQueryLevelDef.TYPE)
    {
      return ((BQueryLevelDef)def).getSort();
    }
    else if (type == BRelationLevelDef.TYPE)
    {
      return ((BRelationLevelDef)def).getSort();
    }

    throw new IllegalStateException("Child level def type " + type + " not supported");
  }

  /**
   * Returns the parent's child predicate followed by " and " when the previous level def
   * groups and grouping queries are enabled, otherwise an empty string.
   *
   * @param levelDef the level def being queried
   * @param areGroupingQueriesEnabled whether grouping queries are enabled
   * @param parentElem the parent level elem, may be {@code null}
   * @return the base to prepend to the query
   */
  public static String getGroupingBase(final BLevelDef levelDef, final boolean areGroupingQueriesEnabled, final BLevelElem parentElem)
  {
    String result = "";
    // The parent predicate is added only when the previous level groups and grouping queries are
    // enabled; for a predicate "a" the result is "a and ".
    if (levelDef.getPrevious() instanceof BIGroupingLevelDef && areGroupingQueriesEnabled)
    {
      final String parentPredicate = parentElem != null ? parentElem.getChildPredicate() : null;
      if (parentPredicate != null)
      {
        result = parentPredicate + " and ";
      }
    }
    return result;
  }

  public static Optional<String> getExcludeEmptyGroupsQuery(final BGroupLevelDef levelDef)
  {
    final StringBuilder query = new StringBuilder();
    boolean found = false;
    // Walks the following level defs up to the first query def and collects each one as " and
    // (clause)"; any unsupported or empty level makes the whole result empty.
    for (BLevelDef thisDef = levelDef.getNext(); thisDef != null; thisDef = thisDef.getNext())
    {
      final Type type = thisDef.getType();
      if (type == BGroupLevelDef.TYPE)
      {
        if (!appendGroupDefQuery((BGroupLevelDef)thisDef, query))
        {
          return Optional.empty();
        }
      }
      else if (type == BListLevelDef.TYPE)
      {
        if (!appendListDefQueries((BListLevelDef)thisDef, query))
        {
          return Optional.empty();
        }
      }
      else if (type == BQueryLevelDef.TYPE)
      {
        if (!appendQueryDefQuery((BQueryLevelDef)thisDef, query))
        {
          return Optional.empty();
        }

        found = true;
        break;
      }
      else if (type == BRelationLevelDef.TYPE)
      {
        // can't really filter on relationship. not supported
        final BRelationLevelDef relation = (BRelationLevelDef)thisDef;
        LOGGER.fine(() -> "Subsequent relation level def " + relation.getName() + " is not supported with a grouping level def.");
        return Optional.empty();
      }
      else
      {
        // has to be a custom level def type. not another potential grouping def, not a query def
        final BLevelDef customDef = thisDef;
        LOGGER.fine(() -> "Subsequent level def " + customDef.getName() + " of type " + customDef.getType() + " is not supported with a grouping level def.");
        return Optional.empty();
      }
    }

    // Empty when no query def follows the group level, because only a query def ends the walk with
    // a usable query.
    return found ? Optional.of(query.toString()) : Optional.empty();
  }

  private static boolean appendGroupDefQuery(final BGroupLevelDef groupDef, final StringBuilder query)
  {
    final String groupBy = groupDef.getGroupBy().trim();
    if (groupBy.isEmpty())
    {
      LOGGER.fine(() -> "Subsequent group level def " + groupDef.getName() + " has no groupBy value.");
      return false;
    }

    query
      .append(" and (")
      .append(groupBy)
      .append(')');
    return true;
  }

  private static boolean appendListDefQueries(final BListLevelDef listDef, final StringBuilder query)
  {
    int namedQueryCount = 0;
    // For named queries x and y this gives "(x) or (y)", and the caller wraps it as " and ((x) or
    // (y))".
    final StringJoiner namedGroupQueries = new StringJoiner(") or (", "(", ")");
    for (final BNamedGroupDef namedGroupDef : listDef.getChildren(BNamedGroupDef.class))
    {
      final String namedQuery = namedGroupDef.getQuery().trim();
      if (!namedQuery.isEmpty())
      {
        namedGroupQueries.add(namedQuery);
        namedQueryCount++;
      }
    }
    if (namedQueryCount > 0)
    {
      query
        .append(" and (")
        .append(namedGroupQueries)
        .append(')');
      return true;
    }
    else
    {
      LOGGER.fine(() -> "Subsequent list level def " + listDef.getName() + " has no named group defs with non-empty queries.");
      return false;
    }
  }

  private static boolean appendQueryDefQuery(final BQueryLevelDef queryDef, final StringBuilder query)
  {
    final boolean includes = queryDef.getIncludeGroupingQueries();
    if (!includes)
    {
      // A query def that does not include grouping queries still ends the walk successfully, but
      // adds no clause.
      return true; // if not including grouping queries then we don't need to do anything with the query
    }

    final String queryDefQuery = queryDef.getQuery().trim();
    if (queryDefQuery.isEmpty())
    {
      LOGGER.fine(() -> "Subsequent query level def " + queryDef.getName() + " query is empty.");
      return false;
    }
    query
      .append(" and (")
      .append(queryDefQuery)
      .append(')');

    return true;
  }

  ////////////////////////////////////////////////////////////////
  // Level Elem Utilities
  ////////////////////////////////////////////////////////////////

  /**
   * Determines the base ord of a level elem to traverse over from the specified parent.
   *
   * @param parent the parent level elem to use in determining the baseOrd
   * @return the base ord to traverse over.
   */
  public static BOrd getTraverseBaseOrd(final BLevelElem parent)
  {
    if (parent != null)
    {
      final BOrd parentOrd = parent.getEntityOrd();
      // A parent whose entity ord is null gives a null base ord, the same as having no parent.
      if (!parentOrd.isNull())
      {
        return parentOrd;
      }
    }
    return null;
  }

  public static Optional<String> getTraverseNeqlPredicate(final String relationId, final boolean inbound, final String filterExpression)
  {
    String relation = relationId.trim();
    if (relation.isEmpty())
    {
      return Optional.empty();
    }

    // For relation "r" outbound with filter "f" this gives "neql:traverse r-> where (f)"; inbound
    // uses "<-".
    String neql = "neql:traverse " + relation + (inbound ? "<-" : "->");
    if (!filterExpression.isEmpty())
    {
      neql += " where (" + filterExpression + ')';
    }

    return Optional.of(neql);
  }

  /**
   * Searches array for {@link BLevelElem} with given name.
   *
   * @param name name to check against element name - element name is escaped.
   * @param elems array of {@link BLevelElem} to search.
   * @return found {@link BLevelElem} or null if not found.
   */
  public static BLevelElem findElem(final String name, final BLevelElem[] elems)
  {
    for (BLevelElem elem : elems)
    {
      // The element name is escaped before comparing, so the name argument must already be in
      // slot-path escaped form.
      if (SlotPath.escape(elem.getElemName()).equals(name))
      {
        return elem;
      }
    }

    return null;
  }
}
