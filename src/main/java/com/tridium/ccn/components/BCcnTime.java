/*
 * Stores a time of day as separate hour, minute and second integers, each either in its normal
 * range or the UNSPECIFIED marker. The setters normalize out-of-range input by carrying whole
 * minutes into the hour, and whole seconds into the minute or, if the minute is unspecified, into
 * the hour. Hours wrap modulo 24. Because each carry reads the field one level up, the hour must
 * be set before the minute, and the minute before the second.
 */
package com.tridium.ccn.components;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BCcnTime
    extends BComponent
{
///////////////////////////////////////////////////////////////////////////
// TYPE
///////////////////////////////////////////////////////////////////////////

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCcnTime.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

///////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////

  public static final int MIN_HOUR = 0;
  public static final int MAX_HOUR = 23;
  public static final int MIN_MINUTE = 0;
  public static final int MAX_MINUTE = 59;
  public static final int MIN_SECOND = 0;
  public static final int MAX_SECOND = 59;
  public static final int MIN_HUNDREDTH = 0;
  public static final int MAX_HUNDREDTH = 99;

  /**
   * Marker value 255, which every setter stores unchanged and which the carry logic treats as a
   * missing higher field.
   */
  public static final int UNSPECIFIED = 0xFF;

///////////////////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////////////////

  protected int hour;
  protected int minute;
  protected int second;

///////////////////////////////////////////////////////////////////////////
// Construction
///////////////////////////////////////////////////////////////////////////

  public BCcnTime(int hour, int minute, int sec)
  {
    // Order matters here: a minute or second overflow is added to the field that is already set,
    // so setting the hour afterwards would overwrite the carry.
    setHour( hour );
    setMinute( minute );
    setSecond( sec );
  }

  public int getHour()
  {
    return hour;
  }

  public void setHour(int h)
  {
    if( h == UNSPECIFIED )
    {
      this.hour = h;
      return;
    }
    int days = 0;
    // Wraps by whole days, so 25 becomes 1 and -1 becomes 23. The UNSPECIFIED check runs first so
    // that 255 is not wrapped.
    if( h < 0 )
    {
      while( h < 0 )
      {
        days--;
        h += 24;
      }
    }
    else if( h > 23 )
    {
      while( h > 23 )
      {
        days++;
        h -= 24;
      }
    }
    this.hour = h;
  }

  public int getMinute()
  {
    return minute;
  }

  public void setMinute(int min)
  {

    if( min == UNSPECIFIED )
    {
      this.minute = min;
      return;
    }

    if( min < 0 )
    {
      if( hour != UNSPECIFIED )
      {
        // Rounds toward negative infinity. For -61, -61/60 is -1 and the remainder is nonzero, so
        // the hour drops by 2 and the loop below leaves 59.
        int extraHours = min / 60;
        if( (min % 60) != 0 )
          extraHours--;
        setHour( hour + extraHours );
      }
      while( min < 0 )
        min += 60;
    }
    else if( min > 59 )
    {
      // For example, 135 adds 2 to the hour and keeps 15 minutes.
      if( hour != UNSPECIFIED )
        setHour( hour + min / 60 );
      min %= 60;
    }
    this.minute = min;
  }

  public int getMinuteOfDay()
  {
    // For 13:05 this gives 13*60+5 = 785; seconds are not counted.
    return hour * 60 + minute;
  }

  public int getSecond() { return second; }

  public void setSecond(int sec)
  {
    if( sec == UNSPECIFIED )
    {
      this.second = sec;
      return;
    }

    if( sec < 0 )
    {
      if( minute != UNSPECIFIED )
      {
        int extraMinutes = sec / 60;
        if( (sec % 60) != 0 )
          extraMinutes--;
        setMinute( minute + extraMinutes );
      }
      else if( hour != UNSPECIFIED )
      {
        // With no minute to borrow from, whole hours are taken: -3600 lowers the hour by 1 and
        // leaves 0 seconds.
        int extraHours = sec / 3600;
        if( (sec % 3600) != 0 )
          extraHours--;
        setHour( hour + extraHours );

      }
      while( sec < 0 )
        sec += 60;
    }
    // The negative branch always ends with sec in 0..59, so only positive overflow gets here. For
    // example, 7300 with an unspecified minute adds 2 hours and keeps 40 seconds.
    if( sec > 59 )
    {
      if( minute != UNSPECIFIED )
        setMinute( minute + sec / 60 );
      else if( hour != UNSPECIFIED )
        setHour( hour + sec / 3600 );
      sec %= 60;
    }
    this.second = sec;
  }
}
