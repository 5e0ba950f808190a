package com.tridium.videoDriver.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The Class BPlaybackTypeEnum used for pushing the status of Current possible
 * Playback Modes
 * 
 */
public final class BPlaybackTypeEnum extends BFrozenEnum
{
   /** BPlaybackTypeEnum.LIVE playback live stream */
   public static final int LIVE = 0;

   /** BPlaybackTypeEnum.PLAY playback archive stream forward normal play */
   public static final int PLAY = 1;

   /**
    * Ordinals are positional; isPlayForward compares instances, not ordinals, so renumbering these
    * does not change it.
    */
   public static final int FAST_FWD = 2;
   public static final int SLOW_FWD = 3;
   public static final int FAST_REW = 4;
   public static final int SLOW_REW = 5;
   public static final int PAUSE = 6;

   public static final BPlaybackTypeEnum live = new BPlaybackTypeEnum(LIVE);
   public static final BPlaybackTypeEnum play = new BPlaybackTypeEnum(PLAY);
   public static final BPlaybackTypeEnum fastFwd = new BPlaybackTypeEnum(
      FAST_FWD);
   public static final BPlaybackTypeEnum slowFwd = new BPlaybackTypeEnum(
      SLOW_FWD);
   public static final BPlaybackTypeEnum fastRew = new BPlaybackTypeEnum(
      FAST_REW);
   public static final BPlaybackTypeEnum slowRew = new BPlaybackTypeEnum(
      SLOW_REW);
   public static final BPlaybackTypeEnum pause = new BPlaybackTypeEnum(PAUSE);

   /**
    * The range is shared by all playback types; false means an unknown ordinal is not quietly
    * accepted.
    */
   public static BPlaybackTypeEnum make(int ordinal)
   {
      return (BPlaybackTypeEnum) live.getRange().get(ordinal, false);
   }

   public static BPlaybackTypeEnum make(String tag)
   {
      return (BPlaybackTypeEnum) live.getRange().get(tag);
   }

   private BPlaybackTypeEnum(int ordinal)
   {
      super(ordinal);
   }

   public Type getType()
   {
      return TYPE;
   }

   public static final Type TYPE = Sys.loadType(BPlaybackTypeEnum.class);

   /**
    * Used to determine if enum value represents play, fast forward, or slow
    * forward
    * 
    * @return true if enum value represents play, fast forward, or slow forward
    */
   public boolean isPlayForward()
   {
      // Reference comparison works because make returns the same shared instances. LIVE, PAUSE and
      // the rewind modes all give false.
      return this == play || this == fastFwd || this == slowFwd;
   }

}
