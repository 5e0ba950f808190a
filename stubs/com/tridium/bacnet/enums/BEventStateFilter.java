// Stand-in for the BACnet driver's enrollment summary event state filter (com.tridium.bacnet.enums).
package com.tridium.bacnet.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BEventStateFilter extends BFrozenEnum
{
  public static final int OFFNORMAL = 0;
  public static final int FAULT = 1;
  public static final int NORMAL = 2;
  public static final int ALL = 3;
  public static final int ACTIVE = 4;
  public static final BEventStateFilter offnormal = new BEventStateFilter(OFFNORMAL);
  public static final BEventStateFilter fault = new BEventStateFilter(FAULT);
  public static final BEventStateFilter normal = new BEventStateFilter(NORMAL);
  public static final BEventStateFilter all = new BEventStateFilter(ALL);
  public static final BEventStateFilter active = new BEventStateFilter(ACTIVE);
  public static final BEventStateFilter DEFAULT = offnormal;

  public static BEventStateFilter make(int ordinal) { return (BEventStateFilter)offnormal.getRange().get(ordinal, false); }
  public static BEventStateFilter make(String tag) { return (BEventStateFilter)offnormal.getRange().get(tag); }

  private BEventStateFilter(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEventStateFilter.class);
}

