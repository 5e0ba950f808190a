package com.tridium.tagdictionary.neqlize;

import com.tridium.json.JSONObject;
import com.tridium.json.JSONWriter;
import com.tridium.util.CompUtil;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.entityIo.json.JsonEntityEncoder;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.rpc.NiagaraRpc;
import javax.baja.rpc.Transport;
import javax.baja.rpc.TransportType;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.tag.Relation;
import javax.baja.tag.Tag;
import javax.baja.tag.util.TagSet;
import javax.baja.tagdictionary.BTagDictionaryService;
import javax.baja.util.Lexicon;
import javax.baja.util.PatternFilter;

  /**
   * BNeqlizeRpc is a singleton class that provides "fox" RPC methods.
   */
@NiagaraType
@NiagaraSingleton
public final class BNeqlizeRpc extends BObject
{
////////////////////////////////////////////////////////////////
// Inner Classes
////////////////////////////////////////////////////////////////

  private static class RelationPatternFilter
  {
    RelationPatternFilter(PatternFilter idFilter, boolean acceptInbound, boolean acceptOutbound)
    {
      this.idFilter = idFilter;
      this.acceptInbound = acceptInbound;
      this.acceptOutbound = acceptOutbound;
    }

    /**
     * Accept a Relation based on its Id, its direction (inbound/outbound), or both
     */
    public boolean accept(Relation relation)
    {
      return idFilter.accept(relation.getId().getQName())
          && ( (acceptInbound && relation.isInbound())
          || (acceptOutbound && relation.isOutbound())
      );
    }

    private final PatternFilter idFilter;
    private final boolean acceptInbound;
    private final boolean acceptOutbound;
  }

////////////////////////////////////////////////////////////////
// Relation Search
////////////////////////////////////////////////////////////////

  /**
   * Pairs a relation id and direction with the TagSetSearch over its endpoints.
   */
  private static class RelationSearch
  {
    RelationSearch(TagSetSearch tagSetSearch)
    {
      this.id = null;
      this.isInbound = false;
      this.tagSetSearch = tagSetSearch;
    }

    RelationSearch(Id id, boolean isInbound, TagSetSearch tagSetSearch)
    {
      this.id = id;
      this.isInbound = isInbound;
      this.tagSetSearch = tagSetSearch;
    }

    final Id id;
    final boolean isInbound;
    final TagSetSearch tagSetSearch;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final BNeqlizeRpc INSTANCE = new BNeqlizeRpc();

  public Type getType(){return TYPE;}

  public static final Type TYPE = Sys.loadType(BNeqlizeRpc.class);

  @NiagaraRpc(
      permissions = "unrestricted",
      transports = @Transport( type = TransportType.fox)
  )
  public static JSONObject getServiceExcludedTagsRelations(Context cx)
  {
    Optional<BIService> service = Sys.findService(BTagDictionaryService.TYPE);
    if (!service.isPresent())
    {
      throw new LocalizableRuntimeException("tagdictionary", "neqlizeRpc.missingTagDictionaryService");
    }

    BTagDictionaryService tagDictionaryService = (BTagDictionaryService)service.get();
    String serviceExcludeTags = tagDictionaryService.getNeqlizeOptions().getExcludedTags();
    String serviceExcludeRelations = tagDictionaryService.getNeqlizeOptions().getExcludedRelations();

    JSONObject result = new JSONObject();
    result.put(TAGS_KEY, serviceExcludeTags);
    result.put(RELATIONS_KEY, serviceExcludeRelations);

    return result;
  }

