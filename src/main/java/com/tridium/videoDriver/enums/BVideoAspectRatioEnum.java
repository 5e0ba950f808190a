/*
 * Defines a frozen enum of eleven aspect ratio choices with ordinals 0 to 10. The first value,
 * inherit_from_stream at 0, is followed by fit to screen and nine fixed shapes. The static
 * instances are the only objects of the type, and the two make methods turn a stored ordinal or
 * tag back into one of them.
 */
package com.tridium.videoDriver.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BVideoAspectRatioEnum extends BFrozenEnum
{
   /** BVideoAspectRatioEnum.INHERIT_FROM_STREAM */
   public static final int INHERIT_FROM_STREAM = 0;

   /** BVideoAspectRatioEnum.FIT_TO_SCREEN */
   public static final int FIT_TO_SCREEN = 1;

   /** BVideoAspectRatioEnum.MOVIETONE */
   public static final int MOVIETONE = 2;

   /** BVideoAspectRatioEnum.STANDARD_DEF */
   public static final int STANDARD_DEF = 3;

   /** BVideoAspectRatioEnum.IMAX */
   public static final int IMAX = 4;

   /** BVideoAspectRatioEnum.CLASSIC_35MM */
   public static final int CLASSIC_35MM = 5;

   /** BVideoAspectRatioEnum.GOLDEN_RATIO */
   public static final int GOLDEN_RATIO = 6;

   /** BVideoAspectRatioEnum.EUROPEAN_WIDESCREEN */
   public static final int EUROPEAN_WIDESCREEN = 7;

   /** BVideoAspectRatioEnum.HIGH_DEF */
   public static final int HIGH_DEF = 8;

   /** BVideoAspectRatioEnum.US_WIDESCREEN */
   public static final int US_WIDESCREEN = 9;

   /** BVideoAspectRatioEnum.CINEMA_WIDESCREEN */
   public static final int CINEMA_WIDESCREEN = 10;

   /**
    * inherit_from_stream doubles as the handle both make methods use to reach the range, so it has
    * to stay declared.
    */
   public static final BVideoAspectRatioEnum inherit_from_stream = new BVideoAspectRatioEnum(
      INHERIT_FROM_STREAM);
   public static final BVideoAspectRatioEnum fit_to_screen = new BVideoAspectRatioEnum(
      FIT_TO_SCREEN);
   public static final BVideoAspectRatioEnum movietone = new BVideoAspectRatioEnum(
      MOVIETONE);
   public static final BVideoAspectRatioEnum standard_def = new BVideoAspectRatioEnum(
      STANDARD_DEF);
   public static final BVideoAspectRatioEnum imax = new BVideoAspectRatioEnum(
      IMAX);
   public static final BVideoAspectRatioEnum classic_35mm = new BVideoAspectRatioEnum(
      CLASSIC_35MM);
   public static final BVideoAspectRatioEnum golden_ratio = new BVideoAspectRatioEnum(
      GOLDEN_RATIO);
   public static final BVideoAspectRatioEnum european_widescreen = new BVideoAspectRatioEnum(
      EUROPEAN_WIDESCREEN);
   public static final BVideoAspectRatioEnum high_def = new BVideoAspectRatioEnum(
      HIGH_DEF);
   public static final BVideoAspectRatioEnum us_widescreen = new BVideoAspectRatioEnum(
      US_WIDESCREEN);
   public static final BVideoAspectRatioEnum cinema_widescreen = new BVideoAspectRatioEnum(
      CINEMA_WIDESCREEN);

   /**
    * Returns the instance whose ordinal matches; for example, make(4) gives imax. These ordinals
    * are one lower than the same-named values in BVideoMultistreamAspectRatioEnum, so the two
    * types' ordinals are not interchangeable.
    */
   public static BVideoAspectRatioEnum make(int ordinal)
   {
      return (BVideoAspectRatioEnum) inherit_from_stream
         .getRange().get(ordinal, false);
   }

   /**
    * Resolves a tag to its instance through the same range; the cast narrows the result from the
    * range's general enum type to this class.
    */
   public static BVideoAspectRatioEnum make(String tag)
   {
      return (BVideoAspectRatioEnum) inherit_from_stream
         .getRange().get(tag);
   }

   private BVideoAspectRatioEnum(int ordinal)
   {
      super(ordinal);
   }

   /**
    * Returns the TYPE registered with Sys.loadType, which identifies this class to the framework.
    */
   public Type getType()
   {
      return TYPE;
   }

   public static final Type TYPE = Sys.loadType(BVideoAspectRatioEnum.class);

}
