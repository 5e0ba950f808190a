package com.tridium.tagdictionary.util;

import com.tridium.sys.tag.ComponentTags;
import com.tridium.tagdictionary.BNiagaraTagDictionary;
import com.tridium.util.CompUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.baja.data.BIDataValue;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelation;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.IllegalChildException;
import javax.baja.sys.IllegalParentException;
import javax.baja.sys.Property;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.tag.Tag;
import javax.baja.tag.TagDictionary;
import javax.baja.tag.TagDictionaryService;
import javax.baja.tag.TagInfo;
import javax.baja.tagdictionary.BTagDictionaryService;
import javax.baja.tagdictionary.BTagGroupInfo;
import javax.baja.util.LexiconText;

/**
 * Tag Dictionary utility methods.
 *
 */
public final class TagDictionaryUtil
{
  private TagDictionaryUtil() {}

  /**
   * @param value {@link BTagDictionaryService#indexedTags}
   * @param service Tag Dictionary Service
   * @return The IDs in {@code indexedTags}, with default namespaces resolved
   */
  public static Set<Id> parseIndexedTags(String value, BTagDictionaryService service)
  {
    // Both arguments are required. A blank or whitespace-only value gives an empty set without
    // asking the service for anything.
    Objects.requireNonNull(value, "value");
    Objects.requireNonNull(service, "service");
    value = value.trim();
    if (value.isEmpty())
    {
      return Collections.emptySet();
    }

    String defaultNamespace = service.getDefaultNamespace();
    String[] qNames = INDEXED_TAGS_SPLIT.split(value);
    Set<Id> ids = new HashSet<>(qNames.length);
    // Each entry is handled on its own, so a bad entry is logged and skipped and the rest are
    // still parsed.
    Arrays.stream(qNames)
      .filter(qName -> !qName.isEmpty())
      .forEach(qName -> {
        try
        {
          // With default namespace "hs", "a" becomes "hs:a" and "n:b" stays "n:b".
          Id id = prependDefaultIfMissingNamespace(qName, defaultNamespace);
          // Validate the ID's name and namespace
          Optional<TagDictionary> dictionary = service.getTagDictionary(id.getDictionary());
          // An ID whose namespace or name matches no known dictionary or tag is only warned about.
          // It is still added to the result.
          if (dictionary.isPresent())
          {
            boolean found = false;
            for (Iterator<TagInfo> tagInfos = dictionary.get().getTags(); tagInfos.hasNext(); )
            {
              TagInfo tagInfo = tagInfos.next();
              if (tagInfo.getTagId().equals(id))
              {
                found = true;
                break;
              }
            }

            if (!found)
            {
              logger.warning(() -> "The name of QName \"" + qName + "\" in the indexedTags property" +
                  " does not match any tags in the dictionary with namespace " + id.getDictionary());
            }
          }
          else
          {
            logger.warning(() -> "The namespace of QName \"" + qName + "\" in the indexedTags property" +
                " does not match any tag dictionaries");
          }

          ids.add(id);
        }
        catch (Exception e)
        {
          logger.warning(() -> "Error converting qName \"" + qName + "\" in the indexedTags property " +
            "to an ID; " + e);
          logger.log(Level.FINE, e, () -> "");
        }
      });

    return ids;
  }

  /**
   * Adds the namespace only when the parsed ID has none. A null default leaves the ID without a
   * namespace.
   */
  public static Id prependDefaultIfMissingNamespace(String qName, String defaultNamespace)
  {
    Objects.requireNonNull(qName, "qName");
    Id id = Id.newId(qName);
    if (!id.hasDictionary())
    {
      if (defaultNamespace != null)
      {
        id = Id.newId(defaultNamespace, id.getName());
      }
    }
    return id;
  }

  /**
   * Builds the tag ID from the component's slot name. The component must be mounted.
   */
  public static Id generateId(BComponent component, Supplier<Optional<TagDictionary>> dictionarySupplier)
  {
    Objects.requireNonNull(component, "component");
    Objects.requireNonNull(dictionarySupplier, "dictionarySupplier");

    String escName = component.getName();
    if (escName == null)
    {
      throw new IllegalStateException("Component of type " + component.getType() + " is not mounted.");
    }

    String name = SlotPath.unescape(escName);

    // A name with exactly one ":" (for example "hs:site") is treated as an already-qualified ID,
    // and the dictionary supplier is not called.
    String[] nameSplit = name.split(ID_DICT_SEP);
    if (nameSplit.length == 2)
    {
      return Id.newId(name);
    }
    else
    {
      // Otherwise the supplier must give a dictionary with a non-empty namespace, or an
      // IllegalStateException is thrown.
      TagDictionary dictionary = dictionarySupplier.get()
        .orElseThrow(() -> new IllegalStateException("Component of type " + component.getType() +
          " is not in a dictionary."));

      String namespace = dictionary.getNamespace();
      if (namespace.isEmpty())
      {
        throw new IllegalStateException("Dictionary namespace undefined");
      }

      // The unescaped slot name is used as the ID name.
      return Id.newId(namespace, name);
    }
  }
  
