package com.tridium.videoDriver.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * 
 * Enum for Video device zoom values.
 */
public final class BVideoZoomEnum extends BFrozenEnum
{
   /**
    * Ordinals run 0 to 7 and are frozen, so a new zoom value must take the next free ordinal.
    */
   private BVideoZoomEnum(int ordinal) { super(ordinal); }
   
   
   /**
    * No zoom.
    */
   public static final int NONE = 0;
   
   /**
    * Reset the zoom level to show the whole view.
    */
   public static final int RESET = 1;

   /**
    * Zoom in, at fast speed.
    */
   public static final int ZOOM_IN_FAST = 2;

   /**
    * Zoom in, at medium speed.
    */
   public static final int ZOOM_IN_MEDIUM = 3;
   
   /**
    * Zoom in, at slow speed.
    */
   public static final int ZOOM_IN_SLOW = 4;

   /**
    * Zoom out, at fast speed.
    */
   public static final int ZOOM_OUT_FAST = 5;

   /**
    * Zoom out, at medium speed.
    */
   public static final int ZOOM_OUT_MEDIUM = 6;

   /**
    * Zoom out, at slow speed.
    */
   public static final int ZOOM_OUT_SLOW = 7;

   
   
   /**
    * No zoom.
    */
   public static final BVideoZoomEnum none = new BVideoZoomEnum(NONE);
   
   /**
    * Reset.
    */
   public static final BVideoZoomEnum reset = new BVideoZoomEnum(RESET);

   /**
    * Zoom in, at fast speed.
    */
   public static final BVideoZoomEnum zoomInFast = new BVideoZoomEnum(ZOOM_IN_FAST);

   /**
    * Zoom in, at medium speed.
    */
   public static final BVideoZoomEnum zoomInMedium = new BVideoZoomEnum(ZOOM_IN_MEDIUM);
   
   /**
    * Zoom in, at slow speed.
    */
   public static final BVideoZoomEnum zoomInSlow = new BVideoZoomEnum(ZOOM_IN_SLOW);

   /**
    * Zoom out, at fast speed.
    */
   public static final BVideoZoomEnum zoomOutFast = new BVideoZoomEnum(ZOOM_OUT_FAST);

   /**
    * Zoom out, at medium speed.
    */
   public static final BVideoZoomEnum zoomOutMedium = new BVideoZoomEnum(ZOOM_OUT_MEDIUM);

   /**
    * Zoom out, at slow speed.
    */
   public static final BVideoZoomEnum zoomOutSlow = new BVideoZoomEnum(ZOOM_OUT_SLOW);

   
   
   /**
    * Looks the ordinal up in the range shared by all values, using none to reach it; false asks
    * the lookup not to fall back to a dynamic value.
    */
   public static BVideoZoomEnum make(int ordinal)
   {
      return (BVideoZoomEnum)none.getRange().get(ordinal, false);
   }
   
   /**
    * Looks a value up by its tag, as in zoomInFast, in the same range.
    */
   public static BVideoZoomEnum make(String tag)
   {
      return (BVideoZoomEnum)none.getRange().get(tag);
   }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

   public Type getType() { return TYPE;  }
   /**
    * Registers the type with the framework; the frozen range comes from the static value fields
    * above.
    */
   public static final Type TYPE = Sys.loadType(BVideoZoomEnum.class);

}
