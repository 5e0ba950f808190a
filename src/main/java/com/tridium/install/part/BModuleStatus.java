/*
 * Defines a frozen enum of four module states, ok, corrupt, nomanifest and misnamed, with ordinals
 * 0 through 3. Each constant is one shared instance, and both make methods return those instances
 * by looking them up in the range reached through ok instead of constructing new ones.
 */
package com.tridium.install.part;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Information about installed systems.  This lets us better determine why
 * a system won't start or what part is missing.
 */
public final class BModuleStatus extends BFrozenEnum
{
  public static final int OK = 0, CORRUPT = 1, NOMANIFEST = 2, MISNAMED = 3;
  public static final BModuleStatus ok = new BModuleStatus(OK);
  public static final BModuleStatus corrupt = new BModuleStatus(CORRUPT);
  public static final BModuleStatus nomanifest = new BModuleStatus(NOMANIFEST);
  public static final BModuleStatus misnamed = new BModuleStatus(MISNAMED);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModuleStatus.class);

  public static BModuleStatus make(int ordinal) { return (BModuleStatus)ok.getRange().get(ordinal, false); }
  public static BModuleStatus make(String tag) { return (BModuleStatus)ok.getRange().get(tag); }

  private BModuleStatus(int ordinal)
  {
     super(ordinal);
  }

  public static final BModuleStatus DEFAULT = ok;
}
