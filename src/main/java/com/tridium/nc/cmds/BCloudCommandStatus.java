/*
 * Frozen enumeration of a queued command's lifecycle: Enqueued on arrival, Executing once handed
 * to the command executor, and Done after it finishes, times out or fails. Both make methods look
 * values up in the range shared by all three constants.
 */
package com.tridium.nc.cmds;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCloudCommandStatus enumeration
 */
@NiagaraType
@NiagaraEnum(
  range = {
          @Range(ordinal = 1, value = "Enqueued"),
          @Range(ordinal = 2, value = "Executing"),
          @Range(ordinal = 3, value = "Done")
  },
  defaultValue = "Enqueued"
)
public final class BCloudCommandStatus
  extends BFrozenEnum
{
   // Ordinals 1 to 3 match the @Range entries, and no value has ordinal 0.
   public static final int ENQUEUED = 1;
   public static final int EXECUTING = 2;
   public static final int DONE = 3;

   public static final BCloudCommandStatus Enqueued = new BCloudCommandStatus(ENQUEUED);
   public static final BCloudCommandStatus Executing = new BCloudCommandStatus(EXECUTING);
   public static final BCloudCommandStatus Done = new BCloudCommandStatus(DONE);

   public static BCloudCommandStatus make(int ordinal)
   {
      return (BCloudCommandStatus) Enqueued.getRange().get(ordinal, false);
   }

   public static BCloudCommandStatus make(String tag) { return (BCloudCommandStatus)Enqueued.getRange().get(tag); }

   private BCloudCommandStatus(int ordinal)
   {
      super(ordinal);
   }

   // The default matches the annotation's default, Enqueued, the only status getNextToExecute
   // selects.
   public static final BCloudCommandStatus DEFAULT = Enqueued;

   @Override
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BCloudCommandStatus.class);
}
