package javax.baja.history.ext;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BActivePeriod defines a schedule for controlling when a period
 * of time is in the active or inactive state.
 *
 */
public abstract class BActivePeriod 
  extends BStruct  
{

  /**
   * Subclasses that define their own TYPE are expected to override this.
   */
  @Override
  public Type getType() { return TYPE; }

  /**
   * Should return true if this period is always active,
   * perhaps the schedule is for Monday-Sunday 12am to 12am.
   * This condition may be used to optimize out certain
   * scheduling checks.
   */
  public abstract boolean isAlwaysActive();
  
  /**
   * Should return true if this period is never active,
   * perhaps the schedule is for during no days/times.
   * This condition may be used to optimize out certain
   * scheduling checks.
   */
  public abstract boolean isNeverActive();

  /**
   * Is the specified period active at the specified timestamp?
   */
  public abstract boolean isActive(BAbsTime startTime);
  
  /**
   * Return the start time for the currently active period
   * specified by timestamp, or the next active period that
   * is currently in effect.  A null return value indicates no
   * active period is currently in effect.
   */
  public abstract BAbsTime getActiveStart(BAbsTime timestamp);
  
  /**
   * Return the end time for the currently active period specified by
   * timestamp, or the next active period that is currently in effect.
   * A null return value indicates no active period is in effect.
   */
  public abstract BAbsTime getActiveEnd(BAbsTime timestamp);

  /**
   * Return the start time for the next active period starting at
   * the specified timestamp.  A null return value indicates no
   * start time can be calculated.
   */
  public abstract BAbsTime getNextActive(BAbsTime timestamp);
  
  /**
   * Return the end time for the next inactive period starting at
   * the specified timestamp.  This end time may be the current 
   * time, or in the future.  A null return value indicates no 
   * active period is currently in effect and no end time can be
   * calculated.
   */
  public abstract BAbsTime getNextInactive(BAbsTime timestamp);

////////////////////////////////////////////////////////////////
// TYPE
////////////////////////////////////////////////////////////////
  
  /** Type for BActivePeriod */
  public static final Type TYPE = Sys.loadType(BActivePeriod.class);
}
