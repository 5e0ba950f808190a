/*
 * Defines a frozen enum of three frame rate levels, low, medium and high at ordinals 0 to 2, with
 * make methods that turn an ordinal or tag back into the matching static instance.
 */
package com.tridium.videoDriver.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BVideoFrameRateEnum extends BFrozenEnum
{
   /** BVideoFrameRateEnum.LOW */
   public static final int LOW = 0;

   /** BVideoFrameRateEnum.MEDIUM */
   public static final int MEDIUM = 1;

   /** BVideoFrameRateEnum.HIGH */
   public static final int HIGH = 2;

   public static final BVideoFrameRateEnum low = new BVideoFrameRateEnum(LOW);
   public static final BVideoFrameRateEnum medium = new BVideoFrameRateEnum(
      MEDIUM);
   public static final BVideoFrameRateEnum high = new BVideoFrameRateEnum(HIGH);

   /**
    * Reaches the range through low; make(2) returns high.
    */
   public static BVideoFrameRateEnum make(int ordinal)
   {
      return (BVideoFrameRateEnum) low.getRange().get(ordinal, false);
   }

   public static BVideoFrameRateEnum make(String tag)
   {
      return (BVideoFrameRateEnum) low.getRange().get(tag);
   }

   /**
    * Private so the three constants are the only instances.
    */
   private BVideoFrameRateEnum(int ordinal)
   {
      super(ordinal);
   }

   public Type getType()
   {
      return TYPE;
   }

   public static final Type TYPE = Sys.loadType(BVideoFrameRateEnum.class);

}
