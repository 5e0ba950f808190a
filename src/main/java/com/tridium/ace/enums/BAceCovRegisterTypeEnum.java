/*
 * Frozen enum of the ACE protocol's COV subscription actions: register, renew, unregister and
 * unregister all, with Register as the default. Ordinals run from 1 to 4, and both make methods
 * return existing constants looked up through Register's shared range.
 */
package com.tridium.ace.enums;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Enum of the mechanisms supported by the ACE protocol for registering COV update 
 * subscriptions. 
 */
@NiagaraType
@NiagaraEnum
(
  range = 
  {
    @Range(value = "Register",    ordinal = BAceCovRegisterTypeEnum.REGISTER),
    @Range(value = "Renew",       ordinal = BAceCovRegisterTypeEnum.RENEW),
    @Range(value = "Unregister",  ordinal = BAceCovRegisterTypeEnum.UNREGISTER),
    @Range(value = "UnregisterAll",  ordinal = BAceCovRegisterTypeEnum.UNREGISTER_ALL)
  },
  
  defaultValue = "Register"
)

public final class BAceCovRegisterTypeEnum
  extends BFrozenEnum
{
  // Ordinals start at 1, unlike the query type enum whose first value is 0, so 0 is outside this
  // range.
  public static final int REGISTER  = 1;
  public static final int RENEW     = 2;
  public static final int UNREGISTER= 3;
  public static final int UNREGISTER_ALL= 4;
  
  // Field names keep the capitalised tags, such as "UnregisterAll".
  public static final BAceCovRegisterTypeEnum Register      = new BAceCovRegisterTypeEnum(REGISTER);
  public static final BAceCovRegisterTypeEnum Renew         = new BAceCovRegisterTypeEnum(RENEW);
  public static final BAceCovRegisterTypeEnum Unregister    = new BAceCovRegisterTypeEnum(UNREGISTER);
  public static final BAceCovRegisterTypeEnum UnregisterAll    = new BAceCovRegisterTypeEnum(UNREGISTER_ALL);
   
  public static BAceCovRegisterTypeEnum make(int ordinal)
  {
    // Ordinal lookup, so make(2) yields Renew.
    return (BAceCovRegisterTypeEnum)Register.getRange().get(ordinal, false);
  }
  
  public static BAceCovRegisterTypeEnum make(String tag)
  {
    // Tags are matched as written in the range, so "Register" is spelled with a capital letter.
    return (BAceCovRegisterTypeEnum)Register.getRange().get(tag);
  }

  private BAceCovRegisterTypeEnum(int ordinal)
  {
    // Private constructor, so these four constants are the only instances.
    super(ordinal);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

//@ Generated 
  public Type getType() { return TYPE; }
/** Generated type for this instance */
  public static final Type TYPE = Sys.loadType(BAceCovRegisterTypeEnum.class);
//@ Generated

///////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  
  public static final BAceCovRegisterTypeEnum DEFAULT = Register;
  
}
