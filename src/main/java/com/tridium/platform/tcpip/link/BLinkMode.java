/*
 * Frozen enum of the two link modes, isolated (ordinal 0, the default) and daisyChain (ordinal 1).
 */
package com.tridium.platform.tcpip.link;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLinkMode is the frozen enumeration of supported link configuration modes.
 */
@NiagaraType

@NiagaraEnum(
  range = {
    @Range("isolated"),
    @Range("daisyChain")
  },
  defaultValue = "isolated"
)

public final class BLinkMode extends BFrozenEnum {

  public static final int ISOLATED = 0;
  public static final int DAISY_CHAIN = 1;

  public static final BLinkMode isolated = new BLinkMode(ISOLATED);
  public static final BLinkMode daisyChain = new BLinkMode(DAISY_CHAIN);

/////////////////////////////////////////////// Begin BLinkModeMethods

  public static BLinkMode make(int ordinal)
  {
    return (BLinkMode) isolated.getRange().get(ordinal, false);
  }

  public static BLinkMode make(String tag)
  {
    // Looks up by enum tag ("isolated" or "daisyChain"), not by the link.cfg words "standard" and
    // "daisychain", which LinkCfgUtil maps itself.
    return (BLinkMode) isolated.getRange().get(tag);
  }

  private BLinkMode(int ordinal) { super(ordinal); }

  // BLinkCfgHostSettings uses this to build its default linkModeSettings.
  public static final BLinkMode DEFAULT = isolated;

/////////////////////////////////////////////// End BLinkMode  Methods

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLinkMode.class);
}
