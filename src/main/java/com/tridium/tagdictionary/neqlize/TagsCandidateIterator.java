/*
 * Yields every non-empty subset of a tag list, smallest sizes first, e.g.
 * {a},{b},{c},{a,b},{a,c},{b,c},{a,b,c} for [a,b,c]. Strictly increasing indices in the odometer
 * name the current subset, and each next() builds that subset and then advances the odometer.
 */
package com.tridium.tagdictionary.neqlize;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.baja.tag.Tag;

////////////////////////////////////////////////////////////////
// PowerSet Iterator
////////////////////////////////////////////////////////////////

public final class TagsCandidateIterator implements Iterator<Set<Tag>>
{

  public TagsCandidateIterator(List<Tag> tags)
  {
    this.allTags = tags;
    this.allTagsSize = this.allTags.size();
    odometer = new int[allTagsSize];
  }

  public boolean hasNext()
  {
    // An empty list makes this false from the start, because subsetSize begins at 1.
    return subsetSize <= allTagsSize;
  }

  public Set<Tag> next()
  {
    if (!hasNext())
      throw new NoSuchElementException("subsetSize has already reached the tagsSize");

    Set<Tag> subset = new HashSet<>(subsetSize);

    for (int i = 0; i < subsetSize; ++i)
    {
      subset.add(allTags.get(odometer[i]));
    }

    adjustOdometer();

    return subset;
  }

  private void adjustOdometer()
  {
    // Bumps the rightmost position that can still move and packs later positions after it; with
    // three tags, [0,2] becomes [1,2].
    for (int i = subsetSize-1; i >= 0; --i)
    {
      ++odometer[i];
      incrementSubsequentPositions(i);
      if (isLastValid())
        return;
    }

    // Every combination of this size is used, so restart at [0,1,...]. Past allTagsSize the
    // odometer is left as is and hasNext turns false.
    if (!isLastValid())
    {
      ++subsetSize;
      if (subsetSize <= allTagsSize)
      {
        odometer[0] = 0;
        incrementSubsequentPositions(0);
      }
    }

  }

  private void incrementSubsequentPositions(int i)
  {
    for (int j = i + 1; j < subsetSize; ++j)
        odometer[j] = odometer[j-1] + 1;
  }

  private boolean isLastValid()
  {
    // Positions stay strictly increasing, so only the last one can run past the list end.
    return odometer[subsetSize-1] < allTagsSize;
  }

  private final List<Tag> allTags;
  private final int allTagsSize;
  private int subsetSize = 1;
  private final int[] odometer;
}