  /**
   * Main RPC method. Output is a JSONObject with each ordTarget as a key, and the
   * value is a JSONObject that is typically a TagSet, or an error object. The relationId and
   * relationIsInbound values are only written when the TagSet was found through a relation.
   * <p>The requested ordTargets must be relation endpoints or descendants of the
   * baseComponent, or they will return an error.
   * Errors are the following:
   * <br>noTagSetFound - the target or base could not be resolved, or no identifying tags were found
   * <br>notEndpointOrDescendant - the target is not a relation endpoint or descendant of the base
   * <br>jsonEncodingError (internal error) - failure to encode the json output
   * <br>
   * A LocalizableRuntimeException is thrown if the baseOrd or any ordTarget is undefined,
   * or the conversion mode is unsupported.
   *
   * @param baseOrd The BaseComponent in the Station Database to start searching from.
   * @param ordTargets List of ords of other components relative to the baseComponent.
   * @param options Neqlizer configuration options in Json string format.
   * @return JSONObject
   */
  @NiagaraRpc(
      permissions = "unrestricted",
      transports = @Transport( type = TransportType.fox)
  )
  public static JSONObject getIdentifyingTagsRelations(String baseOrd,
                                                       List<String> ordTargets,
                                                       String options,
                                                       Context cx)
  {
    //Params cannot be null, are required
    if ( isNullOrEmpty(baseOrd) )
      throw new LocalizableRuntimeException("tagdictionary", "neqlizeRpc.basePathUndefined");
    if (isNullOrEmpty(ordTargets))
      throw new LocalizableRuntimeException("tagdictionary", "neqlizeRpc.ordTargetsUndefined");
    for (String ordTarget: ordTargets)
    {
      if (isNullOrEmpty(ordTarget))
        throw new LocalizableRuntimeException("tagdictionary", "neqlizeRpc.ordTargetsUndefined");
    }

    // Resolve baseOrd
    BComponent base = resolveBaseComponent(baseOrd, cx);
    if (base == null)  // baseOrd not found, nothing left to do
    {
      JSONObject returnObject = new JSONObject();
      for (String ordTarget : ordTargets)
        returnObject.put(ordTarget, makeErrorObject(NO_TAG_SET_FOUND));

      return returnObject;
    }

    // Get conversionMode from options to determine what to search on
    JSONObject optionsJSON = decodeOptionsString(options);
    BNeqlizeMode neqlizeMode = getNeqlizeMode(optionsJSON);

    // Get tag and relation config from options
    final Set<String> tagsToExclude = getTagsToExclude(optionsJSON);
    final FilteredTagsMap filteredTagsMap = new FilteredTagsMap(tagsToExclude);

    // Create list of search sets for relations
    final List<RelationSearch> relationSearches;
    switch (neqlizeMode.getOrdinal())
    {
      case 0: // relations and descendants
        // Get relations to exclude from options
        final Set<String> relationsToExclude = getRelationsToExclude(optionsJSON);
        final Set<RelationPatternFilter> excludeFilters = getExcludeRelationFilters(relationsToExclude);

        // Get descendants
        relationSearches = getRelationSearches(base, excludeFilters, filteredTagsMap);
        BComponent[] descendants = CompUtil.getDescendants(base, BComponent.class);
        relationSearches.add( new RelationSearch(new TagSetSearch(Arrays.asList(descendants),  filteredTagsMap)) );
        break;
      case 1: // relations only
        // Get relations to exclude from options
        final Set<String> exclusions = getRelationsToExclude(optionsJSON);
        final Set<RelationPatternFilter> excludes = getExcludeRelationFilters(exclusions);

        relationSearches = getRelationSearches(base, excludes, filteredTagsMap);
        break;
      case 2: // descendants only
        // Get descendants
        BComponent[] descendants2 = CompUtil.getDescendants(base, BComponent.class);
        relationSearches = Collections.singletonList(new RelationSearch(new TagSetSearch(Arrays.asList(descendants2),  filteredTagsMap)));
        break;
      default:
        throw new LocalizableRuntimeException("tagdictionary", "neqlizeRpc.unsupportedConversionMode");

    }

    // Iterate over ordTargets, return results
    JSONObject result = new JSONObject();
    for (String ordTarget : ordTargets)
    {
      BComponent target = resolveComponent(ordTarget, base, cx);

      result.put(ordTarget, makeResult(target, relationSearches));
    }

    if (logger.isLoggable(Level.FINE))
      logger.fine("  RESULT = " + result.toString(INDENT_FACTOR_2));

    return result;
  }

