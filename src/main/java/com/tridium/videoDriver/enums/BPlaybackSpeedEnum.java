/*
 * Defines a frozen enum of ten playback speed choices whose ordinals run from 0 to 9, one below
 * the digit in each name. Callers convert between stored ordinals or tags and the static instances
 * through the two make methods. The private constructor keeps those ten instances as the only
 * ones.
 */
package com.tridium.videoDriver.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BPlaybackSpeedEnum extends BFrozenEnum
{
   /** BPlaybackSpeedEnum.X_1 */
   public static final int X_1 = 0;

   /** BPlaybackSpeedEnum.X_2 */
   public static final int X_2 = 1;

   /** BPlaybackSpeedEnum.X_3 */
   public static final int X_3 = 2;

   /** BPlaybackSpeedEnum.X_4 */
   public static final int X_4 = 3;

   /** BPlaybackSpeedEnum.X_5 */
   public static final int X_5 = 4;

   /** BPlaybackSpeedEnum.X_6 */
   public static final int X_6 = 5;

   /** BPlaybackSpeedEnum.X_7 */
   public static final int X_7 = 6;

   /** BPlaybackSpeedEnum.X_8 */
   public static final int X_8 = 7;

   /** BPlaybackSpeedEnum.X_9 */
   public static final int X_9 = 8;

   /** BPlaybackSpeedEnum.X_10 */
   public static final int X_10 = 9;

   /**
    * X_1 has ordinal 0, so x1 is the first value and the one used to reach the range.
    */
   public static final BPlaybackSpeedEnum x1 = new BPlaybackSpeedEnum(X_1);
   public static final BPlaybackSpeedEnum x2 = new BPlaybackSpeedEnum(X_2);
   public static final BPlaybackSpeedEnum x3 = new BPlaybackSpeedEnum(X_3);
   public static final BPlaybackSpeedEnum x4 = new BPlaybackSpeedEnum(X_4);
   public static final BPlaybackSpeedEnum x5 = new BPlaybackSpeedEnum(X_5);
   public static final BPlaybackSpeedEnum x6 = new BPlaybackSpeedEnum(X_6);
   public static final BPlaybackSpeedEnum x7 = new BPlaybackSpeedEnum(X_7);
   public static final BPlaybackSpeedEnum x8 = new BPlaybackSpeedEnum(X_8);
   public static final BPlaybackSpeedEnum x9 = new BPlaybackSpeedEnum(X_9);
   public static final BPlaybackSpeedEnum x10 = new BPlaybackSpeedEnum(X_10);

   /**
    * Maps an ordinal back to its instance; for example, make(3) returns x4, since X_4 is 3, not 4.
    */
   public static BPlaybackSpeedEnum make(int ordinal)
   {
      return (BPlaybackSpeedEnum)x1.getRange().get(ordinal, false);
   }

   /**
    * Looks up by tag instead of ordinal, through the same range reached via x1.
    */
   public static BPlaybackSpeedEnum make(String tag)
   {
      return (BPlaybackSpeedEnum)x1.getRange().get(tag);
   }

   private BPlaybackSpeedEnum(int ordinal){ super(ordinal); }

   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BPlaybackSpeedEnum.class);

}
