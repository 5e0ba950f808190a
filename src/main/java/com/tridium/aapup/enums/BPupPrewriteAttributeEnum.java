/*
 * Picks the attribute used in a prewrite step, none, OI or AM, and gives the values that make a
 * target writable or unwritable and how to read an override from a flag; OI and AM mirror each
 * other.
 */
package com.tridium.aapup.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BPupPrewriteAttributeEnum
      extends BFrozenEnum {

   public static final int NONE                = 0;
   public static final int OI = 1;
   public static final int AM  = 2;

   public static final BPupPrewriteAttributeEnum none                = new BPupPrewriteAttributeEnum(NONE);
   public static final BPupPrewriteAttributeEnum oi = new BPupPrewriteAttributeEnum(OI);
   public static final BPupPrewriteAttributeEnum am  = new BPupPrewriteAttributeEnum(AM);

   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BPupPrewriteAttributeEnum.class);

   public static BPupPrewriteAttributeEnum make(int ordinal) {
      return (BPupPrewriteAttributeEnum) BPupPrewriteAttributeEnum.none.getRange().get(ordinal, false);
   }

   public static BPupPrewriteAttributeEnum make(String tag) {
      return (BPupPrewriteAttributeEnum) none.getRange().get(tag);
   }

   private BPupPrewriteAttributeEnum(int ordinal) {
      super(ordinal);
   }

   public static final BPupPrewriteAttributeEnum DEFAULT = BPupPrewriteAttributeEnum.none;

   /**
    * Every ordinal other than 0 needs a prewrite, so both OI and AM return true.
    */
   public boolean prewriteRequired() { return (getOrdinal() != 0); }
   public String getAttribute() {
      if (getOrdinal() == OI) return "OI";
      if (getOrdinal() == AM) return "AM";
      return "";
   }
   /**
    * OI writes 1.0 to make a target writable and AM writes 0.0; NONE returns 0.0, but
    * prewriteRequired is false for it.
    */
   public double getMakeWritableValue() {
      if (getOrdinal() == OI) return 1.0;
      if (getOrdinal() == AM) return 0.0;
      return 0.0;
   }
   public double getMakeUnwritableValue() {
      if (getOrdinal() == OI) return 0.0;
      if (getOrdinal() == AM) return 1.0;
      return 0.0;
   }

   /**
    * OI treats true as overridden and AM inverts the flag, so AM with val false gives true; NONE
    * always reports false.
    */
   public boolean isOverridden(boolean val) {
      if (getOrdinal() == OI) return val;
      if (getOrdinal() == AM) return !val;
      return false;
   }
}
