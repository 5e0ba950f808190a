package com.tridium.videoDriver.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Each direction has three speeds in a fixed order, fast, medium, slow, so ordinals 2 to 4 are IN
 * and 5 to 7 are OUT.
 */
public final class BVideoFocusEnum extends BFrozenEnum
{
   // IN means focus on something closer
   // OUT means focus on something farther away
   // FAST is a faster change of focus, SLOW is a gradual change in focus,
   // MEDIUM is just slightly faster than SLOW

   /** BVideoFocusEnum.NONE */
   public static final int NONE = 0;

   /** BVideoFocusEnum.RESET */
   public static final int RESET = 1;

   /** BVideoFocusEnum.FOCUS_IN_FAST */
   public static final int FOCUS_IN_FAST = 2;

   /** BVideoFocusEnum.FOCUS_IN_MEDIUM */
   public static final int FOCUS_IN_MEDIUM = 3;

   /** BVideoFocusEnum.FOCUS_IN_SLOW */
   public static final int FOCUS_IN_SLOW = 4;

   /** BVideoFocusEnum.FOCUS_OUT_FAST */
   public static final int FOCUS_OUT_FAST = 5;

   /** BVideoFocusEnum.FOCUS_OUT_MEDIUM */
   public static final int FOCUS_OUT_MEDIUM = 6;

   /** BVideoFocusEnum.FOCUS_OUT_SLOW */
   public static final int FOCUS_OUT_SLOW = 7;

   public static final BVideoFocusEnum none = new BVideoFocusEnum(NONE);
   public static final BVideoFocusEnum reset = new BVideoFocusEnum(RESET);
   public static final BVideoFocusEnum focusInFast = new BVideoFocusEnum(
      FOCUS_IN_FAST);
   public static final BVideoFocusEnum focusInMedium = new BVideoFocusEnum(
      FOCUS_IN_MEDIUM);
   public static final BVideoFocusEnum focusInSlow = new BVideoFocusEnum(
      FOCUS_IN_SLOW);
   public static final BVideoFocusEnum focusOutFast = new BVideoFocusEnum(
      FOCUS_OUT_FAST);
   public static final BVideoFocusEnum focusOutMedium = new BVideoFocusEnum(
      FOCUS_OUT_MEDIUM);
   public static final BVideoFocusEnum focusOutSlow = new BVideoFocusEnum(
      FOCUS_OUT_SLOW);

   /**
    * Resolves through the range shared by all focus constants; false means an unknown ordinal is
    * not quietly accepted.
    */
   public static BVideoFocusEnum make(int ordinal)
   {
      return (BVideoFocusEnum) none.getRange().get(ordinal, false);
   }

   /**
    * Tag lookup uses the same shared range as the ordinal form.
    */
   public static BVideoFocusEnum make(String tag)
   {
      return (BVideoFocusEnum) none.getRange().get(tag);
   }

   private BVideoFocusEnum(int ordinal)
   {
      super(ordinal);
   }

   public Type getType()
   {
      return TYPE;
   }

   public static final Type TYPE = Sys.loadType(BVideoFocusEnum.class);

}