  /**
   * Under a proxy component space nothing happens. During decoding, or with no context, only a
   * warning is logged, so loading can carry on past an illegal child. Any other context throws.
   */
  public static void handleIllegalChild(BComponent parent, BValue child, Context cx)
  {
    BComponentSpace cs = parent.getComponentSpace();
    if ((cs != null) && cs.isProxyComponentSpace())
    {
      // Ignore the exception if parent is or is under a proxy or offline frozen node
      return;
    }

    if ((cx == null) || (cx == Context.decoding))
    {
      logger.warning(ILLEGAL_CHILD_WARNING.getText(cx, new Object[] { child.getType(), parent.getType(), parent.getSlotPathOrd() }));
    }
    else
    {
      throw new IllegalChildException("baja", "IllegalChildException.parentAndChild", new Object[] { parent.getType(), child.getType() });
    }
  }

  /**
   * Same rule as handleIllegalChild for decoding or a null context, but with no proxy-space
   * exemption.
   */
  public static void handleIllegalParent(BComponent parent, BComponent child, Context cx)
  {
    if ((cx == null) || (cx == Context.decoding))
    {
      logger.warning(ILLEGAL_PARENT_WARNING.getText(cx, new Object[] { parent.getType(), parent.getSlotPathOrd(), child.getType(), child.getName() }));
    }
    else
    {
      throw new IllegalParentException("baja", "IllegalParentException.parentAndChild", new Object[] { parent.getType(), child.getType() });
    }
  }

  /**
   * Does nothing unless the station's service is a BTagDictionaryService. The tag groups are
   * collected once and reused for the root and for every descendant component.
   */
  public static void updateTagGroupRelations(BComponent root, Logger logger)
  {
    TagDictionaryService tdService = root.getTagDictionaryService();
    if (tdService instanceof BTagDictionaryService)
    {
      BTagDictionaryService service = (BTagDictionaryService) tdService;
      BTagGroupInfo[] descendants = CompUtil.getDescendants(service, BTagGroupInfo.class);

      List<BTagGroupInfo> tagGroups = new ArrayList<>(descendants.length);
      Collections.addAll(tagGroups, descendants);

      updateTagGroupRelations(root, tagGroups, logger);

      for (BComponent childComp : CompUtil.getDescendants(root, BComponent.class))
      {
        updateTagGroupRelations(childComp, tagGroups, logger);
      }
    }
  }

  /**
   * For each tag group tag on the root, remove the redundant direct tags
   * and add a tag group relation.
   *
   * @param root component for which to update relationships.
   * @param tagGroups defined tag groups to match against.
   * @param logger logger for progress and warnings.
   */
  private static void updateTagGroupRelations(BComponent root, Iterable<BTagGroupInfo> tagGroups, Logger logger)
  {
    // Components with no tags at all are skipped before any slot lookups.
    ComponentTags cts = new ComponentTags(root);
    if (cts.getAll().isEmpty())
    {
      return;
    }

    Collection<? extends Tag> componentTags = root.tags().getAll();
    for (Tag t : componentTags)
    {
      //Check for Tag Group symbolic property.
      String propName = SlotPath.escape(t.getId().getQName());
      Property tagProp = root.getProperty(propName);

      if (tagProp == null)
      {
        continue;
      }

      // Only tag properties carrying the "tg__" facet set to true count as tag group markers.
      // Other direct tags are left alone.
      boolean isTagGroupTag = root.getSlotFacets(tagProp).getb("tg__", false);
      if (!isTagGroupTag)
      {
        continue;
      }

      boolean found = false;
      for (BTagGroupInfo tagGroup : tagGroups)
      {
        if (tagGroup.getGroupId().equals(t.getId()))
        {
          // Remove direct tags and add tag group relation.
          removeTagGroupDirectTags(root, tagGroup);

          BRelation addRelation = new BRelation(BNiagaraTagDictionary.TAG_GROUP_RELATION, tagGroup.getSlotPathOrd());
          // The relation is added only if one with the same ID and endpoint is not already there,
          // so repeated runs do not duplicate it.
          if (!hasRelation(addRelation, root))
          {
            logger.fine(() -> "adding tgr: " + addRelation);
            root.add("r?", addRelation, Integer.MIN_VALUE);
          }

          found = true;
          break;
        }
      }

      // A marker with no matching group in the service is only warned about. Its direct tags stay
      // in place.
      if (!found)
      {
        logger.warning(() -> "Tag group not found in station TagDictionaryService! : " + t.getId());
      }
    }
  }

