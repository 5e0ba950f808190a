package javax.baja.schedule;

import java.util.Calendar;
import java.util.Locale;

import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.BWeekday;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAbstractSchedule is the base of every schedule: it tells whether it is
 * effective at a time and when its effective state next changes.
 */
public abstract class BAbstractSchedule
  extends BComponent
{

////////////////////////////////////////////////////////////////
// Property "alwaysEffective"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code alwaysEffective} property.
   * When true the schedule is effective at any time.
   */
  public static final Property alwaysEffective = newProperty(0, false, null);

  /** Get the {@code alwaysEffective} property. */
  public boolean getAlwaysEffective() { return getBoolean(alwaysEffective); }

  /** Set the {@code alwaysEffective} property. */
  public void setAlwaysEffective(boolean v) { setBoolean(alwaysEffective, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractSchedule.class);

////////////////////////////////////////////////////////////////
// Schedule
////////////////////////////////////////////////////////////////

  /**
   * Is the schedule effective at the given time?
   */
  public abstract boolean isEffective(BAbsTime at);

  /**
   * The first time after the given time at which the schedule's state
   * changes, or null when it never changes again.
   */
  public abstract BAbsTime nextEvent(BAbsTime after);

  /**
   * The output at the given time: a plain schedule has none (null);
   * control schedules give theirs.
   */
  public BStatusValue getOutput(BAbsTime at)
  {
    return null;
  }

  /**
   * The schedule that gives the output at the given time: a plain
   * schedule gives its own; control schedules name the effective part.
   */
  public BAbstractSchedule getOutputSource(BAbsTime at)
  {
    return this;
  }

  /**
   * True when the schedule is effective at any time.
   */
  public boolean isAlwaysEffective()
  {
    return getAlwaysEffective();
  }

  /**
   * True when the schedule is effective at no time.
   */
  public boolean isNeverEffective()
  {
    return false;
  }

  /**
   * The first event from start (inclusive or not) that comes before end,
   * or null when there is none in that range.
   */
  public BAbsTime next(boolean inclusive, BAbsTime start, BAbsTime end)
  {
    BAbsTime from = inclusive ? BAbsTime.make(start.getMillis() - 1, start.getTimeZone()) : start;
    BAbsTime t = nextEvent(from);
    if (t == null || !t.isBefore(end)) return null;
    return t;
  }

  /**
   * The outermost schedule this schedule is part of (itself when its
   * parent is no schedule).
   */
  public BAbstractSchedule getRootSchedule()
  {
    BAbstractSchedule sched = this;
    while (sched.getParent() instanceof BAbstractSchedule)
      sched = (BAbstractSchedule)sched.getParent();
    return sched;
  }

  /**
   * The day a week starts on for the given locale; without one, for the
   * default locale.
   */
  public BWeekday getFirstDayOfWeek(Locale locale, Context cx)
  {
    Calendar cal = Calendar.getInstance(locale == null ? Locale.getDefault() : locale);
    return BWeekday.make(cal.getFirstDayOfWeek() - 1);
  }

////////////////////////////////////////////////////////////////
// Changes
////////////////////////////////////////////////////////////////

  @Override
  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if (isRunning()) scheduleChanged(p);
  }

  @Override
  public void added(Property p, Context cx)
  {
    super.added(p, cx);
    if (isRunning()) scheduleChanged(p);
  }

  @Override
  public void removed(Property p, BValue old, Context cx)
  {
    super.removed(p, old, cx);
    if (isRunning()) scheduleChanged(p);
  }

  /**
   * Called when a slot of this schedule changed; passes the change up to
   * the schedule that holds this one.
   */
  protected void scheduleChanged(Property p)
  {
    BComplex parent = getParent();
    if (parent instanceof BAbstractSchedule)
      ((BAbstractSchedule)parent).scheduleChanged(getPropertyInParent());
  }
}
