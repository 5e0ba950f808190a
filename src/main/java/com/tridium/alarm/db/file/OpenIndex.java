/*
 * Keeps the open entries as a singly linked list through nextOpen, with first and last so adding
 * at the end takes constant time, plus a count; removal walks from first to find the entry and
 * does nothing if it is absent.
 */
package com.tridium.alarm.db.file;

/**
 * The open entries of the alarm store, in the order added, linked by nextOpen.
 */
class OpenIndex
{
  IndexEntry getFirstEntry() { return first; }

  int getSize() { return size; }

  void add(IndexEntry entry)
  {
    entry.nextOpen = null;
    if (first == null) first = entry; else last.nextOpen = entry;
    last = entry;
    size++;
  }

  void remove(IndexEntry entry)
  {
    IndexEntry prev = null;
    for (IndexEntry e = first; e != null; prev = e, e = e.nextOpen)
    {
      if (e != entry) continue;
      if (prev == null) first = e.nextOpen; else prev.nextOpen = e.nextOpen;
      if (last == e) last = prev;
      e.nextOpen = null;
      size--;
      return;
    }
  }

  private IndexEntry first;
  private IndexEntry last;
  private int size;
}