  private static void removeTagGroupDirectTags(BComponent component, BTagGroupInfo tagGroup)
  {
    // A member tag is removed only when its current value is equivalent to the group's default
    // value. A tag the user changed is kept.
    for (Iterator<TagInfo> tagInfos = tagGroup.getTags(); tagInfos.hasNext(); )
    {
      TagInfo tagInfo = tagInfos.next();
      removeDirectTag(component, tagInfo.getTagId(), tagInfo.getDefaultValue());
    }

    // A null default value removes the group marker property whatever its value.
    removeDirectTag(component, tagGroup.getGroupId(), null);
  }

  /**
   * Removes redundant (direct) tag if it matches in name and value
   *
   * @param component component from which to remove tag
   * @param id name of tag to remove
   * @param defaultValue value of tag that should match
   */
  private static void removeDirectTag(BComponent component, Id id, BIDataValue defaultValue)
  {
    String tagPropName = SlotPath.escape(id.getQName());
    Property property = component.getProperty(tagPropName);
    if (property != null)
    {
      if (defaultValue == null || component.get(property).equivalent(defaultValue))
      {
        logger.fine(() -> "removeDirectTag: " + component.getName() + '.' + property.getName());
        // The property is removed with the decoding context.
        component.remove(property, Context.decoding);
      }
    }
  }

  /**
   * Checks whether the component already has a relation with the same id and endpoint.
   *
   * @param relation       relation to search for
   * @param component      component for which to search for relation
   */
  private static boolean hasRelation(BRelation relation, BComponent component)
  {
    boolean hasRelation = false;

    for (BRelation existingRelation : component.getChildren(BRelation.class))
    {
      if (existingRelation.getId().equals(relation.getId()))
      {
        if (existingRelation.getEndpointOrd().equals(relation.getEndpointOrd()))
        {
          hasRelation = true;
          break;
        }
      }
    }

    return hasRelation;
  }

  /**
   * Get all descendant components from the passed in base component.
   *
   * @param base pick components from this.
   * @return list of components.
   */
  public static List<BComponent> getComponents(BComponent base)
  {
    BComponent[] descendants = CompUtil.getDescendants(base, BComponent.class);

    List<BComponent> components = new ArrayList<>(descendants.length);
    Collections.addAll(components, descendants);
    return components;
  }

  public static List<BTagGroupInfo> getTagGroups(BTagDictionaryService service)
  {
    BTagGroupInfo[] descendants = CompUtil.getDescendants(service, BTagGroupInfo.class);

    List<BTagGroupInfo> tagGroups = new ArrayList<>(descendants.length);
    Collections.addAll(tagGroups, descendants);

    return tagGroups;
  }

  /**
   * List tag groups that can potentially be added to components.
   * A tag group is listed for a descendant component when all of its
   * tags already exist on that component.
   *
   * @param comp from which to extract descendant components and descendant tag groups.
   * @return list of potential componentTagGroupChoice objects.
   */
  public static List<ComponentTagGroupChoices> listPotentialTagGroupsFromTags(BComponent comp)
  {
    List<ComponentTagGroupChoices> retList = new ArrayList<>();

    BTagDictionaryService tdService = (BTagDictionaryService) comp.getTagDictionaryService();
    List<BTagGroupInfo> tagGroups = getTagGroups(tdService);
    List<BComponent> entities = getComponents(comp);

    return listPotentialTagGroupsFromTags(entities, tagGroups, retList);
  }

