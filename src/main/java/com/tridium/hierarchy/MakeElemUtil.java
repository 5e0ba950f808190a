package com.tridium.hierarchy;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.data.BIDataValue;
import javax.baja.hierarchy.BGroupLevelDef;
import javax.baja.hierarchy.BHierarchy;
import javax.baja.hierarchy.BHierarchyService;
import javax.baja.hierarchy.BHierarchyTags;
import javax.baja.hierarchy.BLevelDef;
import javax.baja.hierarchy.BLevelElem;
import javax.baja.hierarchy.BListLevelDef;
import javax.baja.hierarchy.BNamedGroupDef;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.tag.Tags;
import javax.baja.util.BTypeSpec;
import javax.baja.util.LexiconText;
import javax.baja.virtual.BVirtualComponent;

/**
 * Utility methods for making hierarchy level elements.
 *
 */
public final class MakeElemUtil
{

  private MakeElemUtil()
  {
    // Suppress default constructor
  }

  /**
   * The hierarchy logger
   */
  private static final Logger LOGGER = Logger.getLogger("hierarchy");

  /**
   * The icon for a hierarchy.
   */
  private static final BIcon HIERARCHY_ELEM_ICON = BIcon.std("r2/tree.png");

  /**
   * The fallback icon for an entity if the type icon cannot be discovered.
   */
  private static final BIcon FALLBACK_ENTITY_ICON = BIcon.std("object.png");

  /**
   * The fallback icon for a grouping if the type icon cannot be discovered.
   */
  private static final BIcon FALLBACK_GROUPING_ICON = BIcon.std("folder.png");

  /**
   * The name for a grouping if an expected value is not present.
   */
  private static final LexiconText LEXICON_NAME_UNKNOWN = LexiconText.make("hierarchy", "name.unknown");

  /**
   * An empty string array for use with {@code toArray}.
   */
  private static final String[] EMPTY_STRING_ARR = new String[0];

  /**
   * An empty data value array for use with {@code toArray}.
   */
  private static final BIDataValue[] EMPTY_DATA_VALUE_ARR = new BIDataValue[0];

  /**
   * The hierarchy tag used to store a component's ord in session.
   */
  public static final Id ORD_IN_SESSION_ID = Id.newId("n:ordInSession");

  /**
   * The hierarchy tag used to store a component's display name.
   */
  public static final Id DISPLAY_NAME_ID = Id.newId("n:displayName");

  /**
   * The hierarchy tag used to store a component's type, if it should not be retrieved from the entity
   * itself (e.g., if the entity does not have a corresponding BObject component).
   */
  public static final Id TYPE_ID = Id.newId("n:type");

  /**
   * Makes an {@link BLevelElem} for the given parameters.  This method sets the display name tag
   * on the given tags object before building the level elem.
   * @param levelDef the level def for the elem
   * @param parent the parent elem for the elem, may be {@code null}
   * @param name the name of the elem
   * @param displayName the display name of the elem
   * @param icon the icon for the elem
   * @param childPredicate the predicate to use for traversing the children of the elem
   * @param entity an entity matching the elem, may be {@code null}
   * @param tags hierarchy tags for the new elem
   * @param newContextParams additional facets to add to the new level elem's context params object
   * @return a {@link BLevelElem} with the given parameters.
   */
  private static BLevelElem makeElem(BLevelDef levelDef, BLevelElem parent, String name,
    String displayName, BIcon icon, String childPredicate, Entity entity, BHierarchyTags tags,
    BFacets newContextParams)
  {
    // The parent's resolved params become the baseline, so hierarchyOrd and query context values
    // accumulate down the tree; a root elem starts from empty defaults.
    BFacets contextParams = getResolvedContextParams(levelDef, entity, SlotPath.escape(name),
      childPredicate, parent != null ? parent.getContextParams() : BFacets.DEFAULT, newContextParams);
    // The display name tag is set on the caller's tags object itself, so it must be set before
    // toFacets() captures the tags.
    tags.addOrSet(BLevelDef.DISPLAY_NAME_TAG_NAME, BString.make(displayName));
    return new BLevelElem(levelDef, parent, name, icon, contextParams, tags.toFacets());
  }

