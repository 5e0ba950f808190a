package com.tridium.alarm.db.file;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.naming.BOrdList;

/**
 * The entries of the alarm store per source, each source's entries linked in the order stored
 * (nextSource, prevSource).
 */
class AlarmSourceIndex
{
  AlarmSourceIndex(double fraction, int maxSizePerSource)
  {
    this.maxSizePerSource = maxSizePerSource;
  }

  /** The sources, each with its first and last entry. */
  Map<BOrdList, IndexEntry[]> getTable() { return table; }

  /** The number of sources. */
  int getSize() { return table.size(); }

  void add(BOrdList source, IndexEntry entry)
  {
    entry.nextSource = new IndexEntry[1];
    IndexEntry[] ends = table.get(source);
    if (ends == null)
    {
      entry.prevSource = null;
      table.put(source, new IndexEntry[] { entry, entry });
      return;
    }
    entry.prevSource = ends[1];
    ends[1].nextSource[0] = entry;
    ends[1] = entry;
  }

  void remove(BOrdList source, IndexEntry entry)
  {
    IndexEntry[] ends = table.get(source);
    if (ends == null || entry.nextSource == null) return;
    IndexEntry next = entry.nextSource[0];
    IndexEntry prev = entry.prevSource;
    if (prev == null && ends[0] != entry) return;   // not in this source's list
    if (prev != null) prev.nextSource[0] = next; else ends[0] = next;
    if (next != null) next.prevSource = prev; else ends[1] = prev;
    if (ends[0] == null) table.remove(source);
    entry.nextSource[0] = null;
    entry.prevSource = null;
  }

  /** The first entry of the source, or null. */
  IndexEntry getListForSource(BOrdList source)
  {
    IndexEntry[] ends = table.get(source);
    return ends == null ? null : ends[0];
  }

  /** The last entry of the source, or null. */
  IndexEntry getLastForSource(BOrdList source)
  {
    IndexEntry[] ends = table.get(source);
    return ends == null ? null : ends[1];
  }

  final int maxSizePerSource;
  private final Map<BOrdList, IndexEntry[]> table = new LinkedHashMap<>();
}
