package com.tridium.tagdictionary.neqlize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.baja.sys.BComponent;
import javax.baja.tag.Tag;
import javax.baja.util.PatternFilter;

////////////////////////////////////////////////////////////////
// Cache filtered tags for BComponents encountered.
////////////////////////////////////////////////////////////////

public final class FilteredTagsMap
{

  public FilteredTagsMap(Set<String> excludeFilters)
  {
    this.excludeFilters = new ArrayList<>(excludeFilters.size());
    for (String excludeFilter : excludeFilters)
      this.excludeFilters.add(new PatternFilter(excludeFilter));

    this.filteredTagMap = new ConcurrentHashMap<>();
  }

  /**
   * Returns a list of Tags of the given BComponent that match none of the exclude filters.
   * The resulting List is cached per component in this map.
   */
  public List<Tag> getFilteredTags(BComponent component)
  {
    List<Tag> filteredTags = filteredTagMap.get(component);
    if (filteredTags == null)
    {
      filteredTags = new ArrayList<>(component.tags().filter(t ->  { return !matchesExcludedFilter(t.getId().getQName()); } ));
      filteredTagMap.put(component, filteredTags);
    }
    return filteredTags;
  }

  public boolean matchesExcludedFilter(String id)
  {
    for (PatternFilter filter : excludeFilters)
    {
      if (filter.accept(id))
        return true;
    }
    return false;
  }

  /**
   * @see getExclusions
   */
  public static Set<String> getTagExclusions(String exclusionString)
  {
    return getExclusions(exclusionString, ARE_TAG_EXCLUSIONS);
  }


  /**
   * @see getExclusions
   */
  public static Set<String> getRelationExclusions(String exclusionString)
  {
    return getExclusions(exclusionString, !ARE_TAG_EXCLUSIONS);
  }

  /**
   * Splits the provided string on EXCLUSION_STRING_SPLIT (whitespace, ';' or ','), and returns a set of
   * the values separated by those chars. If areTagExclusions is true,
   * then the provided strings are validated against the isValidTagPattern function;
   * otherwise they are validated against the isValidRelationPattern function.
   */
  private static Set<String> getExclusions(String exclusionString, boolean areTagExclusions)
  {
    if (exclusionString.trim().isEmpty())
      return new HashSet<>();

    String[] exclusions = EXCLUSION_STRING_SPLIT.split(exclusionString.trim());
    if (exclusions.length == 0)
      return new HashSet<>();

    Set<String> exclusionSet = new HashSet<>(exclusions.length);
    for (String entry : exclusions)
    {
      if (areTagExclusions ? isValidTagPattern(entry) : isValidRelationPattern(entry))
        exclusionSet.add(entry);
    }

    return exclusionSet;
  }

  /**
   * A pattern containing ":" is valid only if it splits on ":" into exactly two parts;
   * otherwise it must contain a "*" wildcard to be added to the exclusion set.
   */
  public static boolean isValidTagPattern(String pattern)
  {
    if (pattern == null || pattern.isEmpty())
      return false;

    if (pattern.contains(":"))
      return pattern.split(":").length == 2;

    return pattern.contains("*");
  }

  /**
   * A relation pattern may contain "->" (outbound) or "<-" (inbound) only at its end.
   * Beyond that, the same rules as for tag patterns apply: a pattern containing ":" must
   * split on ":" into exactly two parts, otherwise it must contain a "*" wildcard.
   */
  public static boolean isValidRelationPattern(String pattern)
  {
    if (pattern == null || pattern.isEmpty())
      return false;

    if (pattern.contains("->"))
    {
      if (!pattern.endsWith("->"))
        return false;
    }

    if (pattern.contains("<-"))
    {
      if (!pattern.endsWith("<-"))
        return false;
    }

    if (pattern.contains(":"))
      return pattern.split(":").length == 2;

    return pattern.contains("*");

  }

  private static final Pattern EXCLUSION_STRING_SPLIT = Pattern.compile("\\s*(\\s|;|,)\\s*");
  private static final boolean ARE_TAG_EXCLUSIONS = true;

  private final List<PatternFilter> excludeFilters;
  private final Map<BComponent,List<Tag>> filteredTagMap;


}