  private static Set<RelationPatternFilter> getExcludeRelationFilters(Set<String> relationsToExclude)
  {
    Set<RelationPatternFilter> excludeFilters = new HashSet<>();
    for (String r : relationsToExclude)
    {
      boolean acceptInbound = true;
      boolean acceptOutbound = true;
      String id;

      if (r.endsWith("->"))
      {
        acceptInbound = false;
        id = r.substring(0, r.length()-2);
      }
      else if (r.endsWith("<-"))
      {
        acceptOutbound = false;
        id = r.substring(0, r.length()-2);
      }
      else
        id = r;
      final PatternFilter idFilter = new PatternFilter(id);
      excludeFilters.add(new RelationPatternFilter(idFilter, acceptInbound, acceptOutbound));
    }

    return excludeFilters;
  }

  private static JSONObject decodeOptionsString(String options)
  {
    JSONObject optionsJSON;

    try
    {
      optionsJSON = new JSONObject(options);

      if (logger.isLoggable(Level.FINE))
        logger.fine(" Options = " + optionsJSON.toString(INDENT_FACTOR_2));
    }
    catch (Exception e)
    {
      logger.log(Level.FINE, "Error decoding neqlize options: " + options, e);
      return null;
    }

    return optionsJSON;
  }

  /**
   * Get the list of relations and sets of associated ids for a source component of the search and a list of relations
   * to exclude.
   */
  private static List<RelationSearch> getRelationSearches(Entity base, Collection<RelationPatternFilter> relationsToExclude, FilteredTagsMap filteredTagsMap)
  {
    // Maps of relation Ids to a list of component relation endpoints
    final Map<Id, List<BComponent>> outboundEndpoints = new LinkedHashMap<>();
    final Map<Id, List<BComponent>> inboundEndpoints = new LinkedHashMap<>();

    Collection<Relation> relations = base.relations().getAll();
    for (Relation relation : relations)
    {
      if (shouldExcludeRelation(relation, relationsToExclude))
        continue;

      Entity e = relation.getEndpoint();

      // We only care about component relations
      if (!(e instanceof BComponent))
        continue;

      // Add endpoints to maps
      List<BComponent> endpoints = relation.isInbound() ?
          inboundEndpoints.computeIfAbsent(relation.getId(), k -> new ArrayList<>()) :
          outboundEndpoints.computeIfAbsent(relation.getId(), k -> new ArrayList<>());
      endpoints.add((BComponent) e);
    }

    // Create return value with all searchSets initialized
    List<RelationSearch> tagSetSearches = new ArrayList<>(outboundEndpoints.size() + inboundEndpoints.size());
    for (Map.Entry<Id, List<BComponent>> entry : outboundEndpoints.entrySet())
    {
      final TagSetSearch tagSetSearch = new TagSetSearch(entry.getValue(), filteredTagsMap);
      tagSetSearches.add(new RelationSearch(entry.getKey(), false, tagSetSearch));
    }
    for (Map.Entry<Id, List<BComponent>> entry : inboundEndpoints.entrySet())
    {
      final TagSetSearch tagSetSearch = new TagSetSearch(entry.getValue(), filteredTagsMap);
      tagSetSearches.add(new RelationSearch(entry.getKey(), true, tagSetSearch));
    }

    return tagSetSearches;
  }

  private static boolean shouldExcludeRelation(Relation relation, Collection<RelationPatternFilter> relationsToExclude)
  {
    for (RelationPatternFilter excludedRelation : relationsToExclude)
    {
      if (excludedRelation.accept(relation))
        return true;
    }

    return false;
  }

