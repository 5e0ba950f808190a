package com.tridium.videoDriver.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Laid out like BVideoFocusEnum: NONE, RESET, then three speeds each way, so BRIGHTEN is 2 to 4
 * and DIM is 5 to 7.
 */
public final class BVideoIrisEnum extends BFrozenEnum
{
   // BRIGHTEN and DIM refer to the light visible in the video.
   // If too dim, then brighten. If too bright, dim it.
   // FAST is a faster change in iris, SLOW is a gradual change in iris,
   // MEDIUM is somewhere in between.
   // IRIS means the intensity of the light that is let in

   /** BVideoIrisEnum.NONE */
   public static final int NONE = 0;

   /** BVideoIrisEnum.RESET */
   public static final int RESET = 1;

   /** BVideoIrisEnum.BRIGHTEN_FAST */
   public static final int BRIGHTEN_FAST = 2;

   /** BVideoIrisEnum.BRIGHTEN_MEDIUM */
   public static final int BRIGHTEN_MEDIUM = 3;

   /** BVideoIrisEnum.BRIGHTEN_SLOW */
   public static final int BRIGHTEN_SLOW = 4;

   /** BVideoIrisEnum.DIM_FAST */
   public static final int DIM_FAST = 5;

   /** BVideoIrisEnum.DIM_MEDIUM */
   public static final int DIM_MEDIUM = 6;

   /** BVideoIrisEnum.DIM_SLOW */
   public static final int DIM_SLOW = 7;

   public static final BVideoIrisEnum none = new BVideoIrisEnum(NONE);
   public static final BVideoIrisEnum reset = new BVideoIrisEnum(RESET);
   public static final BVideoIrisEnum brightenFast = new BVideoIrisEnum(
      BRIGHTEN_FAST);
   public static final BVideoIrisEnum brightenMedium = new BVideoIrisEnum(
      BRIGHTEN_MEDIUM);
   public static final BVideoIrisEnum brightenSlow = new BVideoIrisEnum(
      BRIGHTEN_SLOW);
   public static final BVideoIrisEnum dimFast = new BVideoIrisEnum(DIM_FAST);
   public static final BVideoIrisEnum dimMedium = new BVideoIrisEnum(
      DIM_MEDIUM);
   public static final BVideoIrisEnum dimSlow = new BVideoIrisEnum(DIM_SLOW);

   /**
    * Resolves through the range shared by all iris constants; false means an unknown ordinal is
    * not quietly accepted.
    */
   public static BVideoIrisEnum make(int ordinal)
   {
      return (BVideoIrisEnum) none.getRange().get(ordinal, false);
   }

   /**
    * Tag lookup uses the same shared range.
    */
   public static BVideoIrisEnum make(String tag)
   {
      return (BVideoIrisEnum) none.getRange().get(tag);
   }

   private BVideoIrisEnum(int ordinal)
   {
      super(ordinal);
   }

   public Type getType()
   {
      return TYPE;
   }

   public static final Type TYPE = Sys.loadType(BVideoIrisEnum.class);

}
