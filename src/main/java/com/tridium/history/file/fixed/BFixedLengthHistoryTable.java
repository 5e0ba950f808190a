package com.tridium.history.file.fixed;

import com.tridium.history.file.recstore.BRecordStoreHistoryTable;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFixedLengthHistoryTable is the file table of histories whose records all
 * have the same size (such as trend records).  Its records are kept in a
 * record store like any other file history.
 */
public class BFixedLengthHistoryTable
  extends BRecordStoreHistoryTable
{
  public BFixedLengthHistoryTable()
  {
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFixedLengthHistoryTable.class);
}
