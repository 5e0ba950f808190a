package com.tridium.alarm.db.file;

import java.util.BitSet;

/**
 * Which pages of the alarm store are in use. Pages past the highest known page are not in the
 * map until the store grows it.
 */
class FreePageMap
{
  void setFree(int page, boolean free)
  {
    used.set(page, !free);
    pageCount = Math.max(pageCount, page + 1);
  }

  /** The lowest free page, or -1. */
  int getFreePage()
  {
    int i = used.nextClearBit(0);
    return i < pageCount ? i : -1;
  }

  /** Adds free pages at the end of the map. */
  void addFreePages(int count) { pageCount += count; }

  int getPageCount() { return pageCount; }

  int getFreeCount() { return pageCount - used.cardinality(); }

  int getSizeInBytes() { return used.size() / 8; }

  private final BitSet used = new BitSet();
  private int pageCount;
}
