package javax.baja.alarm;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAckState tells whether an alarm record is acknowledged, unacknowledged, or has an
 * acknowledgement sent to its source that the source has not yet confirmed.
 */
public final class BAckState
  extends BFrozenEnum
{
  public static final int ACKED = 0;
  public static final int UNACKED = 1;
  public static final int ACK_PENDING = 2;

  public static final BAckState acked = new BAckState(ACKED);
  public static final BAckState unacked = new BAckState(UNACKED);
  public static final BAckState ackPending = new BAckState(ACK_PENDING);

  public static final BAckState DEFAULT = unacked;

  private BAckState(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAckState.class);
}
