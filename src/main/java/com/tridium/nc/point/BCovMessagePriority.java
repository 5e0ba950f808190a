package com.tridium.nc.point;

import com.tridium.cloud.client.NiagaraMessageType;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The priority of the messages that carry a point's changes of value (COV) to the cloud: high
 * sends them as point values, normal as history.
 */
@NiagaraType
@NiagaraEnum(
  range = { @Range("high"), @Range("normal") },
  defaultValue = "high"
)
public final class BCovMessagePriority
  extends BFrozenEnum
{
  public static final BCovMessagePriority high = new BCovMessagePriority(0);
  public static final BCovMessagePriority normal = new BCovMessagePriority(1);

  public static BCovMessagePriority make(int ordinal) { return (BCovMessagePriority) high.getRange().get(ordinal, false); }

  public static BCovMessagePriority make(String tag) { return (BCovMessagePriority) high.getRange().get(tag); }

  private BCovMessagePriority(int ordinal) { super(ordinal); }

  /**
   * The kind of cloud message a change of value is sent as.
   */
  public NiagaraMessageType toMessageType()
  {
    return getOrdinal() == 0 ? NiagaraMessageType.point : NiagaraMessageType.history;
  }

  public static final BCovMessagePriority DEFAULT = high;

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCovMessagePriority.class);
}
