package com.tridium.platform.tcpip.link;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The values for bridge priority.
 * 
 */
@NiagaraType
@NiagaraEnum
(
  range = 
  {
    @Range(value = "bridgePriority0",     ordinal = 0    ),
    @Range(value = "bridgePriority4096",  ordinal = 4096 ),
    @Range(value = "bridgePriority8192",  ordinal = 8192 ),
    @Range(value = "bridgePriority12288", ordinal = 12288),
    @Range(value = "bridgePriority16384", ordinal = 16384),
    @Range(value = "bridgePriority20480", ordinal = 20480),
    @Range(value = "bridgePriority24576", ordinal = 24576),
    @Range(value = "bridgePriority28672", ordinal = 28672),
    @Range(value = "bridgePriority28762", ordinal = 28762),
    @Range(value = "bridgePriority32768", ordinal = 32768),
    @Range(value = "bridgePriority36864", ordinal = 36864),
    @Range(value = "bridgePriority40960", ordinal = 40960),
    @Range(value = "bridgePriority45056", ordinal = 45056),
    @Range(value = "bridgePriority49152", ordinal = 49152),
    @Range(value = "bridgePriority53248", ordinal = 53248),
    @Range(value = "bridgePriority57344", ordinal = 57344),
    @Range(value = "bridgePriority61140", ordinal = 61140),
    @Range(value = "bridgePriority61440", ordinal = 61440)
  },
  
  defaultValue = "bridgePriority49152"
)
public final class BBridgePriority
  extends BFrozenEnum
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  /**
   * Ordinal value for {@code bridgePriority0}.
   * @see #bridgePriority0
   */
  public static final int BRIDGE_PRIORITY_0 = 0;

  /**
   * Ordinal value for {@code bridgePriority4096}.
   * @see #bridgePriority4096
   */
  public static final int BRIDGE_PRIORITY_4096 = 4096;

  /**
   * Ordinal value for {@code bridgePriority8192}.
   * @see #bridgePriority8192
   */
  public static final int BRIDGE_PRIORITY_8192 = 8192;

  /**
   * Ordinal value for {@code bridgePriority12288}.
   * @see #bridgePriority12288
   */
  public static final int BRIDGE_PRIORITY_12288 = 12288;

  /**
   * Ordinal value for {@code bridgePriority16384}.
   * @see #bridgePriority16384
   */
  public static final int BRIDGE_PRIORITY_16384 = 16384;

  /**
   * Ordinal value for {@code bridgePriority20480}.
   * @see #bridgePriority20480
   */
  public static final int BRIDGE_PRIORITY_20480 = 20480;

  /**
   * Ordinal value for {@code bridgePriority24576}.
   * @see #bridgePriority24576
   */
  public static final int BRIDGE_PRIORITY_24576 = 24576;

  /**
   * Ordinal value for {@code bridgePriority28672}.
   * @see #bridgePriority28672
   */
  public static final int BRIDGE_PRIORITY_28672 = 28672;

  /**
   * Ordinal value for {@code bridgePriority28762}.
   * @see #bridgePriority28762
   */
  public static final int BRIDGE_PRIORITY_28762 = 28762;

  /**
   * Ordinal value for {@code bridgePriority32768}.
   * @see #bridgePriority32768
   */
  public static final int BRIDGE_PRIORITY_32768 = 32768;

  /**
   * Ordinal value for {@code bridgePriority36864}.
   * @see #bridgePriority36864
   */
  public static final int BRIDGE_PRIORITY_36864 = 36864;

  /**
   * Ordinal value for {@code bridgePriority40960}.
   * @see #bridgePriority40960
   */
  public static final int BRIDGE_PRIORITY_40960 = 40960;

  /**
   * Ordinal value for {@code bridgePriority45056}.
   * @see #bridgePriority45056
   */
  public static final int BRIDGE_PRIORITY_45056 = 45056;

  /**
   * Ordinal value for {@code bridgePriority49152}.
   * @see #bridgePriority49152
   */
  public static final int BRIDGE_PRIORITY_49152 = 49152;

  /**
   * Ordinal value for {@code bridgePriority53248}.
   * @see #bridgePriority53248
   */
  public static final int BRIDGE_PRIORITY_53248 = 53248;

  /**
   * Ordinal value for {@code bridgePriority57344}.
   * @see #bridgePriority57344
   */
  public static final int BRIDGE_PRIORITY_57344 = 57344;

  /**
   * Ordinal value for {@code bridgePriority61140}.
   * @see #bridgePriority61140
   */
  public static final int BRIDGE_PRIORITY_61140 = 61140;

  /**
   * Ordinal value for {@code bridgePriority61440}.
   * @see #bridgePriority61440
   */
  public static final int BRIDGE_PRIORITY_61440 = 61440;

  /** 0 */
  public static final BBridgePriority bridgePriority0 = new BBridgePriority(0);

  /** 4096 */
  public static final BBridgePriority bridgePriority4096 = new BBridgePriority(4096);

  /** 8192 */
  public static final BBridgePriority bridgePriority8192 = new BBridgePriority(8192);

  /** 12288 */
  public static final BBridgePriority bridgePriority12288 = new BBridgePriority(12288);

  /** 16384 */
  public static final BBridgePriority bridgePriority16384 = new BBridgePriority(16384);

  /** 20480 */
  public static final BBridgePriority bridgePriority20480 = new BBridgePriority(20480);

  /** 24576 */
  public static final BBridgePriority bridgePriority24576 = new BBridgePriority(24576);

  /** 28672 */
  public static final BBridgePriority bridgePriority28672 = new BBridgePriority(28672);

  /** 28762 */
  public static final BBridgePriority bridgePriority28762 = new BBridgePriority(28762);

  /** 32768 */
  public static final BBridgePriority bridgePriority32768 = new BBridgePriority(32768);

  /** 36864 */
  public static final BBridgePriority bridgePriority36864 = new BBridgePriority(36864);

  /** 40960 */
  public static final BBridgePriority bridgePriority40960 = new BBridgePriority(40960);

  /** 45056 */
  public static final BBridgePriority bridgePriority45056 = new BBridgePriority(45056);

  /** 49152 */
  public static final BBridgePriority bridgePriority49152 = new BBridgePriority(49152);

  /** 53248 */
  public static final BBridgePriority bridgePriority53248 = new BBridgePriority(53248);

  /** 57344 */
  public static final BBridgePriority bridgePriority57344 = new BBridgePriority(57344);

  /** 61140 */
  public static final BBridgePriority bridgePriority61140 = new BBridgePriority(61140);

  /** 61440 */
  public static final BBridgePriority bridgePriority61440 = new BBridgePriority(61440);

  /**
   * Factory method with ordinal.
   * @see #getOrdinal
   */
  public static BBridgePriority make(int ordinal)
  {
    // Ordinals are the priority values themselves, not positions 0..17. Pass make(4096) to get
    // bridgePriority4096, not make(1).
    return (BBridgePriority)bridgePriority0.getRange().get(ordinal, false);
  }

  /**
   * Factory method with tag.
   */
  public static BBridgePriority make(String tag)
  {
    // Tags are the value names such as "bridgePriority49152", not the bare number.
    return (BBridgePriority)bridgePriority0.getRange().get(tag);
  }

  /**
   * Private constructor.
   */
  private BBridgePriority(int ordinal)
  {
    super(ordinal);
  }

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBridgePriority.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Get legacy ordinal for tagged values that changed in future versions.
   */
  public static int getLegacyOrdinal(int ordinal)
  {
    // This maps a current ordinal to the one used under the old tag. For example, 28672 gives
    // 28762 and 61440 gives 61140. Every other ordinal comes back unchanged.
    switch (ordinal)
    {
      // bridgePriority28672 was formerly bridgePriority28762
      case BRIDGE_PRIORITY_28672 : 
        // Both the old and the new tag stay in the range, so values stored under the old ordinal
        // still decode.
        return BRIDGE_PRIORITY_28762;
      case BRIDGE_PRIORITY_61440 : 
        return BRIDGE_PRIORITY_61140;
        
      default : return ordinal;
    }
  }

  /**
   * Get latest version ordinal for tagged values that change in future versions.
   */
  public static int getCorrectedOrdinal(int ordinal)
  {
    // This is the inverse of getLegacyOrdinal. For example, 28762 gives 28672 and 61140 gives
    // 61440, so applying both methods returns the start value for these pairs. If a new legacy
    // pair is added, update both switches together.
    switch (ordinal)
    {
      // bridgePriority28762 changed to bridgePriority28672 
      case BRIDGE_PRIORITY_28762 : 
        return BRIDGE_PRIORITY_28672;
      case BRIDGE_PRIORITY_61140 : 
        return BRIDGE_PRIORITY_61440;
        
      // Ordinals that have no legacy form pass through unchanged, including ones that are not in
      // the range at all.
      default : return ordinal;
    }
  }
  
  /**
   * The default enum value.
   */
  public static final BBridgePriority DEFAULT = bridgePriority49152;
}
