package com.tridium.alarm.db.file;

/**
 * The entries whose acknowledgement is pending of the alarm store, in the order added, linked by nextAckPending.
 */
class AckPendingIndex
{
  IndexEntry getFirstEntry() { return first; }

  int getSize() { return size; }

  void add(IndexEntry entry)
  {
    entry.nextAckPending = null;
    if (first == null) first = entry; else last.nextAckPending = entry;
    last = entry;
    size++;
  }

  void remove(IndexEntry entry)
  {
    IndexEntry prev = null;
    for (IndexEntry e = first; e != null; prev = e, e = e.nextAckPending)
    {
      if (e != entry) continue;
      if (prev == null) first = e.nextAckPending; else prev.nextAckPending = e.nextAckPending;
      if (last == e) last = prev;
      e.nextAckPending = null;
      size--;
      return;
    }
  }

  private IndexEntry first;
  private IndexEntry last;
  private int size;
}
