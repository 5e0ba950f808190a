/*
 * Defines a frozen enum with three resolution levels: low, medium and high. Each level has an int
 * ordinal constant and a shared instance, and make looks either up by ordinal or by tag.
 */
package com.tridium.videoDriver.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BVideoResolutionEnum extends BFrozenEnum {

////////////////////////////////////////////////////////////////
// Enum values
////////////////////////////////////////////////////////////////

   private BVideoResolutionEnum(int ordinal) { super(ordinal); }

   public static final int LOW         = 0;
   public static final int MEDIUM      = 1;
   public static final int HIGH        = 2;

   public static final BVideoResolutionEnum low         = new BVideoResolutionEnum(LOW);
   public static final BVideoResolutionEnum medium      = new BVideoResolutionEnum(MEDIUM);
   public static final BVideoResolutionEnum high        = new BVideoResolutionEnum(HIGH);
   
   /**
    * All three instances share one range, so any of them could serve as the entry point for
    * lookup; low is used here.
    */
   public static BVideoResolutionEnum make(int ordinal)
   {
      return (BVideoResolutionEnum)low.getRange().get(ordinal, false);
   }

   public static BVideoResolutionEnum make(String tag)
   {
      return (BVideoResolutionEnum)low.getRange().get(tag);
   }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

   public Type getType() { return TYPE;  }
   public static final Type TYPE = Sys.loadType(BVideoResolutionEnum.class);

}