  /**
   * Creates the root hierarchy level elem.
   * @param hierarchy the level def for the elem
   * @param context the facets and variable resolution context to use for localizing names.
   * @return the root hierarchy level elem
   */
  public static BLevelElem makeHierarchyElem(BHierarchy hierarchy, Context context)
  {
    // The root has an empty child predicate and no entity, so its context params get entityOrd
    // NULL, typeSpec baja:Component and hierarchyOrd "hierarchy:/" plus the escaped hierarchy
    // name.
    return makeElem(hierarchy, null, hierarchy.getName(), hierarchy.getDisplayName(context),
      HIERARCHY_ELEM_ICON, "", null, (BHierarchyTags)hierarchy.getTags().newCopy(), BFacets.DEFAULT);
  }

  /**
   * Creates a grouping level elem.
   * @param groupDef the grouping level def for the elem
   * @param parent the parent elem for the elem
   * @param groupingBase the hierarchy path to entities to be queried from the new group
   * @param groupName the displayable name for the group value
   * @param groupTagValue the actual tag value of the group
   * @param icon the icon for the elem, should match the type of the elements in the grouping
   * @return the new grouping level elem
   */
  public static BLevelElem makeGroupElem(BGroupLevelDef groupDef, BLevelElem parent,
    String groupingBase, String groupName, BIDataValue groupTagValue, BIcon icon)
  {
    String groupBy = groupDef.getGroupBy();
    // String tag values are wrapped in double quotes, other values are not; for example a base of
    // "x", groupBy "floor" and BString value 2 give x(floor = "2"), while an integer 2 gives
    // x(floor = 2).
    String childPredicate = groupingBase + '(' + groupBy + " = " + (groupTagValue instanceof BString ?
      '"' + groupTagValue.toString() + '"' :
      groupTagValue.toString()) + ')';
    // The group def's tags are copied so adding the group value below does not change the def
    // itself.
    BHierarchyTags tags = (BHierarchyTags)groupDef.getTags().newCopy();

    // merge in parents tags (e.g. type/location)
    if (parent != null)
      tags.merge(parent.getElemTags(), false);

    // The group value is stored under the escaped, trimmed tag name, so children of this group
    // carry the value they were grouped by.
    tags.addOrSet(SlotPath.escape(groupBy.trim()), (BValue)groupTagValue);

    // The escaped group name and value are also added as a context param, which overrides any key
    // of the same name taken from the parent or the query context.
    return makeElem(groupDef, parent, groupName, groupName, icon, childPredicate, null, tags,
      BFacets.make(SlotPath.escape(groupBy), groupTagValue));
  }

  /**
   * Creates a hierarchy query level elem.
   * @param listDef the level def to create the elem for
   * @param namedGroupDef the group def to create the level for
   * @param parent the parent level elem
   * @param icon the level icon
   * @param groupingBase the grouping to be used in the query
   * @param context the facets and variable resolution context to use for localizing names.
   * @return the hierarchy query level elem
   */
  public static BLevelElem makeListElem(BListLevelDef listDef, BNamedGroupDef namedGroupDef,
    BLevelElem parent, BIcon icon, String groupingBase, Context context)
  {
    // The named group's query is put in parentheses and added to the grouping base to form the
    // predicate for this elem's children.
    String childPredicate = groupingBase + '(' + namedGroupDef.getQuery() + ')';
    LOGGER.fine(() -> "BListLevelDef(" + listDef.getName() + ").getElements: neql: " + childPredicate);
    BHierarchyTags tags = (BHierarchyTags)listDef.getTags().newCopy();
    // Named group tags are merged with the default behavior, while parent tags are merged with
    // false, the same call used for group elems.
    tags.merge(namedGroupDef.getTags());
    if (parent != null)
      tags.merge(parent.getElemTags(), false);

    return makeElem(listDef, parent, namedGroupDef.getName(), namedGroupDef.getDisplayName(context),
      icon, childPredicate, null, tags, BFacets.DEFAULT);
  }

