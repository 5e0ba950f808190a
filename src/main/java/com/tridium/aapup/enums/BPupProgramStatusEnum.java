/*
 * Models program statuses as eleven frozen constants with contiguous ordinals 0 to 10. They cover
 * settled states such as stopped, running and aborted, and request states such as unload, abort
 * and reload. Instances are shared singletons made from an ordinal or a tag, with stopped as the
 * default.
 */
package com.tridium.aapup.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BPupProgramStatusEnum extends BFrozenEnum {
   /**
    * Each code must stay paired with its constant below; the values run without gaps from 0 to 10.
    */
   public static final int STOPPED				= 0;
   public static final int RUNNING				= 1;
   public static final int UNLOADED				= 2;
   public static final int ABORTED				= 3;
   public static final int WAITING_FOR_TIMER	= 4;
   public static final int RESTART				= 5;
   public static final int LOAD					= 6;
   public static final int UNLOAD_REQUEST		= 7;
   public static final int ABORT_REQUEST		= 8;
   public static final int WAITING_FOR_FETCH	= 9;
   public static final int RELOAD_REQUEST		= 10;

   public static final BPupProgramStatusEnum stopped          = new BPupProgramStatusEnum(STOPPED);
   public static final BPupProgramStatusEnum running          = new BPupProgramStatusEnum(RUNNING);
   public static final BPupProgramStatusEnum unloaded         = new BPupProgramStatusEnum(UNLOADED);
   public static final BPupProgramStatusEnum aborted          = new BPupProgramStatusEnum(ABORTED);
   public static final BPupProgramStatusEnum waitingForTimer  = new BPupProgramStatusEnum(WAITING_FOR_TIMER);
   public static final BPupProgramStatusEnum restart          = new BPupProgramStatusEnum(RESTART);
   public static final BPupProgramStatusEnum load             = new BPupProgramStatusEnum(LOAD);
   public static final BPupProgramStatusEnum unloadRequest    = new BPupProgramStatusEnum(UNLOAD_REQUEST);
   public static final BPupProgramStatusEnum abortRequest     = new BPupProgramStatusEnum(ABORT_REQUEST);
   public static final BPupProgramStatusEnum waitingForFetch  = new BPupProgramStatusEnum(WAITING_FOR_FETCH);
   public static final BPupProgramStatusEnum reloadRequest    = new BPupProgramStatusEnum(RELOAD_REQUEST);

   public Type getType() {
      return TYPE;
   }

   public static final Type TYPE = Sys.loadType(BPupProgramStatusEnum.class);

   public static BPupProgramStatusEnum make(final int ordinal) {
      // stopped supplies the range that all eleven constants share; for example, make(6) resolves
      // to load and make(10) to reloadRequest.
      return (BPupProgramStatusEnum)stopped.getRange().get(ordinal, false);
   }

   public static BPupProgramStatusEnum make(final String tag) {
      return (BPupProgramStatusEnum)stopped.getRange().get(tag);
   }

   /**
    * The private constructor keeps the set closed, so only the constants declared here exist.
    */
   private BPupProgramStatusEnum(final int ordinal) {
      super(ordinal);
   }

   public static final BPupProgramStatusEnum DEFAULT = BPupProgramStatusEnum.stopped;
}
