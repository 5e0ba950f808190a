/*
 * Frozen enum of the two ACE file transfer directions, downLoad at ordinal 1 and upLoad at ordinal
 * 2, with downLoad as the default. Both make methods return existing constants looked up through
 * downLoad's shared range.
 */
package com.tridium.ace.enums;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Enum of the ACE file transfer directions.
 */
@NiagaraType
@NiagaraEnum
(
  range = 
  {
    @Range(value = "downLoad",    ordinal = BAceFileTransferDirectionEnum.DOWN_LOAD),
    @Range(value = "upLoad",      ordinal = BAceFileTransferDirectionEnum.UP_LOAD)
  },
  
  defaultValue = "downLoad"
)

public final class BAceFileTransferDirectionEnum
  extends BFrozenEnum
{
  // Ordinals start at 1, so 0 names no direction.
  public static final int DOWN_LOAD  = 1;
  public static final int UP_LOAD    = 2;
     
  public static final BAceFileTransferDirectionEnum downLoad  = new BAceFileTransferDirectionEnum(DOWN_LOAD);
  public static final BAceFileTransferDirectionEnum upLoad    = new BAceFileTransferDirectionEnum(UP_LOAD);
       
  public static BAceFileTransferDirectionEnum make(int ordinal)
  {
    // Ordinal lookup, so make(2) yields upLoad.
    return (BAceFileTransferDirectionEnum)downLoad.getRange().get(ordinal, false);
  }
  
  public static BAceFileTransferDirectionEnum make(String tag)
  {
    // Tag lookup uses the mixed-case tags "downLoad" and "upLoad".
    return (BAceFileTransferDirectionEnum)downLoad.getRange().get(tag);
  }

  // Private, so the two constants are the only instances.
  private BAceFileTransferDirectionEnum(int ordinal)
  {
    super(ordinal);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

//@ Generated 
  public Type getType() { return TYPE; }
/** Generated type for this instance */
  public static final Type TYPE = Sys.loadType(BAceFileTransferDirectionEnum.class);
//@ Generated

///////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  
  public static final BAceFileTransferDirectionEnum DEFAULT = downLoad;
  
}
