/*
 * Presents an array of history records as a record set, holding the array as given, so later
 * changes to it show through; an index outside 0 to length-1 throws
 * ArrayIndexOutOfBoundsException.
 */
package com.tridium.history;

import javax.baja.history.BHistoryRecord;
import javax.baja.history.BIHistoryRecordSet;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHistoryRecordGroup is a record set over an array of records.
 */
public class BHistoryRecordGroup
  extends BObject
  implements BIHistoryRecordSet
{
  public BHistoryRecordGroup(BHistoryRecord[] records)
  {
    this.records = records;
  }

  public int getRecordCount() { return records.length; }

  public BHistoryRecord getRecord(int index) { return records[index]; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryRecordGroup.class);

  private final BHistoryRecord[] records;
}
