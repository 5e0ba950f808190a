package com.tridium.videoDriver.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * 
 * Enum for Video device pan, tilt values.
 */
public final class BVideoPanTiltEnum extends BFrozenEnum
{
   /**
    * Ordinals run 0 to 24 and are frozen; a new direction must take the next free ordinal, since
    * existing ordinals may be stored or sent elsewhere.
    */
   private BVideoPanTiltEnum(int ordinal) { super(ordinal); }
   
   
   /**
    * No pan or tilt.
    */
   public static final int NONE = 0;
   
   /**
    * Pan right, at slow speed.
    */
   public static final int PAN_RIGHT_SLOW = 1;

   /**
    * Pan right, at medium speed.
    */
   public static final int PAN_RIGHT_MEDIUM = 2;
   
   /**
    * Pan right, at fast speed.
    */
   public static final int PAN_RIGHT_FAST = 3;

   /**
    * Pan right, tilt down, at slow speed.
    */
   public static final int PAN_RIGHT_TILT_DOWN_SLOW = 4;

   /**
    * Pan right, tilt down, at medium speed.
    */
   public static final int PAN_RIGHT_TILT_DOWN_MEDIUM = 5;

   /**
    * Pan right, tilt down, at fast speed.
    */
   public static final int PAN_RIGHT_TILT_DOWN_FAST = 6;

   /**
    * Tilt down, at slow speed.
    */
   public static final int TILT_DOWN_SLOW = 7;

   /**
    * Tilt down, at medium speed.
    */
   public static final int TILT_DOWN_MEDIUM = 8;

   /**
    * Tilt down, at fast speed.
    */
   public static final int TILT_DOWN_FAST = 9;

   /**
    * Pan left, tilt down, at slow speed.
    */
   public static final int PAN_LEFT_TILT_DOWN_SLOW = 10;

   /**
    * Pan left, tilt down, at medium speed.
    */
   public static final int PAN_LEFT_TILT_DOWN_MEDIUM = 11;

   /**
    * Pan left, tilt down, at fast speed.
    */
   public static final int PAN_LEFT_TILT_DOWN_FAST = 12;

   /**
    * Pan left, at slow speed.
    */
   public static final int PAN_LEFT_SLOW = 13;
   
   /**
    * Pan left, at medium speed.
    */
   public static final int PAN_LEFT_MEDIUM = 14;
   
   /**
    * Pan left, at fast speed.
    */
   public static final int PAN_LEFT_FAST = 15;
   
   /**
    * Pan left, tilt up, at slow speed.
    */
   public static final int PAN_LEFT_TILT_UP_SLOW = 16;
   
   /**
    * Pan left, tilt up, at medium speed.
    */
   public static final int PAN_LEFT_TILT_UP_MEDIUM = 17;
   
   /**
    * Pan left, tilt up, at fast speed.
    */
   public static final int PAN_LEFT_TILT_UP_FAST = 18;
   
   /**
    * Tilt up, at slow speed.
    */
   public static final int TILT_UP_SLOW = 19;
   
   /**
    * Tilt up, at medium speed.
    */
   public static final int TILT_UP_MEDIUM = 20;
   
   /**
    * Tilt up, at fast speed.
    */
   public static final int TILT_UP_FAST = 21;
   
   /**
    * Pan right, tilt up, at slow speed.
    */
   public static final int PAN_RIGHT_TILT_UP_SLOW = 22;
   
   /**
    * Pan right, tilt up, at medium speed.
    */
   public static final int PAN_RIGHT_TILT_UP_MEDIUM = 23;
   
   /**
    * Pan right, tilt up, at fast speed.
    */
   public static final int PAN_RIGHT_TILT_UP_FAST = 24;
   
   
   /**
    * No pan or tilt.
    */
   public static final BVideoPanTiltEnum none = new BVideoPanTiltEnum(NONE);
   
   /**
    * Pan right, at slow speed.
    */
   public static final BVideoPanTiltEnum panRightSlow = new BVideoPanTiltEnum(PAN_RIGHT_SLOW);

   /**
    * Pan right, at medium speed.
    */
   public static final BVideoPanTiltEnum panRightMedium = new BVideoPanTiltEnum(PAN_RIGHT_MEDIUM);
   
   /**
    * Pan right, at fast speed.
    */
   public static final BVideoPanTiltEnum panRightFast = new BVideoPanTiltEnum(PAN_RIGHT_FAST);

   /**
    * Pan right, tilt down, at slow speed.
    */
   public static final BVideoPanTiltEnum panRightTiltDownSlow = new BVideoPanTiltEnum(PAN_RIGHT_TILT_DOWN_SLOW);

   /**
    * Pan right, tilt down, at medium speed.
    */
   public static final BVideoPanTiltEnum panRightTiltDownMedium = new BVideoPanTiltEnum(PAN_RIGHT_TILT_DOWN_MEDIUM);

   /**
    * Pan right, tilt down, at fast speed.
    */
   public static final BVideoPanTiltEnum panRightTiltDownFast = new BVideoPanTiltEnum(PAN_RIGHT_TILT_DOWN_FAST);

   /**
    * Tilt down, at slow speed.
    */
   public static final BVideoPanTiltEnum tiltDownSlow = new BVideoPanTiltEnum(TILT_DOWN_SLOW);

   /**
    * Tilt down, at medium speed.
    */
   public static final BVideoPanTiltEnum tiltDownMedium = new BVideoPanTiltEnum(TILT_DOWN_MEDIUM);

   /**
    * Tilt down, at fast speed.
    */
   public static final BVideoPanTiltEnum tiltDownFast = new BVideoPanTiltEnum(TILT_DOWN_FAST);