  private static JSONObject makeResult(BComponent target, Iterable<RelationSearch> relationSearches)
  {
    if (target == null)
      return makeErrorObject(NO_TAG_SET_FOUND);

    // Iterate through the relation searches to see if this target is in any of them. If it is in at least one,
    // noTagSetFound is returned instead of notEndpointOrDescendant when no tag set identifies it
    boolean isEndpoint = false;
    for (RelationSearch relationSearch : relationSearches)
    {
      if (relationSearch.tagSetSearch.isInSearchSet(target))
      {
        isEndpoint = true;

        // findIdentifyingTags will return empty if we only search on ourselves or if the target does not work for the search
        final Set<Tag> tagSet = relationSearch.tagSetSearch.findIdentifyingTags(target);

        // Keep searching if noTagSetFound error. Do not record this error, because there are multiple relations to search
        if (!tagSet.isEmpty())
          return makeTagSetObject(tagSet, relationSearch.id, relationSearch.isInbound);
      }
    }

    return isEndpoint ? makeErrorObject(NO_TAG_SET_FOUND) : makeErrorObject(NOT_ENDPOINT_OR_DESCENDANT);
  }

  private static JSONObject makeTagSetObject(Collection<Tag> tags, Id relationId, boolean isInbound)
  {
    if (tags == null || tags.isEmpty())
      return makeErrorObject(NO_TAG_SET_FOUND);

    // Create TagSet Tags
    TagSet tagSet = new TagSet();
    tags.forEach(tagSet::set);

    // Write tags to JSON
    StringWriter tagWriter = new StringWriter();
    JSONWriter tagJsonWriter = new JSONWriter(tagWriter);
    try
    {
      JsonEntityEncoder.encodeTags(tagJsonWriter, tagSet);
    }
    catch (Exception e)
    {
      logger.log(Level.WARNING, lex.getText("neqlizeRpc.jsonEncodingError"), e);
      return makeErrorObject(JSON_ENCODING_ERROR);
    }

    // Create Result object with tags and optional relation values
    JSONObject result = new JSONObject();
    if (relationId != null)
    {
      result.put(RELATION_ID_KEY, relationId);
      result.put(RELATION_IS_INBOUND_KEY, isInbound);
    }
    result.put(TAGS_KEY, new JSONObject(tagWriter.toString()));

    return result;
  }

////////////////////////////////////////////////////////////////
// Utilities
////////////////////////////////////////////////////////////////

  private static JSONObject makeErrorObject(String errorValue)
  {
    JSONObject object = new JSONObject();
    object.put(ERROR_KEY, errorValue);
    return object;
  }

  /**
   * Retrieve the Tags to exclude by examining global and call-specific Neqlizer options, and filters
   *
   * @param options JSONObject representing the options specified in the RPC call
   * @see getTagExclusions
   */
  private static Set<String> getTagsToExclude(JSONObject options)
  {
    Optional<BTagDictionaryService> tdService = getTagDictionaryService();
    if (!tdService.isPresent() || tdService.get().isDisabled())
    {
      if (options != null && options.has(EXCLUDED_TAGS))
        return FilteredTagsMap.getTagExclusions(options.optString(EXCLUDED_TAGS));
      return Collections.emptySet();
    }
    else
    {
      Set<String> serviceExclusions = tdService.get().getNeqlizeOptions().getExcludedTagFilters();
      if (options != null && options.has(EXCLUDED_TAGS))
      {
        Set<String> userExclusions = FilteredTagsMap.getTagExclusions(options.optString(EXCLUDED_TAGS));
        if (options.optBoolean(USE_SERVICE_EXCLUDED_TAGS))
        {
          serviceExclusions.addAll(userExclusions);
          return serviceExclusions;
        }
        else
          return userExclusions;
      }
      return serviceExclusions;
    }
  }

  /**
   * Retrieve the Relations to exclude by examining global and call-specific Neqlizer options, and filters
   *
   * @param options JSONObject representing the options specified in the RPC call
   * @see getRelationExclusions
   */
  private static Set<String> getRelationsToExclude(JSONObject options)
  {
    Optional<BTagDictionaryService> tdService = getTagDictionaryService();
    if (!tdService.isPresent() || tdService.get().isDisabled())
    {
      if (options != null && options.has(EXCLUDED_RELATIONS))
        return FilteredTagsMap.getRelationExclusions(options.optString(EXCLUDED_RELATIONS));
      return Collections.emptySet();
    }
    else
    {
      Set<String> serviceExclusions = tdService.get().getNeqlizeOptions().getExcludedRelationFilters();
      if (options != null && options.has(EXCLUDED_RELATIONS))
      {
        Set<String> userExclusions = FilteredTagsMap.getRelationExclusions(options.optString(EXCLUDED_RELATIONS));
        if (options.optBoolean(USE_SERVICE_EXCLUDED_RELATIONS))
        {
          serviceExclusions.addAll(userExclusions);
          return serviceExclusions;
        }
        else
          return userExclusions;
      }
      return serviceExclusions;
    }
  }

