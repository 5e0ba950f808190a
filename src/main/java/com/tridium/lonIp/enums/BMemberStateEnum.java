/*
 * Defines a frozen enumeration of member states with ordinals 0 to 5: new member, three sent
 * steps, up to date and error. Lookups by ordinal or tag go through the NewMember constant's
 * range.
 */
package com.tridium.lonIp.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * IP LON Member State Enum.
 */
public final class BMemberStateEnum  extends BFrozenEnum
{
  public static final int NEW_MEMBER  = 0;
  public static final int SENT_DRREQ  = 1;
  public static final int SENT_DR     = 2;
  public static final int SENT_CRREQ  = 3;
  public static final int UP_TO_DATE  = 4;
  /**
   * Error is the highest ordinal; no constant is defined above it.
   */
  public static final int ERROR       = 5;

  //////////////////////////////////////////////////////////////////
  // Enum
  //////////////////////////////////////////////////////////////////  

  public static final BMemberStateEnum NewMember    = new BMemberStateEnum(NEW_MEMBER);
  public static final BMemberStateEnum SentDRReq    = new BMemberStateEnum(SENT_DRREQ);
  public static final BMemberStateEnum SentDR       = new BMemberStateEnum(SENT_DR);
  public static final BMemberStateEnum SentCRReq    = new BMemberStateEnum(SENT_CRREQ);
  public static final BMemberStateEnum UpToDate     = new BMemberStateEnum(UP_TO_DATE);
  public static final BMemberStateEnum Error        = new BMemberStateEnum(ERROR);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMemberStateEnum.class);
  

  /**
   * Get the enum for the given ordinal.
   */
  public static BMemberStateEnum make(int ordinal)
  {
    // Unlike the flag enums, this type offers no makeValid, so callers get no masking or fallback
    // for ordinals outside 0 to 5.
    return (BMemberStateEnum)NewMember.getRange().get(ordinal,false);
  }

  public static BMemberStateEnum make(String tag)
  {
    // Uses the same range as the ordinal lookup, so a tag resolves to the same six constants.
    return (BMemberStateEnum)NewMember.getRange().get(tag);
  }
  
  

  private BMemberStateEnum(int ordinal)
  {
    super(ordinal);
  }
}
