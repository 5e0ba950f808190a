/*
 * Names four occupancy modes, from 0 unoccupied to 3 night setback, as a frozen enum with
 * contiguous ordinals; shared instances are made from an ordinal or a tag, and unoccupied is the
 * default.
 */
package com.tridium.aapup.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BPupOccupancyEnum
      extends BFrozenEnum {

   public static final int UNOCCUPIED = 0;
   public static final int WARM_UP = 1;
   public static final int OCCUPIED = 2;
   public static final int NIGHT_SETBACK = 3;

   public static final BPupOccupancyEnum unoccupied = new BPupOccupancyEnum(UNOCCUPIED);
   public static final BPupOccupancyEnum warmUp = new BPupOccupancyEnum(WARM_UP);
   public static final BPupOccupancyEnum occupied = new BPupOccupancyEnum(OCCUPIED);
   public static final BPupOccupancyEnum nightSetback = new BPupOccupancyEnum(NIGHT_SETBACK);

   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BPupOccupancyEnum.class);

   public static BPupOccupancyEnum make(int ordinal) {
      // Resolves through the range of unoccupied, which all four constants share; each ordinal
      // from 0 to 3 maps to exactly one constant.
      return (BPupOccupancyEnum) BPupOccupancyEnum.unoccupied.getRange().get(ordinal, false);
   }

   public static BPupOccupancyEnum make(String tag) {
      return (BPupOccupancyEnum) unoccupied.getRange().get(tag);
   }

   private BPupOccupancyEnum(int ordinal) {
      super(ordinal);
   }

   public static final BPupOccupancyEnum DEFAULT = BPupOccupancyEnum.unoccupied;

}
