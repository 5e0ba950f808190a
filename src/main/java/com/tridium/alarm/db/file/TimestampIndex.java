package com.tridium.alarm.db.file;

import java.io.PrintStream;
import java.util.Random;

import javax.baja.sys.BAbsTime;

/**
 * The entries of the alarm store in timestamp order (entries of equal timestamps in the order
 * added), as a skip list: each entry has a random number of forward links, each level keeping
 * about the given fraction of the entries of the level below.
 */
class TimestampIndex
{
  TimestampIndex(double fraction, int maxSize)
  {
    this.fraction = fraction;
    int levels = 1;
    for (double n = maxSize; n > 1 && levels < 32; n *= fraction) levels++;
    head = new IndexEntry(levels);
  }

  int getSize() { return size; }

  /** The oldest entry, or null. */
  IndexEntry getFirstEntry() { return head.nextTimestamp[0]; }

  void add(IndexEntry entry)
  {
    IndexEntry[] update = new IndexEntry[head.nextTimestamp.length];
    IndexEntry x = head;
    for (int l = update.length - 1; l >= 0; l--)
    {
      while (x.nextTimestamp[l] != null && !x.nextTimestamp[l].timestamp.isAfter(entry.timestamp)) x = x.nextTimestamp[l];
      update[l] = x;
    }
    int level = 1;
    while (level < update.length && random.nextDouble() < fraction) level++;
    entry.nextTimestamp = new IndexEntry[level];
    for (int l = 0; l < level; l++)
    {
      entry.nextTimestamp[l] = update[l].nextTimestamp[l];
      update[l].nextTimestamp[l] = entry;
    }
    entry.prevTimestamp = update[0] == head ? null : update[0];
    if (entry.nextTimestamp[0] != null) entry.nextTimestamp[0].prevTimestamp = entry;
    size++;
  }

  void remove(IndexEntry entry)
  {
    if (entry.nextTimestamp == null) return;
    IndexEntry x = head;
    boolean found = false;
    for (int l = head.nextTimestamp.length - 1; l >= 0; l--)
    {
      while (x.nextTimestamp[l] != null && x.nextTimestamp[l].timestamp.isBefore(entry.timestamp)) x = x.nextTimestamp[l];
      if (l >= entry.nextTimestamp.length) continue;
      IndexEntry y = x;
      while (y.nextTimestamp[l] != null && y.nextTimestamp[l] != entry && !y.nextTimestamp[l].timestamp.isAfter(entry.timestamp)) y = y.nextTimestamp[l];
      if (y.nextTimestamp[l] == entry)
      {
        y.nextTimestamp[l] = entry.nextTimestamp[l];
        found = true;
      }
    }
    if (!found) return;
    if (entry.nextTimestamp[0] != null) entry.nextTimestamp[0].prevTimestamp = entry.prevTimestamp;
    size--;
  }

  /** The last entry older than the time, or the head of the index (page -1) when there is none. */
  IndexEntry find(BAbsTime time)
  {
    IndexEntry x = head;
    for (int l = head.nextTimestamp.length - 1; l >= 0; l--)
      while (x.nextTimestamp[l] != null && x.nextTimestamp[l].timestamp.isBefore(time)) x = x.nextTimestamp[l];
    return x;
  }

  void analyze(String name, PrintStream out)
  {
    out.println(name + " size : " + size);
    for (int l = 0; l < head.nextTimestamp.length; l++)
    {
      int n = 0;
      for (IndexEntry e = head.nextTimestamp[l]; e != null; e = e.nextTimestamp[l]) n++;
      if (n == 0) break;
      out.println("  level " + l + " : " + n);
    }
  }

  private final double fraction;
  private final IndexEntry head;
  private final Random random = new Random();
  private int size;
}
