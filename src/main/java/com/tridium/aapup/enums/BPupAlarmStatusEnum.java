/*
 * Lists alarm states as a frozen enum whose ordinals are fixed codes: 0 to 3, 5, 6, 8 and 10 to
 * 12, leaving 4, 7 and 9 with no constant. Instances are shared singletons made from an ordinal or
 * a tag, with normal as the default.
 */
package com.tridium.aapup.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BPupAlarmStatusEnum
      extends BFrozenEnum {

   /**
    * The codes are not contiguous, so code must not assume that the next number names a valid
    * state; for example 4 lies between changeofState (3) and lowLimitAlarm (5), but no constant
    * declares it.
    */
   public static final int NORMAL                = 0;
   public static final int CONTACT_TRANSITION_0TO_1 = 1;
   public static final int CONTACT_TRANSITION_1TO_0 = 2;
   public static final int CHANGEOF_STATE         = 3;
   public static final int LOW_LIMIT_ALARM = 5;
   public static final int HIGH_LIMIT_ALARM = 6;
   public static final int FIRE_ALARM             = 8;
   public static final int RUNTIME_ALARM          = 10;
   public static final int SUPERVISORY_ALARM      = 11;
   public static final int FREEZE_CONDITION       = 12;

   public static final BPupAlarmStatusEnum normal                = new BPupAlarmStatusEnum(NORMAL);
   public static final BPupAlarmStatusEnum contactTransition0To1 = new BPupAlarmStatusEnum(CONTACT_TRANSITION_0TO_1);
   public static final BPupAlarmStatusEnum contactTransition1To0 = new BPupAlarmStatusEnum(CONTACT_TRANSITION_1TO_0);
   public static final BPupAlarmStatusEnum changeofState         = new BPupAlarmStatusEnum(CHANGEOF_STATE);
   public static final BPupAlarmStatusEnum lowLimitAlarm = new BPupAlarmStatusEnum(LOW_LIMIT_ALARM);
   public static final BPupAlarmStatusEnum highLimitAlarm = new BPupAlarmStatusEnum(HIGH_LIMIT_ALARM);
   public static final BPupAlarmStatusEnum fireAlarm             = new BPupAlarmStatusEnum(FIRE_ALARM);
   public static final BPupAlarmStatusEnum runtimeAlarm          = new BPupAlarmStatusEnum(RUNTIME_ALARM);
   public static final BPupAlarmStatusEnum supervisoryAlarm      = new BPupAlarmStatusEnum(SUPERVISORY_ALARM);
   public static final BPupAlarmStatusEnum freezeCondition       = new BPupAlarmStatusEnum(FREEZE_CONDITION);

   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BPupAlarmStatusEnum.class);

   public static BPupAlarmStatusEnum make(int ordinal) {
      // Looks up through the range of normal, which all ten constants share; a number in a gap,
      // such as 7, matches none of the constants declared here.
      return (BPupAlarmStatusEnum) BPupAlarmStatusEnum.normal.getRange().get(ordinal, false);
   }

   public static BPupAlarmStatusEnum make(String tag) {
      return (BPupAlarmStatusEnum) normal.getRange().get(tag);
   }

   private BPupAlarmStatusEnum(int ordinal) {
      super(ordinal);
   }

   public static final BPupAlarmStatusEnum DEFAULT = BPupAlarmStatusEnum.normal;

}