  /**
   * Creates a hierarchy entity level elem.
   * @param entity the component for which to create an elem
   * @param levelDef the level def for which to create the elem
   * @param parent the parent elem of the elem to create
   * @param iconCache a map of entity type names to icons, if caching is desired. May be
   * {@code null}; if so, no caching will be performed.
   * @param context the facets and variable resolution context to use for localizing names.
   * @return the hierarchy entity level elem
   */
  public static BLevelElem makeEntityElem(Entity entity, BLevelDef levelDef, BLevelElem parent,
    Map<String, BIcon> iconCache, Context context)
  {
    // Determine name, display name and icon based on the kind of entity
    String name;
    String displayName;
    BIcon icon;
    // Components supply name, display name and icon themselves; other entities must carry them as
    // tags or fall back to their ord.
    if (entity instanceof BComponent)
    {
      BComponent comp = (BComponent)entity;
      // The elem name is the session-relative ord text, so one component gets the same elem name
      // whichever way it is reached.
      name = toOrdInSession(comp).toString();
      displayName = comp.getDisplayName(context);
      icon = comp.getIcon();
    }
    else
    {
      Tags entityTags = entity.tags();
      // name and display name may have been added to the tag set as ORDs,
      // but we just need the string representation, so we toString() them
      Optional<BIDataValue> ordInSessionTagValue = entityTags.get(ORD_IN_SESSION_ID);
      if (ordInSessionTagValue.isPresent())
        name = ordInSessionTagValue.get().toString();
      else
      {
        Optional<BOrd> ordToEntity = entity.getOrdToEntity();
        // An entity with neither an n:ordInSession tag nor a non-null ord cannot be named, so
        // creation fails instead of making an elem with no name.
        if (!ordToEntity.isPresent() || ordToEntity.get().isNull())
        {
          throw new IllegalStateException(
            "Cannot create level elem for entity " + " under level elem " + parent.getHierarchyOrd()
              + "; entity is missing n:ordInSession tag and ordToEntity");
        }

        name = ordToEntity.get().toString();
      }
      Optional<BIDataValue> displayNameTagValue = entityTags.get(DISPLAY_NAME_ID);
      if (displayNameTagValue.isPresent())
        displayName = displayNameTagValue.get().toString();
      else
      {
        // With no n:displayName tag, the ord text used as the name is also shown as the display
        // name.
        displayName = name;
        LOGGER.fine(() -> "Creating level elem for entity " + entity.getOrdToEntity().orElse(BOrd.NULL) +
          " under level elem " + parent.getHierarchyOrd() + "; entity is missing "
          + "n:displayName tag; using elem name");
      }

      // Try to get an icon via the Type tag or fall back to a default one if the type tag is absent
      // or does not resolve to a type spec.
      icon = getEntityIcon(name, entityTags, iconCache);
    }

    // Copy the parent elem's tags.
    BHierarchyTags tags = new BHierarchyTags();
    // Unlike group and list elems, parent is dereferenced without a null check, so entity elems
    // always need a parent.
    tags.merge(parent.getElemTags());

    return makeElem(levelDef, parent, name, displayName, icon, "", entity, tags, BFacets.DEFAULT);
  }

