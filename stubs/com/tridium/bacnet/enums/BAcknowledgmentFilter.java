// Stand-in for the BACnet driver's enrollment summary acknowledgment filter (com.tridium.bacnet.enums).
package com.tridium.bacnet.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BAcknowledgmentFilter extends BFrozenEnum
{
  public static final int ALL = 0;
  public static final int ACKED = 1;
  public static final int NOT_ACKED = 2;
  public static final BAcknowledgmentFilter all = new BAcknowledgmentFilter(ALL);
  public static final BAcknowledgmentFilter acked = new BAcknowledgmentFilter(ACKED);
  public static final BAcknowledgmentFilter notAcked = new BAcknowledgmentFilter(NOT_ACKED);
  public static final BAcknowledgmentFilter DEFAULT = all;

  public static BAcknowledgmentFilter make(int ordinal) { return (BAcknowledgmentFilter)all.getRange().get(ordinal, false); }
  public static BAcknowledgmentFilter make(String tag) { return (BAcknowledgmentFilter)all.getRange().get(tag); }

  private BAcknowledgmentFilter(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAcknowledgmentFilter.class);
}