  /**
   * Recovers the BNeqlizeMode call-specific Neqlizer options.
   *
   * @param options JSONObject representing the options specified in the RPC call
   */
  private static BNeqlizeMode getNeqlizeMode(JSONObject options)
  {
    if (options == null)
      return BNeqlizeMode.traverseIfPossible;

    final String modeString = options.optString(CONVERSION_MODE, null);
    return modeString != null && BNeqlizeMode.DEFAULT.getRange().isTag(modeString) ?
        BNeqlizeMode.make(modeString) : BNeqlizeMode.traverseIfPossible;
  }

////////////////////////////////////////////////////////////////
// Ord Resolution
////////////////////////////////////////////////////////////////

  /**
   * Get the component from which all child relation ords are resolved.
   */
  private static BComponent resolveBaseComponent(String baseOrd, Context cx)
  {
    try
    {
      BComponentSpace componentSpace = Sys.getStation().getComponentSpace();
      BComponent rootComponent = componentSpace.getRootComponent();
      return resolveComponent(baseOrd, rootComponent, cx);
    }
    catch (Exception e)
    {
      logger.log(Level.FINE, "Could not resolve base Component at " + baseOrd, e);
      return null;
    }
  }

  /**
   * Resolve a target ord relative to a base component
   *
   * @return The resolved component or null if not found
   */
  private static BComponent resolveComponent(String targetOrd, BComponent base, Context cx)
  {
    try
    {
      final BComponent target = BOrd.make(targetOrd).resolve(base, cx).getComponent();
      return (target != null && target.getPermissions(cx).hasOperatorRead()) ? target : null;
    }
    catch (Exception e)
    {
      logger.log(Level.FINE, "Could not resolve target Component at " + targetOrd + " relative to base " + base.getSlotPath(), e);
      return null;
    }
  }

  private static boolean isNullOrEmpty(String s)
  {
    return s == null || s.isEmpty();
  }

  private static boolean isNullOrEmpty(Collection<?> c) { return c == null || c.isEmpty(); }

  private static Optional<BTagDictionaryService> getTagDictionaryService()
  {
    Optional<BIService> service = Sys.findService(BTagDictionaryService.TYPE);
    if (service.isPresent())
      return Optional.of((BTagDictionaryService)service.get());
    else
      return Optional.empty();
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static final Logger logger = Logger.getLogger("tagdictionary.neqlize");
  private static final Lexicon lex = Lexicon.make("tagdictionary");

  private static final int INDENT_FACTOR_2 = 2;  // used when printing fine-level loggers

  public static final String CONVERSION_MODE = "mode";
  public static final String EXCLUDED_TAGS = "excludedTags";
  public static final String USE_SERVICE_EXCLUDED_TAGS = "useServiceExcludedTags";
  public static final String EXCLUDED_RELATIONS = "excludedRelations";
  public static final String USE_SERVICE_EXCLUDED_RELATIONS = "useServiceExcludedRelations";

  public static final String ERROR_KEY = "error";
  public static final String JSON_ENCODING_ERROR = "jsonEncodingError";
  public static final String TAGS_KEY = "tags";
  public static final String RELATION_ID_KEY = "relationId";
  public static final String RELATION_IS_INBOUND_KEY = "relationIsInbound";
  public static final String RELATIONS_KEY = "relations";
  public static final String NO_TAG_SET_FOUND = "noTagSetFound";  // errorValue for tagSet not found
  public static final String NOT_ENDPOINT_OR_DESCENDANT = "notEndpointOrDescendant";  // errorValue for not an endpoint
}
