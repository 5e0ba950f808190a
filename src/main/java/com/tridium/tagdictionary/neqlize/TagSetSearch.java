package com.tridium.tagdictionary.neqlize;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.sys.BComponent;
import javax.baja.sys.BMarker;
import javax.baja.tag.Tag;

public final class TagSetSearch
{

  public TagSetSearch(Collection<BComponent> searchSet, FilteredTagsMap filteredTagsMap)
  {
    this.searchSet = searchSet;
    this.filteredTagsMap = filteredTagsMap;
  }

  /**
   * Finds the identifying tags for the target Entity.
   *
   * @return One of the following:
   *        (1) A set of Tags that identify the target Entity against the other Entities in the search set
   *        (2) An empty set, the target is null, the search set is empty, or the target is the only one in it
   *        (3) An empty set, the target lacks tags
   *        (4) An empty set, the application was unable to find any tagSet that identified the target.
   */
  public Set<Tag> findIdentifyingTags(BComponent target)
  {
    if ( target == null || searchSet.isEmpty() )
      return Collections.emptySet();

    if (searchSet.size() == 1 && searchSet.contains(target))
      return Collections.emptySet();

    List<Tag> targetTags = filteredTagsMap.getFilteredTags(target);
    if ( targetTags.isEmpty() )
      return Collections.emptySet();

    if ( logger.isLoggable(Level.FINE) )
      logger.fine(" filtered tags on target = " + tagSetToString(targetTags));

    final Iterator<Set<Tag>> candidates = new TagsCandidateIterator(targetTags);
    while (candidates.hasNext())
    {
      final Set<Tag> candidate = candidates.next();
      if (isIdentifying(target, candidate))
        return candidate;
    }

    return Collections.emptySet();
  }


  private boolean isIdentifying(BComponent target, Collection<Tag> candidate)
  {

    for (BComponent member : searchSet)
    {
      if (member == target) continue;

      List<Tag> peerTags = filteredTagsMap.getFilteredTags(member);
      if (peerTags.containsAll(candidate))
        return false;
    }

    // Identifying if no peer contains the complete candidate
    return true;
  }

  private static String tagSetToString(Iterable<Tag> tags)
  {
    StringJoiner joiner = new StringJoiner(",", "[", "]");

    for (Tag tag : tags)
    {
      joiner.add(tag.getValue() instanceof BMarker ? tag.getId().toString() : tag.getId() + " - " + tag.getValue());
    }

    return joiner.toString();
  }

  public boolean isInSearchSet(BComponent target)
  {
    return searchSet.contains(target);
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  private final Collection<BComponent> searchSet;
  private final FilteredTagsMap filteredTagsMap;

  private static final Logger logger = Logger.getLogger("tagdictionary");
}
