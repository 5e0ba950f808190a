package com.tridium.provisioningNiagara.time;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTimeStepEnum is a small frozen enum to decide which means of setting time
 * should be used on the target
 */
@NiagaraType
@NiagaraEnum(
    range = {
        @Range(value = "supervisor", ordinal = 0),
        @Range(value = "selected", ordinal = 1),
        @Range(value = "ntp", ordinal = 2),
    }
)
public final class BTimeStepEnum
    extends BFrozenEnum
{

  //region Enum Range

  public static final int SUPERVISOR = 0;
  // The ordinal constants must match the @Range ordinals, because doRun switches on getOrdinal().
  public static final int SELECTED = 1;
  public static final int NTP = 2;

  public static final BTimeStepEnum supervisor = new BTimeStepEnum(SUPERVISOR);
  public static final BTimeStepEnum selected = new BTimeStepEnum(SELECTED);
  public static final BTimeStepEnum ntp = new BTimeStepEnum(NTP);

  public static BTimeStepEnum make(int ordinal)
  {
    // The false argument means an unknown ordinal does not fall back to a default entry.
    return (BTimeStepEnum)supervisor.getRange().get(ordinal, false);
  }

  public static BTimeStepEnum make(String tag)
  {
    return (BTimeStepEnum)supervisor.getRange().get(tag);
  }

  private BTimeStepEnum(int ordinal)
  {
    super(ordinal);
  }

  // Supervisor is the property default, so a step with no method set sends the local current time.
  public static final BTimeStepEnum DEFAULT = supervisor;

  //endregion Enum Range

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTimeStepEnum.class);

  //endregion Type

}