  /**
   * Overload working on the given components and tag groups.
   *
   * @param entities   the components to check.
   * @param tgInfos    the list of defined BTagGroupInfos that might be added.
   * @param retList    the return list to modify.
   */
  public static List<ComponentTagGroupChoices> listPotentialTagGroupsFromTags(
          List<BComponent> entities,
          List<BTagGroupInfo> tgInfos,
          List<ComponentTagGroupChoices> retList)
  {
    // Every entry must be a BComponent, because of the cast below.
    for (Entity compEntity: entities)
    {
      BComponent comp = (BComponent) compEntity;
      ComponentTags componentTags = new ComponentTags(comp);

      for (BTagGroupInfo tgInfo: tgInfos)
      {
        boolean tgRelationExist = false;
        // Outbound tag group relations are checked against this group; inbound ones are skipped.
        for (BRelation relation : comp.getComponentRelations())
        {
          // Skip inbound tag group relations.
          if (relation.getId().equals(BNiagaraTagDictionary.TAG_GROUP_RELATION))
          {
            if (relation.isInbound())
            {
              continue;
            }

            Entity entity = relation.getEndpoint();
            if (entity instanceof BTagGroupInfo)
            {
              if (((BTagGroupInfo) entity).getGroupId().equals(tgInfo.getGroupId()))
              {
                tgRelationExist = true;
                break;
              }
            }
          }
        }

        boolean hasAllGroupTags = true;

        Iterator<TagInfo> tagList = tgInfo.getTagList().iterator();
        // A group with no tags never qualifies, even though a component trivially "has" all of its
        // tags.
        if (!tagList.hasNext()) // Empty tag groups are to be avoided
        {
          hasAllGroupTags = false;
        }
        else
        {
          while (tagList.hasNext())
          {
            TagInfo tgTag = tagList.next();
            if (!componentTags.contains(tgTag.getTagId()))
            {
              hasAllGroupTags = false;
              break;
            }
          }
        }

        if (hasAllGroupTags)
        {
          // The choice is built with inTemplate set to false and with neither select nor
          // removeTags set.
          retList.add(new ComponentTagGroupChoices(comp, tgInfo, false, tgRelationExist));
        }
      }
    }

    return retList;
  }

  /**
   * This class specifies the binding between a component and a tag group.
   * It also holds information as to whether to add or remove the tag from
   * the component.
   */
  public static class ComponentTagGroupChoices implements Comparable<ComponentTagGroupChoices>
  {
    private final BComponent comp;
    private final BTagGroupInfo tgInfo;
    private boolean select;
    private boolean removeTags;
    private final boolean inTemplate;
    private final boolean tgRelationExist;

    public ComponentTagGroupChoices(BComponent comp, BTagGroupInfo tgInfo, boolean inTemplate, boolean tgRelationExist)
    {
      this.comp = comp;
      this.tgInfo = tgInfo;
      this.inTemplate = inTemplate;
      this.tgRelationExist = tgRelationExist;
    }

    public BComponent getComponent() { return comp; }
    public BTagGroupInfo getTagGroupInfo() { return tgInfo; }

    public boolean isSelected() { return select; }
    public void setSelected(boolean select) { this.select = select; }

    public boolean isRemoveTags() { return removeTags; }
    public boolean isInTemplate() { return inTemplate; }
    public boolean isTgRelationExist() { return tgRelationExist; }

    public void setRemoveTags(boolean removeTags) { this.removeTags = removeTags; }

    private static final String COMP_VECTOR = "comp?";
    private static final String COMP_ORD = "compOrd";
    private static final String TG_RELATION_EXIST = "tgExist";
    private static final String TAG_GROUP = "tagGroup";

    /**
     * Transform the list of ComponentTagGroupChoices into a BComponent.
     * Structure will have BComponent to denote a set of tag group relations
     * to be added to a BOrd that denotes a component.
     *
     * @param comp component to which the vector will be added.
     */
    public static void encodeToComponent(List<ComponentTagGroupChoices> ctgChoices, BComponent comp)
    {
      BComponent lastComp = null;
      BComponent wrapperComp = null;

      // A new wrapper starts only when the component differs from the previous entry. Choices for
      // one component must be next to each other, for example after sorting with compareTo, or
      // that component gets several wrappers.
      for (ComponentTagGroupChoices ctgChoice: ctgChoices)
      {
        BComponent thisComp = ctgChoice.getComponent();

        if (lastComp == null || !(lastComp.equals(thisComp)))
        {
          // Each wrapper holds one "compOrd" slot, one "tgExist" flag taken from the first choice
          // for that component, and one "tagGroup" ord per group.
          wrapperComp = comp.get(comp.add(COMP_VECTOR, new BComponent(), 1)).asComponent();
          wrapperComp.add(COMP_ORD + "?",  thisComp.getSlotPathOrd(), 1);
          wrapperComp.add(TG_RELATION_EXIST + "?",  BBoolean.make(ctgChoice.isTgRelationExist()));
          lastComp = thisComp;
        }

        wrapperComp.add(TAG_GROUP + "?", ctgChoice.getTagGroupInfo().getSlotPathOrd(), 1);
      }
    }

