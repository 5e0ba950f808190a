/*
 * Defines a frozen enum of video event kinds. Expiry, motion start and stop, tamper, fault and a
 * custom event take ordinals 0 to 5, and a null event takes ordinal -1. The make methods resolve
 * stored ordinals or tags to the static instances.
 */
package com.tridium.videoDriver.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BVideoEventTypesEnum extends BFrozenEnum
{
   /** BVideoEventTypesEnum.EVENT_EXPIRED */
   public static final int EVENT_EXPIRED = 0;

   /** BVideoEventTypesEnum.MOTION_STARTED */
   public static final int MOTION_STARTED = 1;

   /** BVideoEventTypesEnum.MOTION_STOPPED */
   public static final int MOTION_STOPPED = 2;

   /** BVideoEventTypesEnum.TAMPER */
   public static final int TAMPER = 3;

   /** BVideoEventTypesEnum.FAULT */
   public static final int FAULT = 4;

   /** BVideoEventTypesEnum.CUSTOM_EVENT */
   public static final int CUSTOM_EVENT = 5;

   /** BVideoEventTypesEnum.NULL_EVENT */
   public static final int NULL_EVENT = -1;

   public static final BVideoEventTypesEnum eventExpired = new BVideoEventTypesEnum(
      EVENT_EXPIRED);
   public static final BVideoEventTypesEnum motionStarted = new BVideoEventTypesEnum(
      MOTION_STARTED);
   public static final BVideoEventTypesEnum motionStopped = new BVideoEventTypesEnum(
      MOTION_STOPPED);
   public static final BVideoEventTypesEnum tamper = new BVideoEventTypesEnum(
      TAMPER);
   public static final BVideoEventTypesEnum fault = new BVideoEventTypesEnum(
      FAULT);
   public static final BVideoEventTypesEnum customEvent = new BVideoEventTypesEnum(
      CUSTOM_EVENT);
   /**
    * nullEvent is the only value with a negative ordinal, -1, and sits outside the 0 to 5 run of
    * the other six values.
    */
   public static final BVideoEventTypesEnum nullEvent = new BVideoEventTypesEnum(
      NULL_EVENT);

   /**
    * Finds the instance by ordinal through the range reached via eventExpired; make(-1) yields
    * nullEvent and make(1) yields motionStarted.
    */
   public static BVideoEventTypesEnum make(int ordinal)
   {
      return (BVideoEventTypesEnum) eventExpired.getRange().get(ordinal, false);
   }

   public static BVideoEventTypesEnum make(String tag)
   {
      return (BVideoEventTypesEnum) eventExpired.getRange().get(tag);
   }

   /**
    * Private so the seven static values are the only instances.
    */
   private BVideoEventTypesEnum(int ordinal)
   {
      super(ordinal);
   }

   public Type getType()
   {
      return TYPE;
   }

   public static final Type TYPE = Sys.loadType(BVideoEventTypesEnum.class);

}
