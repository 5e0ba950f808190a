package com.tridium.alarm.db.file;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.sys.BAbsTime;

/**
 * The in-memory index entry of one stored alarm record: the first page of the record, its
 * timestamp and state, and its links in the timestamp index (one forward link per level), in
 * its source's list and in the open and ack pending lists.
 */
class IndexEntry
{
  IndexEntry(BAlarmRecord rec, int pageIndex)
  {
    this.pageIndex = pageIndex;
    this.timestamp = rec.getTimestamp();
    this.acked = rec.isAcknowledged();
    this.normal = rec.isNormal();
    this.ackPending = rec.isAckPending();
    this.ackRequired = rec.getAckRequired();
  }

  /** The head of an index: no record (page -1). */
  IndexEntry(int levels)
  {
    this.pageIndex = -1;
    this.timestamp = BAbsTime.NULL;
    this.nextTimestamp = new IndexEntry[levels];
  }

  boolean isAcked() { return acked; }
  void setAcked(boolean acked) { this.acked = acked; }

  boolean isNormal() { return normal; }
  void setNormal(boolean normal) { this.normal = normal; }

  boolean isAckPending() { return ackPending; }
  void setAckPending(boolean ackPending) { this.ackPending = ackPending; }

  /** Open until normal and acknowledged (or no ack is required). */
  boolean isOpen() { return !(normal && (acked || !ackRequired)); }

  int pageIndex;
  BAbsTime timestamp;

  IndexEntry[] nextTimestamp;
  IndexEntry prevTimestamp;
  IndexEntry[] nextSource;
  IndexEntry prevSource;
  IndexEntry nextOpen;
  IndexEntry nextAckPending;

  private boolean acked;
  private boolean normal;
  private boolean ackPending;
  private boolean ackRequired = true;
}
