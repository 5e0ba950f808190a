package javax.baja.schedule;

import java.util.Arrays;
import java.util.Comparator;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.CannotValidateException;

/**
 * BDayScheduleValidator, held as a property of a schedule, refuses a
 * schedule in which a day holds a time range that is empty (finish at or
 * before start, a finish of 00:00 being the end of the day) or that
 * overlaps another time range of the same day.
 */
public class BDayScheduleValidator
  extends BComponent
  implements BIScheduleValidator
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDayScheduleValidator.class);

////////////////////////////////////////////////////////////////
// BIValidator
////////////////////////////////////////////////////////////////

  @Override
  public void validate(BObject value, Context cx)
    throws CannotValidateException
  {
    if (value instanceof BComplex) check((BComplex)value);
  }

  private static void check(BComplex c)
  {
    if (c instanceof BDaySchedule) checkDay((BDaySchedule)c);
    for (BComplex kid : c.getChildren(BComplex.class)) check(kid);
  }

  private static void checkDay(BDaySchedule day)
  {
    BTimeSchedule[] ranges = day.getTimeSchedules();
    Arrays.sort(ranges, Comparator.comparingLong(r -> BTimeSchedule.millis(r.getStart())));
    long lastEnd = -1;
    BTimeSchedule last = null;
    for (BTimeSchedule r : ranges)
    {
      long s = BTimeSchedule.millis(r.getStart());
      long f = BTimeSchedule.millis(r.getFinish());
      if (f == 0) f = BTimeSchedule.DAY;
      if (f <= s)
        throw new CannotValidateException(day.getName() + ": empty time range " + r.toString(null));
      if (s < lastEnd)
        throw new CannotValidateException(day.getName() + ": " + r.toString(null) + " overlaps " + last.toString(null));
      lastEnd = f;
      last = r;
    }
  }
}
