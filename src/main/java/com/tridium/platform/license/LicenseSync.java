/*
 * Holds the items to add, update and remove when syncing licenses. Each list is copied at
 * construction, so later changes to the source collections don't reach it. unchanged reports when
 * all three lists are empty, noChanges builds such an instance, and newCopy copies the lists
 * again.
 */
package com.tridium.platform.license;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class LicenseSync<T>
{
  public LicenseSync(Collection<T> toAdd, Collection<T> toUpdate, Collection<T> toRemove)
  {
    this.toAdd = new ArrayList<>(toAdd);
    this.toUpdate = new ArrayList<>(toUpdate);
    this.toRemove = new ArrayList<>(toRemove);
  }

  public boolean unchanged()
  {
    return toAdd.size() == 0 && toUpdate.size() == 0 && toRemove.size() == 0;
  }

  public static <T> LicenseSync<T> noChanges()
  {
    return new LicenseSync<>(Collections.<T>emptyList(), Collections.<T>emptyList(), Collections.<T>emptyList());
  }


  public LicenseSync<T> newCopy()
  {
    return new LicenseSync<>(toAdd, toUpdate, toRemove);
  }

  /**
   * Compares list sizes plus containsAll, so order is ignored. With duplicates, [a, a, b] and [a,
   * b, b] also match.
   */
  public boolean matches(LicenseSync<T> sync)
  {
    return sync != null
        &&
      sync.toAdd.size() == toAdd.size()
        &&
      sync.toUpdate.size() == toUpdate.size()
        &&
      sync.toRemove.size() == toRemove.size()
        &&
      sync.toAdd.containsAll(toAdd)
        &&
      sync.toUpdate.containsAll(toUpdate)
        &&
      sync.toRemove.containsAll(toRemove);
  }

  public final List<T> toAdd;
  public final List<T> toUpdate;
  public final List<T> toRemove;
}
