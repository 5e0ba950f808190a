/*
 * Defines a fixed three-value Niagara frozen enum with the choices yes, no and inherit. The int
 * constants are the ordinals, and the matching static instances are the only objects of the type,
 * so values can be compared by identity.
 */
package com.tridium.videoDriver.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The Class BFoxVideoStreamEnum decides whether a stream is used
 * in the Fox interface.
 */
public final class BFoxVideoStreamEnum extends BFrozenEnum
{     
   /** BFoxVideoStreamEnum.YES */
   public static final int YES = 0;

   /** BFoxVideoStreamEnum.NO */
   public static final int NO = 1;

   /** BFoxVideoStreamEnum.INHERIT */
   public static final int INHERIT = 2;

   public static final BFoxVideoStreamEnum yes = new BFoxVideoStreamEnum(YES);
   public static final BFoxVideoStreamEnum no = new BFoxVideoStreamEnum(NO);
   public static final BFoxVideoStreamEnum inherit = new BFoxVideoStreamEnum(INHERIT);

   /**
    * Looks up the instance with the given ordinal through the range reached via yes; for example,
    * make(2) returns inherit.
    */
   public static BFoxVideoStreamEnum make(int ordinal)
   {
      return (BFoxVideoStreamEnum) yes.getRange().get(ordinal, false);
   }

   public static BFoxVideoStreamEnum make(String tag)
   {
      return (BFoxVideoStreamEnum) yes.getRange().get(tag);
   }
   
   private BFoxVideoStreamEnum(int ordinal) { super(ordinal); }

   public Type getType() {  return TYPE; }
   public static final Type TYPE = Sys.loadType(BFoxVideoStreamEnum.class);   
}