  /**
   * Get the entity icon. This will attempt to get the icon using the {@code n:type} tag if
   * available. Otherwise it will fall back to the default entity icon. See {@link #getEntityIcon} and
   * {@link #getGroupIcon} for more info about how icons are determined in groups.
   * @param entityName the name of the entity whose icon is being discovered
   * @param entityTags the hierarchy tags of the entity
   * @param iconCache a map of entity type names to icons, if caching is desired. May be
   * {@code null}; if so, no caching will be performed.
   * @return the entity icon
   */
  private static BIcon getEntityIcon(String entityName, Tags entityTags, Map<String, BIcon> iconCache)
  {
    String entityType = null;
    try
    {
      // A missing n:type tag makes get() throw, which the catch below turns into the fallback icon
      // without caching anything.
      entityType = entityTags.get(TYPE_ID).get().toString();
      if (iconCache != null)
      {
        BIcon icon = iconCache.get(entityType);
        if (icon != null)
          return icon;
      }
      // Resolving the icon creates an instance of the type, so the cache keyed by type spec avoids
      // doing that for every entity of the same type.
      BIcon icon = BTypeSpec.make(entityType).getInstance().getIcon();
      if (icon == null)
      {
        String type = entityType;
        LOGGER.fine(() -> "While getting icon for entity " + entityName + ", icon was null for type " + type);
        icon = FALLBACK_ENTITY_ICON;
      }
      if (iconCache != null)
        iconCache.put(entityType, icon);
      return icon;
    }
    catch (Exception e)
    {
      LOGGER.log(Level.FINE, e, () -> "Exception getting icon for entity " + entityName);
      // If the failure came before the type was known there is no cache key, so the fallback is
      // returned without caching.
      if (entityType == null)
        return FALLBACK_ENTITY_ICON;

      // A type that failed is cached with the fallback icon so later entities of that type do not
      // repeat the failing lookup.
      if (iconCache != null)
        iconCache.put(entityType, FALLBACK_ENTITY_ICON);
      return FALLBACK_ENTITY_ICON;
    }
  }

  /**
   * Get the group icon. This is expected to be used with {@link BGroupLevelDef}s and
   * {@link BNamedGroupDef}s. It will return the {@code icon} property of the component if it is of
   * type {@link BIcon}; otherwise a standard folder icon will be returned.
   * @param component a {@link BComponent} whose hierarchy elements you are trying to get an icon for.
   * @return the icon of the {@link BGroupLevelDef} or {@link BNamedGroupDef} component.
   */
  public static BIcon getGroupIcon(BComponent component)
  {
    // Only these two def types are expected to have an "icon" property; any other component is
    // rejected.
    if (!(component instanceof BGroupLevelDef || component instanceof BNamedGroupDef))
    {
      throw new IllegalArgumentException("Only types " + BGroupLevelDef.class.getSimpleName() + " and "
        + BNamedGroupDef.class.getSimpleName() + " are supported");
    }
    BValue icon = component.get("icon");
    return icon instanceof BIcon ? (BIcon)icon : FALLBACK_GROUPING_ICON;
  }

  /**
   * Gets the display name of a group tag value.  The display name will be
   * the {@link BIDataValue#toString() text representation} of the tag value
   * or, if that is not available, a localized "unknown" message.
   * @param groupByValue the base tag value used for the group
   * @param context the facets and variable resolution context to use for localizing names.
   * @return the display name of the tag value
   */
  public static String getGroupName(BIDataValue groupByValue, Context context)
  {
    String groupName = groupByValue.toString();
    // A value whose text is empty gets the localized "unknown" name, so a group never has a blank
    // name.
    if (groupName == null || groupName.isEmpty())
    {
      groupName = LEXICON_NAME_UNKNOWN.getText(context);
    }
    return groupName;
  }