    /**
     * Construct a list of ComponentTagGroupChoices from the componentVector
     * component.
     *
     * @param comp         the componentVector wrapped component.
     * @param base         the base component used to resolve all ords.
     * @return list of {@link ComponentTagGroupChoices} matching componentVector.
     */
    public static List<ComponentTagGroupChoices> decodeFromComponent(BComponent comp, BComponent base) throws Exception
    {
      List<ComponentTagGroupChoices> compChoices = new ArrayList<>();

      for (BComponent wrapperComp: comp.getChildComponents())
      {
        // Every wrapper must have the "compOrd" and "tgExist" slots written by encodeToComponent,
        // or the casts fail. All ords resolve against base.
        BOrd compOrd = (BOrd) wrapperComp.get(COMP_ORD);
        OrdTarget ordTarget = compOrd.resolve(base);
        BComponent thisComp = ordTarget.get().asComponent();
        boolean isInTemplate = TagDictionaryUtil.isInTemplate(thisComp);
        BBoolean tagGroupExists = (BBoolean) wrapperComp.get(TG_RELATION_EXIST);

        // The compOrd slot is also a BOrd child. The instanceof check below keeps only the ords
        // that resolve to tag groups.
        for (BOrd bOrd: wrapperComp.getChildren(BOrd.class))
        {
          OrdTarget bOrdTarget = bOrd.resolve(base);
          BComponent maybeComp = bOrdTarget.get().asComponent();
          if (maybeComp instanceof BTagGroupInfo)
          {
            BTagGroupInfo tgInfo = (BTagGroupInfo) maybeComp;
            // Leases the resolved tag group, with argument 3.
            tgInfo.lease(3);
            compChoices.add(new ComponentTagGroupChoices(thisComp, tgInfo, isInTemplate, tagGroupExists.getBoolean()));
          }
        }
      }

      return compChoices;
    }

    /**
     * Joins the group's tag QNames with ", " and puts "->" after the last one. For tags a and b
     * this gives "a, b->". An empty group gives "".
     */
    public String getTagsString()
    {
      StringBuilder sb = new StringBuilder();
      for (Iterator<TagInfo> tagInfos = getTagGroupInfo().getTags(); tagInfos.hasNext(); )
      {
        sb.append(tagInfos.next().getTagId().getQName());
        if (tagInfos.hasNext())
        {
          sb.append(", ");
        } else
        {
          sb.append("->");
        }
      }
      return sb.toString();
    }

    @Override
    public int compareTo(ComponentTagGroupChoices tgc)
    {
      // Orders by slot path string, which keeps choices for the same component next to each other,
      // as encodeToComponent needs.
      return getComponent().getSlotPath().toString().compareTo(tgc.getComponent().getSlotPath().toString());
    }
  }

  /**
   * Determines if the given component meets the criteria of being defined within a template.
   * The component is not necessarily a BTemplate, but has the tag "ntpl:template",
   * or some ancestor does.
   *
   * @param comp the component to test
   * @return true is in template, false otherwise.
   */
  public static boolean isInTemplate(BComponent comp)
  {
    // Checks the component and then every ancestor up to the root. The first one with the template
    // tag gives true.
    BComponent maybeThis = comp;

    if (maybeThis.tags().get(BNiagaraTagDictionary.TEMPLATE).isPresent())
    {
      return true;
    }

    BComplex maybeParent = maybeThis.getParent();

    while (maybeParent != null)
    {
      // Each parent's slots are loaded before its tags are read.
      maybeParent.loadSlots();
      if (maybeParent.asComponent().tags().get(Id.newId("ntpl:template")).isPresent())
      {
        return true;
      }
      else
      {
        maybeParent = maybeParent.getParent();
      }
    }

    return false;
  }

  /**
   * Entries are separated by ";" with any whitespace around it, so "a ; hs:b" splits into "a" and
   * "hs:b". Empty pieces, such as the one after a trailing ";", are dropped later.
   */
  private static final Pattern INDEXED_TAGS_SPLIT = Pattern.compile("\\s*;\\s*");
  private static final String ID_DICT_SEP = String.valueOf(':');

  private static final Logger logger = Logger.getLogger("tagdictionary");

  private static final LexiconText ILLEGAL_PARENT_WARNING = LexiconText.make("tagdictionary", "illegalParentWarning");
  private static final LexiconText ILLEGAL_CHILD_WARNING = LexiconText.make("tagdictionary", "illegalChildWarning");
}
