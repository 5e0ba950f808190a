/*
 * Enumerates eight selectable baud rates as a frozen enum whose ordinals are fixed codes, not
 * rates; instances are made from an ordinal or a tag, with 9600 baud as the default.
 */
package com.tridium.aapup.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BPupCommSpeedEnum
      extends BFrozenEnum {

   /**
    * Ordinal order does not follow speed: 4 and 5 are unused, 38400 is 6 while 19200 is 7, and
    * 115K is 8 while 57K is 9, so compare speeds by constant rather than by ordinal.
    */
   public static final int BAUD_9600  = 0;
   public static final int BAUD_4800  = 1;
   public static final int BAUD_2400  = 2;
   public static final int BAUD_1200  = 3;
   public static final int BAUD_38400  = 6;
   public static final int BAUD_19200 = 7;
   public static final int BAUD_115K = 8;
   public static final int BAUD_57K = 9;

   public static final BPupCommSpeedEnum baud9600  = new BPupCommSpeedEnum(BAUD_9600);
   public static final BPupCommSpeedEnum baud4800  = new BPupCommSpeedEnum(BAUD_4800);
   public static final BPupCommSpeedEnum baud2400  = new BPupCommSpeedEnum(BAUD_2400);
   public static final BPupCommSpeedEnum baud1200  = new BPupCommSpeedEnum(BAUD_1200);
   public static final BPupCommSpeedEnum baud38400  = new BPupCommSpeedEnum(BAUD_38400);
   public static final BPupCommSpeedEnum baud19200 = new BPupCommSpeedEnum(BAUD_19200);
   public static final BPupCommSpeedEnum baud115k = new BPupCommSpeedEnum(BAUD_115K);
   public static final BPupCommSpeedEnum baud57k = new BPupCommSpeedEnum(BAUD_57K);

   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BPupCommSpeedEnum.class);

   public static BPupCommSpeedEnum make(int ordinal) {
      // baud9600 supplies the range that all eight constants share.
      return (BPupCommSpeedEnum) baud9600.getRange().get(ordinal, false);
   }

   public static BPupCommSpeedEnum make(String tag) {
      return (BPupCommSpeedEnum) baud9600.getRange().get(tag);
   }

   private BPupCommSpeedEnum(int ordinal) {
      super(ordinal);
   }

   public static final BPupCommSpeedEnum DEFAULT = BPupCommSpeedEnum.baud9600;

}
