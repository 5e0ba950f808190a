package com.tridium.history.db;

import javax.baja.collection.BITable;
import javax.baja.sys.BIObject;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This class is the base class for all system tables.
 */
public abstract class BSystemTable<T extends BIObject>
  extends BObject
  implements BITable<T>
{

  /**
   * Subclasses override this to return their own TYPE, as BSysHistories does.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSystemTable.class);
}