  /**
   * Returns the resolved context params for the given parameters.
   * @param levelDef the level def
   * @param entity the entity with tags
   * @param pathName the slot path name to the level elem
   * @param childPredicate the child predicate
   * @param existing the baseline context facets
   * @param newParams new context params to add
   * @return the resolved context params
   */
  public static BFacets getResolvedContextParams(BLevelDef levelDef, Entity entity, String pathName,
    String childPredicate, BFacets existing, BFacets newParams)
  {
    // Entries are added in order of precedence: parent params first, then the level's query
    // context, then newParams, then the computed keys below, each overwriting earlier values.
    Tags entityTags = entity == null ? null : entity.tags();
    ConcurrentHashMap<String, BIDataValue> newValues = new ConcurrentHashMap<>();
    for (String key : existing.list())
    {
      newValues.put(key, (BIDataValue)(BValue)existing.getFacet(key));
    }

    BFacets queryContext = levelDef.getQueryContext();
    for (String key : queryContext.list())
    {
      BIDataValue value = (BIDataValue)(BValue)queryContext.getFacet(key);
      // A string query context value is taken as a tag id; if the entity has that tag, the tag's
      // value replaces it, otherwise the literal string is kept.
      if (entity != null && value instanceof BString)
      {
        Optional<BIDataValue> tagValue = entityTags.get(Id.newId(value.toString()));
        if (tagValue.isPresent())
          value = tagValue.get();
      }

      newValues.put(key, value);
    }
    for (String key : newParams.list())
    {
      newValues.put(key, (BIDataValue)(BValue)newParams.getFacet(key));
    }
    BOrd entityOrd = BOrd.NULL;
    if (entity instanceof BComponent)
      entityOrd = toOrdInSession((BComponent)entity);
    else if (entity != null && entity.getOrdToEntity().isPresent())
      entityOrd = entity.getOrdToEntity().get();

    newValues.put("entityOrd", entityOrd);
    // The parent's hierarchyOrd is extended by one path segment; for example a parent of
    // hierarchy:/h with path name floor2 gives hierarchy:/h/floor2.
    BOrd hierarchyOrd = (BOrd)newValues.get("hierarchyOrd");
    String base = hierarchyOrd == null ? "hierarchy:" : hierarchyOrd.toString();
    newValues.put("hierarchyOrd", BOrd.make(base + '/' + pathName));
    newValues.put("levelDefPath", BString.make(getLevelDefPath(levelDef)));
    newValues.put("childPredicate", BString.make(childPredicate));
    // An n:type tag takes priority over the object's real type; with no entity the type is
    // baja:Component.
    String entityTypeSpec = "baja:Component";
    if (entity != null)
    {
      // Attempt to get the entity's type from the tag first
      Optional<BIDataValue> typeSpec = entityTags.get(TYPE_ID);
      if (typeSpec.isPresent())
        entityTypeSpec = typeSpec.get().toString();
      else if (entity instanceof BObject)
        entityTypeSpec = ((BObject)entity).getType().toString();
    }
    newValues.put("typeSpec", BString.make(entityTypeSpec));

    return BFacets.make(newValues.keySet().toArray(EMPTY_STRING_ARR),
      newValues.values().toArray(EMPTY_DATA_VALUE_ARR));
  }

  /**
   * Returns the ord for the given component using the session as the base context.
   * @param comp the component
   * @return the component's ord
   */
  private static BOrd toOrdInSession(BComponent comp)
  {
    // Virtual components get a session-relative nav ord, and other components get their ord in
    // session.
    return comp.getType().is(BVirtualComponent.TYPE)
      ? comp.getNavOrd().relativizeToSession()
      : comp.getOrdInSession();
  }

  /**
   * Returns the level def slot path as a string, relative to the hierarchy service's slot path.
   * @param levelDef the level def
   * @return the level def slot path as a string
   */
  public static String getLevelDefPath(BLevelDef levelDef)
  {
    BHierarchyService service = (BHierarchyService)Sys.getService(BHierarchyService.TYPE);
    // The service's slot path text is cut off the front; for example a service at /Services/Hier
    // and a def at /Services/Hier/a/b give /a/b. This assumes the def lies under the service.
    return levelDef.getSlotPath().toString().substring(service.getSlotPath().toString().length());
  }

}
