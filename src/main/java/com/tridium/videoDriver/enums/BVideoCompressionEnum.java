/*
 * Defines a frozen enum of four compression levels, with ordinals 0 to 3 rising from none to high,
 * and converts stored ordinals or tags back to the shared static instances.
 */
package com.tridium.videoDriver.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BVideoCompressionEnum extends BFrozenEnum
{
   /** BVideoCompressionEnum.NONE */
   public static final int NONE = 0;

   /** BVideoCompressionEnum.LOW */
   public static final int LOW = 1;

   /** BVideoCompressionEnum.MEDIUM */
   public static final int MEDIUM = 2;

   /** BVideoCompressionEnum.HIGH */
   public static final int HIGH = 3;

   public static final BVideoCompressionEnum none = new BVideoCompressionEnum(
      NONE);
   public static final BVideoCompressionEnum low = new BVideoCompressionEnum(
      LOW);
   public static final BVideoCompressionEnum medium = new BVideoCompressionEnum(
      MEDIUM);
   public static final BVideoCompressionEnum high = new BVideoCompressionEnum(
      HIGH);

   /**
    * Uses none only as the way into the range; for example, make(3) returns high.
    */
   public static BVideoCompressionEnum make(int ordinal)
   {
      return (BVideoCompressionEnum) none.getRange().get(ordinal, false);
   }

   public static BVideoCompressionEnum make(String tag)
   {
      return (BVideoCompressionEnum) none.getRange().get(tag);
   }

   /**
    * Private so that none, low, medium and high stay the only instances and can be compared with
    * ==.
    */
   private BVideoCompressionEnum(int ordinal)
   {
      super(ordinal);
   }

   public Type getType()
   {
      return TYPE;
   }

   public static final Type TYPE = Sys.loadType(BVideoCompressionEnum.class);

}
