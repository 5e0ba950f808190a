/*
 * Frozen enum of the ways the ACE protocol can query a device about its functional blocks, with
 * ordinals 0 to 5 and compType as the default. The int constants fix the ordinals, each enum
 * constant wraps one of them, and both make methods look values up in the range shared by all
 * constants instead of creating instances.
 */
package com.tridium.ace.enums;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Enum of the mechanisms supported by the ACE protocol for querying a device 
 * for specific information about ACE functional blocks.  
 */
@NiagaraType
@NiagaraEnum
(
  range = 
  {
    @Range(value = "compType", ordinal = BAceCompQueryTypeEnum.COMP_TYPE),
    @Range(value = "name",     ordinal = BAceCompQueryTypeEnum.NAME),
    @Range(value = "fullName", ordinal = BAceCompQueryTypeEnum.FULL_NAME),
    @Range(value = "objectId", ordinal = BAceCompQueryTypeEnum.OBJECT_ID),
    @Range(value = "children", ordinal = BAceCompQueryTypeEnum.CHILDREN),
    @Range(value = "parentId", ordinal = BAceCompQueryTypeEnum.PARENT_ID)
  },
  defaultValue = "compType"
)

public final class BAceCompQueryTypeEnum
  extends BFrozenEnum
{
  // These ordinals are the values bound to the tags in the range annotation, running without gaps
  // from compType at 0 to parentId at 5.
  public static final int COMP_TYPE = 0;
  public static final int NAME      = 1;
  public static final int FULL_NAME = 2;
  public static final int OBJECT_ID = 3;
  public static final int CHILDREN  = 4;
  public static final int PARENT_ID = 5;
  
  // Static fields are set in text order, so these constants exist before DEFAULT further down is
  // assigned compType.
  public static final BAceCompQueryTypeEnum compType        = new BAceCompQueryTypeEnum(COMP_TYPE);
  public static final BAceCompQueryTypeEnum name            = new BAceCompQueryTypeEnum(NAME);
  public static final BAceCompQueryTypeEnum fullName        = new BAceCompQueryTypeEnum(FULL_NAME);
  public static final BAceCompQueryTypeEnum objectId        = new BAceCompQueryTypeEnum(OBJECT_ID);
  public static final BAceCompQueryTypeEnum children        = new BAceCompQueryTypeEnum(CHILDREN);
  public static final BAceCompQueryTypeEnum parentId        = new BAceCompQueryTypeEnum(PARENT_ID);
  
  public static BAceCompQueryTypeEnum make(int ordinal)
  {
    // The range is reached through compType, but every constant shares it, so lookup by ordinal
    // covers all six values.
    return (BAceCompQueryTypeEnum)compType.getRange().get(ordinal, false);
  }
  
  public static BAceCompQueryTypeEnum make(String tag)
  {
    // Looks up by tag as spelled in the range, so make("objectId") yields objectId.
    return (BAceCompQueryTypeEnum)compType.getRange().get(tag);
  }

  // Private, so the six constants above are the only instances.
  private BAceCompQueryTypeEnum(int ordinal)
  {
    super(ordinal);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

//@ Generated 
  public Type getType() { return TYPE; }
/** Generated type for this instance */
  public static final Type TYPE = Sys.loadType(BAceCompQueryTypeEnum.class);
//@ Generated

///////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public static final BAceCompQueryTypeEnum DEFAULT = compType;  
}
