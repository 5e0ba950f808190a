/*
 * Defines a frozen enum of twelve aspect ratio choices for multistream display, with ordinals 0 to
 * 11. It holds the same eleven choices as BVideoAspectRatioEnum in the same order, preceded by
 * inherit_from_camera at ordinal 0, so every shared choice sits one ordinal higher here. The make
 * methods resolve stored ordinals or tags to the static instances, which are the only objects of
 * the type.
 */
package com.tridium.videoDriver.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BVideoMultistreamAspectRatioEnum extends BFrozenEnum
{
   /**
    * BVideoMultistreamAspectRatioEnum.INHERIT_FROM_CAMERA
    */
   public static final int INHERIT_FROM_CAMERA = 0;

   /**
    * BVideoMultistreamAspectRatioEnum.INHERIT_FROM_STREAM
    */
   public static final int INHERIT_FROM_STREAM = 1;

   /**
    * BVideoMultistreamAspectRatioEnum.FIT_TO_SCREEN
    */
   public static final int FIT_TO_SCREEN = 2;

   /**
    * BVideoMultistreamAspectRatioEnum.MOVIETONE
    */
   public static final int MOVIETONE = 3;

   /**
    * BVideoMultistreamAspectRatioEnum.STANDARD_DEF
    */
   public static final int STANDARD_DEF = 4;

   /**
    * BVideoMultistreamAspectRatioEnum.IMAX
    */
   public static final int IMAX = 5;

   /**
    * BVideoMultistreamAspectRatioEnum.CLASSIC_35MM
    */
   public static final int CLASSIC_35MM = 6;

   /**
    * BVideoMultistreamAspectRatioEnum.GOLDEN_RATIO
    */
   public static final int GOLDEN_RATIO = 7;

   /**
    * BVideoMultistreamAspectRatioEnum.EUROPEAN_WIDESCREEN
    */
   public static final int EUROPEAN_WIDESCREEN = 8;

   /**
    * BVideoMultistreamAspectRatioEnum.HIGH_DEF
    */
   public static final int HIGH_DEF = 9;

   /**
    * BVideoMultistreamAspectRatioEnum.US_WIDESCREEN
    */
   public static final int US_WIDESCREEN = 10;

   /**
    * BVideoMultistreamAspectRatioEnum.CINEMA_WIDESCREEN
    */
   public static final int CINEMA_WIDESCREEN = 11;

   /**
    * inherit_from_camera is both the first value and the handle both make methods use to reach the
    * range.
    */
   public static final BVideoMultistreamAspectRatioEnum inherit_from_camera =
      new BVideoMultistreamAspectRatioEnum(INHERIT_FROM_CAMERA);
   /**
    * inherit_from_stream is ordinal 1 here but 0 in BVideoAspectRatioEnum, so an ordinal copied
    * from one type to the other picks the wrong choice; for example, 4 is standard_def here and
    * imax there.
    */
   public static final BVideoMultistreamAspectRatioEnum inherit_from_stream =
      new BVideoMultistreamAspectRatioEnum(INHERIT_FROM_STREAM);
   public static final BVideoMultistreamAspectRatioEnum fit_to_screen =
      new BVideoMultistreamAspectRatioEnum(FIT_TO_SCREEN);
   public static final BVideoMultistreamAspectRatioEnum movietone =
      new BVideoMultistreamAspectRatioEnum(MOVIETONE);
   public static final BVideoMultistreamAspectRatioEnum standard_def =
      new BVideoMultistreamAspectRatioEnum(STANDARD_DEF);
   public static final BVideoMultistreamAspectRatioEnum imax =
      new BVideoMultistreamAspectRatioEnum(IMAX);
   public static final BVideoMultistreamAspectRatioEnum classic_35mm =
      new BVideoMultistreamAspectRatioEnum(CLASSIC_35MM);
   public static final BVideoMultistreamAspectRatioEnum golden_ratio =
      new BVideoMultistreamAspectRatioEnum(GOLDEN_RATIO);
   public static final BVideoMultistreamAspectRatioEnum european_widescreen =
      new BVideoMultistreamAspectRatioEnum(EUROPEAN_WIDESCREEN);
   public static final BVideoMultistreamAspectRatioEnum high_def =
      new BVideoMultistreamAspectRatioEnum(HIGH_DEF);
   public static final BVideoMultistreamAspectRatioEnum us_widescreen =
      new BVideoMultistreamAspectRatioEnum(US_WIDESCREEN);
   public static final BVideoMultistreamAspectRatioEnum cinema_widescreen =
      new BVideoMultistreamAspectRatioEnum(CINEMA_WIDESCREEN);

   /**
    * Returns the instance for an ordinal; make(11) returns cinema_widescreen, the last value.
    */
   public static BVideoMultistreamAspectRatioEnum make(int ordinal)
   {
      return (BVideoMultistreamAspectRatioEnum) inherit_from_camera.getRange().get(ordinal, false);
   }

   /**
    * Resolves a tag through the same range and narrows the result with a cast.
    */
   public static BVideoMultistreamAspectRatioEnum make(String tag)
   {
      return (BVideoMultistreamAspectRatioEnum) inherit_from_camera.getRange().get(tag);
   }

   /**
    * Private so the twelve constants are the only instances and identity comparison with == is
    * enough.
    */
   private BVideoMultistreamAspectRatioEnum(int ordinal)
   {
      super(ordinal);
   }

   /**
    * Returns the type that Sys.loadType registers for this class.
    */
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BVideoMultistreamAspectRatioEnum.class);

}
