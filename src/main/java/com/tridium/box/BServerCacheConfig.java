package com.tridium.box;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Config for how a BOX driver will enforce the cache policy.
 */
public final class BServerCacheConfig
  extends BFrozenEnum
{

////////////////////////////////////////////////////////////////
//Enum
////////////////////////////////////////////////////////////////

  public final static int HIGH   = 0;
  /**
   * Ordinals are the frozen range positions; make(int) maps an ordinal back to one of the three
   * instances.
   */
  public final static int MEDIUM = 1;
  public final static int LOW    = 2;

  public static final BServerCacheConfig high   = new BServerCacheConfig(HIGH);
  public static final BServerCacheConfig medium = new BServerCacheConfig(MEDIUM);
  public static final BServerCacheConfig low    = new BServerCacheConfig(LOW);

  public static BServerCacheConfig make(int ordinal)
  {
    // The false flag is passed so the range lookup does not fall back to a default for an unknown
    // ordinal.
    return (BServerCacheConfig) high.getRange().get(ordinal, false);
  }

  public static BServerCacheConfig make(String tag)
  {
    return (BServerCacheConfig) high.getRange().get(tag);
  }

  private BServerCacheConfig(int ordinal)
  {
    super(ordinal);
  }

////////////////////////////////////////////////////////////////
//Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BServerCacheConfig.class);

// Default

  /** The default to use for BOX server cache enforcement. */
  public final static BServerCacheConfig DEFAULT = high;

  
  /**
   * Is this high.
   */
  public boolean isHigh() { return this == high; }

  /**
   * Is this medium.
   */
  public boolean isMedium() { return this == medium; }

  /**
   * Is this low.
   */
  public boolean isLow() { return this == low; }
}
