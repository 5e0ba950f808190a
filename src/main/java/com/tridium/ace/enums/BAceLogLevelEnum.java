/*
 * Frozen enum of the ACE driver log levels, running from error at ordinal 1 to trace at ordinal 4,
 * with trace as the default. The two make methods return the existing constants from the shared
 * range, either by ordinal or by tag.
 */
package com.tridium.ace.enums;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Enum of the ACE driver logging levels (default=Trace).
 */

@NiagaraType
@NiagaraEnum
(
  range = 
  {
    @Range(value = "error",     ordinal = BAceLogLevelEnum.ERROR),
    @Range(value = "warning",   ordinal = BAceLogLevelEnum.WARNING),
    @Range(value = "message",   ordinal = BAceLogLevelEnum.MESSAGE),
    @Range(value = "trace",     ordinal = BAceLogLevelEnum.TRACE)
  },
  
  defaultValue = "trace"
)

public final class BAceLogLevelEnum
  extends BFrozenEnum
{
  // Ordinals rise from error at 1 through warning and message to trace at 4, and 0 is outside the
  // range.
  public static final int ERROR     = 1;
  public static final int WARNING   = 2;
  public static final int MESSAGE   = 3;
  public static final int TRACE     = 4;
  
  // DEFAULT at the end of the class needs trace to be set first, since static fields are
  // initialised in text order.
  public static final BAceLogLevelEnum error     = new BAceLogLevelEnum(ERROR);
  public static final BAceLogLevelEnum warning   = new BAceLogLevelEnum(WARNING);
  public static final BAceLogLevelEnum message   = new BAceLogLevelEnum(MESSAGE);
  public static final BAceLogLevelEnum trace      = new BAceLogLevelEnum(TRACE);
    
  public static BAceLogLevelEnum make(int ordinal)
  {
    // Ordinal lookup, so make(3) yields message.
    return (BAceLogLevelEnum)error.getRange().get(ordinal, false);
  }
  
  public static BAceLogLevelEnum make(String tag)
  {
    // Tags are lower case, so make("trace") finds trace.
    return (BAceLogLevelEnum)error.getRange().get(tag);
  }

  // Private, so these four constants are the only instances.
  private BAceLogLevelEnum(int ordinal)
  {
    super(ordinal);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

//@ Generated 
  public Type getType() { return TYPE; }
/** Generated type for this instance */
  public static final Type TYPE = Sys.loadType(BAceLogLevelEnum.class);
//@ Generated

///////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public static final BAceLogLevelEnum DEFAULT = trace;
}
