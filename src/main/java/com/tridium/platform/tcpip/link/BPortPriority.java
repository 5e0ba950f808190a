/*
 * Frozen enum of the 16 STP port priority levels, the multiples of 16 from 0 to 240. Each ordinal
 * equals its priority value. LinkCfgUtil therefore writes getOrdinal() straight into link.cfg and
 * parses the number in the file with make(int). For example, "port_priority_1 128" becomes
 * make(128), which is portPriority128 and also the default.
 */
package com.tridium.platform.tcpip.link;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPortPriority is the frozen enumeration of the supported STP port priority levels.
 */
@NiagaraType

@NiagaraEnum(
  range = {
    @Range(value = "portPriority0", ordinal = 0),
    @Range(value = "portPriority16", ordinal = 16),
    @Range(value = "portPriority32", ordinal = 32),
    @Range(value = "portPriority48", ordinal = 48),
    @Range(value = "portPriority64", ordinal = 64),
    @Range(value = "portPriority80", ordinal = 80),
    @Range(value = "portPriority96", ordinal = 96),
    @Range(value = "portPriority112", ordinal = 112),
    @Range(value = "portPriority128", ordinal = 128),
    @Range(value = "portPriority144", ordinal = 144),
    @Range(value = "portPriority160", ordinal = 160),
    @Range(value = "portPriority176", ordinal = 176),
    @Range(value = "portPriority192", ordinal = 192),
    @Range(value = "portPriority208", ordinal = 208),
    @Range(value = "portPriority224", ordinal = 224),
    @Range(value = "portPriority240", ordinal = 240)
  },
  defaultValue = "portPriority128"
)
public final class BPortPriority extends BFrozenEnum {

  // Each constant is both the ordinal and the numeric priority written to or read from link.cfg,
  // so its value must match its @Range ordinal above.
  public static final int PORT_PRIORITY_0 = 0;
  public static final int PORT_PRIORITY_16 = 16;
  public static final int PORT_PRIORITY_32 = 32;
  public static final int PORT_PRIORITY_48 = 48;
  public static final int PORT_PRIORITY_64 = 64;
  public static final int PORT_PRIORITY_80 = 80;
  public static final int PORT_PRIORITY_96 = 96;
  public static final int PORT_PRIORITY_112 = 112;
  public static final int PORT_PRIORITY_128 = 128;
  public static final int PORT_PRIORITY_144 = 144;
  public static final int PORT_PRIORITY_160 = 160;
  public static final int PORT_PRIORITY_176 = 176;
  public static final int PORT_PRIORITY_192 = 192;
  public static final int PORT_PRIORITY_208 = 208;
  public static final int PORT_PRIORITY_224 = 224;
  public static final int PORT_PRIORITY_240 = 240;

  // One shared instance per level; since the constructor is private, these 16 are the only
  // BPortPriority values that exist.
  public static final BPortPriority portPriority0 = new BPortPriority(PORT_PRIORITY_0);
  public static final BPortPriority portPriority16 = new BPortPriority(PORT_PRIORITY_16);
  public static final BPortPriority portPriority32 = new BPortPriority(PORT_PRIORITY_32);
  public static final BPortPriority portPriority48 = new BPortPriority(PORT_PRIORITY_48);
  public static final BPortPriority portPriority64 = new BPortPriority(PORT_PRIORITY_64);
  public static final BPortPriority portPriority80 = new BPortPriority(PORT_PRIORITY_80);
  public static final BPortPriority portPriority96 = new BPortPriority(PORT_PRIORITY_96);
  public static final BPortPriority portPriority112 = new BPortPriority(PORT_PRIORITY_112);
  public static final BPortPriority portPriority128 = new BPortPriority(PORT_PRIORITY_128);
  public static final BPortPriority portPriority144 = new BPortPriority(PORT_PRIORITY_144);
  public static final BPortPriority portPriority160 = new BPortPriority(PORT_PRIORITY_160);
  public static final BPortPriority portPriority176 = new BPortPriority(PORT_PRIORITY_176);
  public static final BPortPriority portPriority192 = new BPortPriority(PORT_PRIORITY_192);
  public static final BPortPriority portPriority208 = new BPortPriority(PORT_PRIORITY_208);
  public static final BPortPriority portPriority224 = new BPortPriority(PORT_PRIORITY_224);
  public static final BPortPriority portPriority240 = new BPortPriority(PORT_PRIORITY_240);

/////////////////////////////////////////////// Begin BPortPriorityMethods

  public static BPortPriority make(int ordinal)
  {
    // Any instance shares the one enum range, so portPriority0 serves only as the handle for the
    // ordinal lookup; the ordinal here is the priority number itself, such as 48 for
    // portPriority48.
    return (BPortPriority) portPriority0.getRange().get(ordinal, false);
  }

  public static BPortPriority make(String tag)
  {
    // Looks up by tag name such as "portPriority48", not by the bare number used in link.cfg.
    return (BPortPriority) portPriority0.getRange().get(tag);
  }

  // Private so that new levels can only be added through the declared range and constants.
  private BPortPriority(int ordinal) { super(ordinal); }

  // Matches the annotation's defaultValue, which is priority 128, the middle of the 0 to 240
  // range.
  public static final BPortPriority DEFAULT = portPriority128;

/////////////////////////////////////////////// End BPortPriority  Methods

  public Type getType() { return TYPE; }
  // Registers the type so that the runtime resolves its range from the annotation.
  public static final Type TYPE = Sys.loadType(BPortPriority.class);
}
