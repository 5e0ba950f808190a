package com.tridium.schedule;

import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BMonth;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BWeekday;

/**
 * Chronometer is a subclass of GregorianCalendar with helpers
 * for converting to and from BAbsTime and for stepping a
 * single day forward or backward.
 */
public class Chronometer
  extends GregorianCalendar
{

  public Chronometer()
  {
  }

  public Chronometer(long timeMillis)
  {
    setMillis(timeMillis);
  }

  public Chronometer(BAbsTime time)
  {
    setMillis(time.getMillis());
  }

  public Chronometer(int yr, int mon, int day, int hr, int min, int sec,
                     int millis)
  {
    super(yr, mon, day, hr, min, sec);
    // Only a positive value is set; zero or a negative value leaves the millisecond field as the
    // constructor left it.
    if (millis > 0) set(Calendar.MILLISECOND, millis);
  }

//////////////////////////////////////////////////////////////////////////
// Operations
//////////////////////////////////////////////////////////////////////////

  /**
   * Advance the calendar by adding one day.
   */
  public void addDate()
  {
    int day = this.internalGet(Calendar.DAY_OF_MONTH);
    // Uses the actual month length, so on Feb 28 in a leap year the day advances to 29, and it
    // wraps to 1 only after 29.
    if (day == getActualMaximum(Calendar.DAY_OF_MONTH))
      day = 1;
    else
      day++;
    // The month and year are changed by hand because setting the day alone would not carry over
    // into the next month.
    this.set(Calendar.DAY_OF_MONTH, day);
    // if the day wrapped, roll the month (and year) by hand
    if (day == 1)
    {
      int month = this.internalGet(Calendar.MONTH);
      if (month == Calendar.DECEMBER)
        month = Calendar.JANUARY;
      else
        month++;
      // The month is set before the year so the year increments only when December wraps to
      // January.
      this.set(Calendar.MONTH, month);
      // rolling into January means a new year
      if (month == Calendar.JANUARY)
        this.set(Calendar.YEAR, this.internalGet(Calendar.YEAR) + 1);
    }
  }

  /**
   * Compare the time of this Calendar to some other
   * GregorianCalendar.
   */
  public int compareTo(GregorianCalendar c)
  {
    // Throws ClassCastException if the argument is a plain GregorianCalendar and not a
    // Chronometer.
    return compareTo((Chronometer) c);
  }

  /**
   * Compare the time of this Calendar to some other Chronometer.
   */
  public int compareTo(Chronometer c)
  {
    return compareTo(c.getMillis());
  }

  /**
   * Compare the time of this Calendar to some other
   * time in absolute milliseconds.
   */
  public int compareTo(long timeMillis)
  {
    long me = this.getTimeInMillis();
    if (me > timeMillis) return 1;
    if (me < timeMillis) return -1;
    return 0;
  }

  /**
   * Get the absolute DateTime represented by this Calendar.
   */
  public BAbsTime getAbsTime()
  {
    return BAbsTime.make(getTimeInMillis());
  }

  /**
   * Get the absolute DateTime ticks represented by this Calendar.
   */
  public long getMillis()
  {
    return this.getTimeInMillis();
  }

  /**
   * Get the BMonth matching GregorianCalendar month.
   */
  public BMonth getMonth()
  {
    return BMonth.make(this.internalGet(Calendar.MONTH));
  }

  /**
   * Get the BWeekday matching GregorianCalendar day of week.
   */
  public BWeekday getWeekday()
  {
    // Calendar numbers weekdays from 1 for Sunday, so subtracting one gives a zero-based index,
    // with Sunday at 0.
    return BWeekday.make(this.internalGet(Calendar.DAY_OF_WEEK) - 1);
  }

  /**
   * Update calendar to specified milliseconds since the epoch.
   */
  public void setMillis(long time)
  {
    this.setTimeInMillis(time);
  }

  /**
   * Subtract a date from the current date in this Calendar.
   */
  public void subtractDate()
  {
    int day = this.internalGet(Calendar.DAY_OF_MONTH);
    if (day > 1)
    {
      day--;
      this.set(Calendar.DAY_OF_MONTH, day);
    }
    else
    {
      int month = this.internalGet(Calendar.MONTH);
      if (month == Calendar.JANUARY)
      {
        this.set(Calendar.MONTH, Calendar.DECEMBER);
        this.set(Calendar.YEAR, this.internalGet(Calendar.YEAR) - 1);
      }
      else
      {
        month--;
        this.set(Calendar.MONTH, month);
      }
      // The new month's length is read after the month and year are set, so stepping back from Mar
      // 1 lands on Feb 28 or 29 as the year requires.
      day = getActualMaximum(Calendar.DAY_OF_MONTH);
      this.set(Calendar.DAY_OF_MONTH, day);
    }
  }

//////////////////////////////////////////////////////////////////////////
// Constants
//////////////////////////////////////////////////////////////////////////

  public static final BRelTime _90_DAYS  = BRelTime.make(90L * 86400000L);
  /**
   * Fixed 24-hour days: 365 × 86,400,000 ms = 31,536,000,000 ms, with no allowance for DST or leap
   * days.
   */
  public static final BRelTime _365_DAYS = BRelTime.make(365L * 86400000L);
}