   /**
    * Pan left, tilt down, at slow speed.
    */
   public static final BVideoPanTiltEnum panLeftTiltDownSlow = new BVideoPanTiltEnum(PAN_LEFT_TILT_DOWN_SLOW);

   /**
    * Pan left, tilt down, at medium speed.
    */
   public static final BVideoPanTiltEnum panLeftTiltDownMedium = new BVideoPanTiltEnum(PAN_LEFT_TILT_DOWN_MEDIUM);

   /**
    * Pan left, tilt down, at fast speed.
    */
   public static final BVideoPanTiltEnum panLeftTiltDownFast = new BVideoPanTiltEnum(PAN_LEFT_TILT_DOWN_FAST);

   /**
    * Pan left, at slow speed.
    */
   public static final BVideoPanTiltEnum panLeftSlow = new BVideoPanTiltEnum(PAN_LEFT_SLOW);
   
   /**
    * Pan left, at medium speed.
    */
   public static final BVideoPanTiltEnum panLeftMedium = new BVideoPanTiltEnum(PAN_LEFT_MEDIUM);
   
   /**
    * Pan left, at fast speed.
    */
   public static final BVideoPanTiltEnum panLeftFast = new BVideoPanTiltEnum(PAN_LEFT_FAST);
   
   /**
    * Pan left, tilt up, at slow speed.
    */
   public static final BVideoPanTiltEnum panLeftTiltUpSlow = new BVideoPanTiltEnum(PAN_LEFT_TILT_UP_SLOW);
   
   /**
    * Pan left, tilt up, at medium speed.
    */
   public static final BVideoPanTiltEnum panLeftTiltUpMedium = new BVideoPanTiltEnum(PAN_LEFT_TILT_UP_MEDIUM);
   
   /**
    * Pan left, tilt up, at fast speed.
    */
   public static final BVideoPanTiltEnum panLeftTiltUpFast = new BVideoPanTiltEnum(PAN_LEFT_TILT_UP_FAST);
   
   /**
    * Tilt up, at slow speed.
    */
   public static final BVideoPanTiltEnum tiltUpSlow = new BVideoPanTiltEnum(TILT_UP_SLOW);
   
   /**
    * Tilt up, at medium speed.
    */
   public static final BVideoPanTiltEnum tiltUpMedium = new BVideoPanTiltEnum(TILT_UP_MEDIUM);
   
   /**
    * Tilt up, at fast speed.
    */
   public static final BVideoPanTiltEnum tiltUpFast = new BVideoPanTiltEnum(TILT_UP_FAST);
   
   /**
    * Pan right, tilt up, at slow speed.
    */
   public static final BVideoPanTiltEnum panRightTiltUpSlow = new BVideoPanTiltEnum(PAN_RIGHT_TILT_UP_SLOW);
   
   /**
    * Pan right, tilt up, at medium speed.
    */
   public static final BVideoPanTiltEnum panRightTiltUpMedium = new BVideoPanTiltEnum(PAN_RIGHT_TILT_UP_MEDIUM);
   
   /**
    * Pan right, tilt up, at fast speed.
    */
   public static final BVideoPanTiltEnum panRightTiltUpFast = new BVideoPanTiltEnum(PAN_RIGHT_TILT_UP_FAST);
   
   
   /**
    * Returns true if the camera in this state is tilting.
    * 
    * Returns false if the camera is stationary or only panning.
    */
   public boolean isTilt()
   {
      // Every ordinal not listed below counts as tilting, so a new value added to this enum will
      // report true here unless it is added to the case list.
      switch(this.getOrdinal())
      {
      
      // Not tilting
      case NONE:
      // Pure pan values, right then left at each speed, are the only non-zero ordinals that do not
      // tilt: 1 to 3 and 13 to 15.
      case PAN_RIGHT_SLOW:
      case PAN_RIGHT_MEDIUM:
      case PAN_RIGHT_FAST:
      case PAN_LEFT_SLOW:
      case PAN_LEFT_MEDIUM:
      case PAN_LEFT_FAST:
         return false;
   
      // Covers 4 to 12 and 16 to 24, each of which holds a tilt-down or tilt-up component.
      default:
         return true;

      }
   }
   
   /**
    * Returns true if the camera in this state is panning.
    * 
    * Returns false if the camera is stationary or only tilting.
    */
   public boolean isPan()
   {
      // Every ordinal not listed below counts as panning, so a new value added to this enum will
      // report true here unless it is added to the case list.
      switch(this.getOrdinal())
      {
      
      // Not panning
      case NONE:
      // Pure tilt values are 7 to 9 and 19 to 21; together with NONE they are the only ordinals
      // that do not pan.
      case TILT_DOWN_SLOW:
      case TILT_DOWN_MEDIUM:
      case TILT_DOWN_FAST:
      case TILT_UP_SLOW:
      case TILT_UP_MEDIUM:
      case TILT_UP_FAST:
         return false;
   
      // Covers the pan and diagonal ordinals 1 to 6, 10 to 18 and 22 to 24.
      default:
         return true;
      }
   }

   
   /**
    * Looks the ordinal up in the frozen range shared by all values, using none to reach it; the
    * false argument asks the range lookup not to fall back to a dynamic value.
    */
   public static BVideoPanTiltEnum make(int ordinal)
   {
      return (BVideoPanTiltEnum)none.getRange().get(ordinal, false);
   }
   
   /**
    * Looks a value up by its tag, as in panRightSlow, in the same range that make(int) uses.
    */
   public static BVideoPanTiltEnum make(String tag)
   {
      return (BVideoPanTiltEnum)none.getRange().get(tag);
   }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

   public Type getType() { return TYPE;  }
   /**
    * Registers the type with the framework; the frozen range is built from the static value fields
    * above.
    */
   public static final Type TYPE = Sys.loadType(BVideoPanTiltEnum.class);

}
