/*
 * Defines a frozen enum of five multistream layouts with ordinals 0 to 4: a single player, picture
 * in picture at lower left, two small with one large, a 2 by 2 grid and a 3 by 3 grid. The make
 * methods turn a stored ordinal or tag into one of the static instances.
 */
package com.tridium.videoDriver.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BVideoMultistreamLayoutTypesEnum extends BFrozenEnum
{
   /** BVideoMultistreamLayoutTypesEnum.ONE_VIDEO_PLAYER */
   public static final int ONE_VIDEO_PLAYER = 0;

   /** BVideoMultistreamLayoutTypesEnum.PICTURE_IN_PICTURE_LOWER_LEFT */
   public static final int PICTURE_IN_PICTURE_LOWER_LEFT = 1;

   /** BVideoMultistreamLayoutTypesEnum.TWO_SMALL_ONE_LARGE */
   public static final int TWO_SMALL_ONE_LARGE = 2;

   /** BVideoMultistreamLayoutTypesEnum.GRID_2X_2 */
   public static final int GRID_2X_2 = 3;

   /** BVideoMultistreamLayoutTypesEnum.GRID_3X_3 */
   public static final int GRID_3X_3 = 4;

   /**
    * oneVideoPlayer, at ordinal 0, is the handle both make methods use to reach the range.
    */
   public static final BVideoMultistreamLayoutTypesEnum oneVideoPlayer = new BVideoMultistreamLayoutTypesEnum(
      ONE_VIDEO_PLAYER);
   public static final BVideoMultistreamLayoutTypesEnum pictureInPictureLowerLeft = new BVideoMultistreamLayoutTypesEnum(
      PICTURE_IN_PICTURE_LOWER_LEFT);
   public static final BVideoMultistreamLayoutTypesEnum twoSmallOneLarge = new BVideoMultistreamLayoutTypesEnum(
      TWO_SMALL_ONE_LARGE);
   public static final BVideoMultistreamLayoutTypesEnum grid2x2 = new BVideoMultistreamLayoutTypesEnum(
      GRID_2X_2);
   public static final BVideoMultistreamLayoutTypesEnum grid3x3 = new BVideoMultistreamLayoutTypesEnum(
      GRID_3X_3);

   /**
    * For example, make(3) returns grid2x2 and make(4) returns grid3x3.
    */
   public static BVideoMultistreamLayoutTypesEnum make(int ordinal)
   {
      return (BVideoMultistreamLayoutTypesEnum) oneVideoPlayer.getRange().get(ordinal, false);
   }

   /**
    * Looks up by tag through the same range reached via oneVideoPlayer.
    */
   public static BVideoMultistreamLayoutTypesEnum make(String tag)
   {
      return (BVideoMultistreamLayoutTypesEnum) oneVideoPlayer.getRange().get(tag);
   }

   /**
    * Private so these five constants stay the only instances.
    */
   private BVideoMultistreamLayoutTypesEnum(int ordinal)
   {
      super(ordinal);
   }

   public Type getType()
   {
      return TYPE;
   }

   public static final Type TYPE = Sys.loadType(BVideoMultistreamLayoutTypesEnum.class);

}
