package com.tridium.nrio.enums;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDoDefaultValueSelect.
 *
 */
@NiagaraType
@NiagaraEnum(
  range = {
    @Range("off"),
    @Range("on"),
    @Range("hold")
  }
)
public final class BDoDefaultValueSelect
  extends BFrozenEnum
{

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Factory Methods

  public static BDoDefaultValueSelect make(int ordinal)
  {
    // Passing false means an unknown ordinal yields a dynamic entry instead of throwing, so
    // callers may receive an instance that is none of off, on or hold.
    return (BDoDefaultValueSelect)off.getRange().get(ordinal, false);
  }

  public static BDoDefaultValueSelect make(String tag)
  {
    // Throws for a tag other than off, on or hold.
    return (BDoDefaultValueSelect)off.getRange().get(tag);
  }

  //endregion Factory Methods

  //region Constructor

  private BDoDefaultValueSelect(int ordinal)
  {
    super(ordinal);
  }

  //endregion Constructor

  //region Static Ordinal Definitions

  public static final int OFF      = 0;
  public static final int ON       = 1;
  // Ordinals must stay 0 to 2 and match the range order in the annotation.
  public static final int HOLD     = 2;

  //endregion Static Ordinal Definitions

  //region Static Value Definitions

  public static final BDoDefaultValueSelect off      = new BDoDefaultValueSelect(OFF);
  public static final BDoDefaultValueSelect on       = new BDoDefaultValueSelect(ON);
  public static final BDoDefaultValueSelect hold     = new BDoDefaultValueSelect(HOLD);

  // Any change here alters the value new slots start with.
  public static final BDoDefaultValueSelect DEFAULT = off;

  //endregion Static Value Definitions

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDoDefaultValueSelect.class);

  //endregion Type
}
