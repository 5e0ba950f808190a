package javax.baja.schedule;

import java.util.ArrayList;
import java.util.List;

import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.BWeekday;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * BWeeklySchedule is a control schedule with a day schedule for each
 * weekday: its output is the value of the time range of the day that holds
 * the time, else the default output.
 * <p>
 * Subclasses declare defaultOutput, facets, out, in, nextTime and nextValue.
 */
public abstract class BWeeklySchedule
  extends BControlSchedule
{

////////////////////////////////////////////////////////////////
// Properties: one day schedule a weekday
////////////////////////////////////////////////////////////////

  public static final Property sunday = newProperty(0, new BDaySchedule(), null);
  public static final Property monday = newProperty(0, new BDaySchedule(), null);
  public static final Property tuesday = newProperty(0, new BDaySchedule(), null);
  public static final Property wednesday = newProperty(0, new BDaySchedule(), null);
  public static final Property thursday = newProperty(0, new BDaySchedule(), null);
  public static final Property friday = newProperty(0, new BDaySchedule(), null);
  public static final Property saturday = newProperty(0, new BDaySchedule(), null);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWeeklySchedule.class);

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /** The day schedule of the given weekday. */
  public BDaySchedule getDay(BWeekday day)
  {
    return (BDaySchedule)get(day.getTag());
  }

  /** The facets of the output values. */
  public BFacets getFacets()
  {
    BValue f = get("facets");
    return f instanceof BFacets ? (BFacets)f : BFacets.NULL;
  }

////////////////////////////////////////////////////////////////
// Schedule
////////////////////////////////////////////////////////////////

  @Override
  public BAbstractSchedule getOutputSource(BAbsTime at)
  {
    BAbstractSchedule src = getDay(at.getWeekday()).getEffective(at);
    return src == null ? this : src;
  }

  @Override
  public BStatusValue getOutput(BAbsTime at)
  {
    BAbstractSchedule src = getOutputSource(at);
    if (src instanceof BTimeSchedule) return ((BTimeSchedule)src).getEffectiveValue();
    return (BStatusValue)get("defaultOutput");
  }

  @Override
  public String getSummary(BAbstractSchedule source)
  {
    if (source == null || source == this) return lex.getText("summary.defaultOutput", "Default Output");
    BAbstractSchedule day = source;
    if (source.getParent() instanceof BDaySchedule) day = (BDaySchedule)source.getParent();
    String name = day.getName();
    return (day == source || name == null) ? source.toString(null) : name + " " + source.toString(null);
  }

  @Override
  public boolean isEffective(BAbsTime at)
  {
    return getAlwaysEffective() || getOutputSource(at) != this;
  }

  /**
   * The first time after the given time at which the output source
   * changes (a time range starts or ends), or null when none does within
   * a week.
   */
  @Override
  public BAbsTime nextEvent(BAbsTime after)
  {
    if (getAlwaysEffective()) return null;
    BAbstractSchedule cur = getOutputSource(after);
    List<BAbsTime> candidates = new ArrayList<>();
    BAbsTime day = BTimeSchedule.midnight(after);
    for (int i = 0; i <= 7; i++)
    {
      BAbsTime next = day.nextDay();
      for (BTimeSchedule ts : getDay(day.getWeekday()).getTimeSchedules())
      {
        candidates.add(BTimeSchedule.at(day, BTimeSchedule.millis(ts.getStart())));
        BAbsTime end = ts.nextEvent(BTimeSchedule.at(day, BTimeSchedule.millis(ts.getStart())));
        if (end != null) candidates.add(end);
      }
      candidates.add(next);
      day = next;
    }
    candidates.sort((a, b) -> Long.compare(a.getMillis(), b.getMillis()));
    for (BAbsTime c : candidates)
      if (c.isAfter(after) && getOutputSource(c) != cur) return c;
    return null;
  }

  private static final Lexicon lex = Lexicon.make("schedule");
}
