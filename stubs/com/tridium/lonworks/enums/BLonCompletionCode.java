// Stand-in for the LonWorks driver framework's completion code of a sent message (com.tridium.lonworks.enums).
package com.tridium.lonworks.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BLonCompletionCode extends BFrozenEnum
{
  public static final int SUCCEEDS = 0;
  public static final int FAILS = 1;
  public static final BLonCompletionCode succeeds = new BLonCompletionCode(SUCCEEDS);
  public static final BLonCompletionCode fails = new BLonCompletionCode(FAILS);
  public static final BLonCompletionCode DEFAULT = succeeds;

  public static BLonCompletionCode make(int ordinal) { return (BLonCompletionCode)succeeds.getRange().get(ordinal, false); }
  public static BLonCompletionCode make(String tag) { return (BLonCompletionCode)succeeds.getRange().get(tag); }

  private BLonCompletionCode(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLonCompletionCode.class);
}

