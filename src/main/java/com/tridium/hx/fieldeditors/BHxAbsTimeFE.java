/*
 * Renders an absolute time as HTML form controls laid out by the TimeFormat pattern for the op,
 * emits JavaScript in update that reselects values and toggles read-only state, and rebuilds a
 * time from posted form values in save. write and update walk the same pattern and use the same
 * op-scoped names (year, month, day, hour, twelveHour, min, ampm, sec, millis). Those names are
 * the element ids the script looks up and the form keys save reads. Rendering shifts the value
 * into the optional TimeZone facet's zone. save also works in that zone's calendar but returns the
 * result in the value's own zone. Converter instances turn zero-based option indices into labels.
 */
package com.tridium.hx.fieldeditors;

import com.tridium.util.TimeFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BMonth;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.workbench.CannotSaveException;

/**
 * BHxAbsTimeFE is an HX field editor for BAbsTime.
 */
public class BHxAbsTimeFE
  extends BHxFieldEditor
{

////////////////////////////////////////////////////////////////
// Singleton
////////////////////////////////////////////////////////////////

  /**
   * Singleton instance.
   */
  public static final BHxAbsTimeFE INSTANCE = new BHxAbsTimeFE();

//////////////////////////////////////////////////////////////////////////
// Constructors
//////////////////////////////////////////////////////////////////////////

  /**
   * Protected constructor.
   */
  protected BHxAbsTimeFE() { super(); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  /**
   * Return the Type object associated with this instance.
   */
  public static final Type TYPE = Sys.loadType(BHxAbsTimeFE.class);

////////////////////////////////////////////////////////////////
// HxFieldEditor
////////////////////////////////////////////////////////////////

  public void write(HxOp op)
    throws Exception
  {
    // The pattern holds TimeFormat field codes mixed with literal characters, so one loop both
    // places controls and copies separators.
    BAbsTime abs = (BAbsTime)op.get();
    int[] pattern = TimeFormat.pattern(op);
    HtmlWriter out = op.getHtmlWriter();
    out.w("<span style='white-space:nowrap;'>");

    // The showMilliseconds facet is optional; when it is absent, milliseconds stay hidden.
    BBoolean b = (BBoolean)op.getFacet("showMilliseconds");
    boolean showMillis = b != null ? b.getBoolean() : false;

    // conditionally show absTime in specified time zone
    BTimeZone tz = (BTimeZone)op.getFacet("TimeZone");
    // Every later getYear, getHour and similar call reads this converted value, so each control
    // shows wall time in the facet's zone.
    if (tz != null) abs = BAbsTime.make(abs, tz);

    // pattern entries are TimeFormat field codes; anything else is a literal character
    for(int i=0; i<pattern.length; ++i)
    {
      switch (pattern[i])
      {
        case 1:
        case 2:
          BAbsTime.now();
          // Year is a free text input rather than a select, so rendering puts no range on it.
          writeYearField("year", abs.getYear(), op);
          break;

        case 3: case 4:
          // Month options carry ordinals 0..11, which save passes unchanged to Calendar.MONTH,
          // also zero-based; monthConverter labels them 01..12.
          writeField("month", abs.getMonth().getOrdinal(), 0, 11, monthConverter, op);
          break;

        case 5:
          // Uses the same field name as the numeric month, so save treats both forms alike; only
          // the labels differ.
          writeField("month", abs.getMonth().getOrdinal(), 0, 11, monthTagConverter, op);
          break;

        case 6: case 7:
          writeField("day", abs.getDay(), 1, 31, padConverter, op);
          break;

        case 8: case 9:
          // Maps 0..23 to 1..12, then to option 0..11: hour 0 gives 12 and option 11, hour 13
          // gives 1 and option 0, and hour 12 stays 12 and option 11.
          int h = abs.getHour();
          if (h > 12) h -= 12;
          if (h == 0) h = 12;
          writeField("twelveHour", h-1, 0, 11, hourConverter, op);
          break;

        case 10: case 11:
          writeField("hour", abs.getHour(), 0, 23, padConverter, op);
          break;

        case 12:
          writeField("min", abs.getMinute(), 0, 59, padConverter, op);
          break;

        case 13:
          // Hours 0..11 select option 0 (AM); hours 12..23 select option 1 (PM).
          writeField("ampm", abs.getHour() < 12 ? 0 : 1, 0, 1, ampmConverter, op);
          break;

        case 14:
          writeField("sec", abs.getSecond(), 0, 59, padConverter, op);
          if (showMillis)
          {
            // Zero-pads to three digits, so 7 becomes "007" and 45 becomes "045".
            String ms = "" + abs.getMillisecond();
            while (ms.length() < 3) ms = "0" + ms;
            out.w(".");
            // A readonly text input is still submitted with the form, unlike the disabled selects.
            out.w("<input ").attr("type", "text");
            if (!op.canWrite()) out.w(" readonly='readonly'");
            out.w(" ").attr("name", op.scope("millis"));
            out.w(" ").attr("size", "3");
            out.w(" ").attr("value", ms);
            out.w("/>");
          }
          break;

        case 15:
          String s = abs.getTimeZoneShortName(op);
          // A placeholder keeps the layout when no short zone name is available.
          if (s == null) s = "???";
          out.w(s);
          break;

        case 16: case 17:
          // Codes 16 and 17 produce no output.
          break;

        default:
          // Any other entry is written as a literal character, such as a separator between fields.
          out.w((char)pattern[i]);
      }
    }
    out.w("</span>");
  }

  public void update(HxOp op)
    throws Exception
  {
    BAbsTime abs = (BAbsTime)op.get();
    int[] pattern = TimeFormat.pattern(op);

    BBoolean b = (BBoolean)op.getFacet("showMilliseconds");
    boolean showMillis = b != null ? b.getBoolean() : false;

    // conditionally show absTime in specified time zone
    BTimeZone tz = (BTimeZone)op.getFacet("TimeZone");
    if (tz != null) abs = BAbsTime.make(abs, tz);

    // Mirrors the pattern walk in write, so a script fragment is emitted for each control that
    // write created, using the same scoped ids.
    for(int i=0; i<pattern.length; ++i)
    {
      switch (pattern[i])
      {
        case 1:
        case 2:
          BAbsTime now = BAbsTime.now();
          // Year is a text field, so in read-only mode the script sets its value directly instead
          // of selecting an option.
          updateField("year", abs.getYear(), 1969, now.getYear()+7, null, op);
          break;

        case 3: case 4:
          updateField("month", abs.getMonth().getOrdinal(), 0, 11, monthConverter, op);
          break;

        case 5:
          updateField("month", abs.getMonth().getOrdinal(), 0, 11, monthTagConverter, op);
          break;

        case 6: case 7:
          updateField("day", abs.getDay(), 1, 31, padConverter, op);
          break;

        case 8: case 9:
          int h = abs.getHour();
          if (h > 12) h -= 12;
          if (h == 0) h = 12;
          updateField("twelveHour", h-1, 0, 11, hourConverter, op);
          break;

        case 10: case 11:
          updateField("hour", abs.getHour(), 0, 23, padConverter, op);
          break;

        case 12:
          updateField("min", abs.getMinute(), 0, 59, padConverter, op);
          break;

        case 13:
          updateField("ampm", abs.getHour() < 12 ? 0 : 1, 0, 1, ampmConverter, op);
          break;

        case 14:
          updateField("sec", abs.getSecond(), 0, 59, padConverter, op);

          if (showMillis)
          {
            String ms = "" + abs.getMillisecond();
            while (ms.length() < 3) ms = "0" + ms;
          }
          break;

        case 15:
          String s = abs.getTimeZoneShortName(op);
          if (s == null) s = "???";
          break;

        case 16: case 17:
          break;

        default:
          break;
      }
    }
  }

  /**
   * Field values are applied to a calendar in the displayed zone (the TimeZone facet if given,
   * else the value's own zone), one form key at a time. The
   * order of the keys matters for the AM/PM handling.
   */
  public BObject save(HxOp op)
    throws Exception
  {
    BAbsTime abs = (BAbsTime)op.get();

    // The value's own zone is kept for the result, so editing in the facet zone never changes the
    // returned value's zone.
    BTimeZone timeZone = abs.getTimeZone();
    BTimeZone tz = (BTimeZone)op.getFacet("TimeZone");
    Date targetDate = new Date(abs.getMillis());
    // The calendar starts at the current instant, so any field missing from the form keeps its
    // existing value.
    Calendar c = new GregorianCalendar((TimeZone)(tz != null ? tz : timeZone).tzSupport());
    c.setTime(targetDate);

    boolean twelveHour = false;
    boolean addPM = false;
    boolean addAM = false;

    // A value of -1 means not posted; after the loop these become 0 rather than keeping the old
    // seconds or milliseconds.
    int targetSeconds = -1;
    int targetMilliseconds = -1;
    String keys[] = op.getFormKeys();

    // With no form keys, nothing was submitted and the current value is returned unchanged.
    if (keys.length == 0) return op.get();

    for (int i=0; i<keys.length; i++)
    {
      String f = keys[i];
      // Every key's value is parsed as an int; a non-numeric value throws NumberFormatException
      // and aborts the save.
      int value = Integer.parseInt(op.getFormValue(f));

      // The flag is set before the hour branch below runs for the same key, so the twelve-hour
      // adjustment applies at once.
      if (f.equals("twelveHour"))
        twelveHour = true;

      if (f.equals("year"))
      {
        
        // Only an upper bound is checked here; any smaller year goes straight into the calendar.
        if (value > 2100)
          throw new CannotSaveException("Invalid year: " + value + " > 2100");
        else
          c.set(Calendar.YEAR, value);
      }

      if (f.equals("month"))
        c.set(Calendar.MONTH, value);

      if (f.equals("day"))
        c.set(Calendar.DAY_OF_MONTH, value);

      if (f.equals("hour") || f.equals("twelveHour"))
      {
        // Twelve-hour option values are 0..11, so option 11 becomes hour 12.
        int calendarHourOfDay = value;

        if (twelveHour)
        {
            calendarHourOfDay++; // option values are 0 based, hours are 1..12
        }

        // If this happens after the AMPM field, fix up.
        if (twelveHour)
        {
          // This handles an ampm key seen before twelveHour: with PM, option 2 becomes hour 3 and
          // then 15; with AM, option 11 becomes 12 and then 0.
          if (addPM)
          {
            if (calendarHourOfDay < 12)
              calendarHourOfDay += 12;      // adjust for AMPM afterwards
          }
          else if (addAM)
          {
            if (calendarHourOfDay == 12)
              calendarHourOfDay = 0;        // adjust for AMPM afterwards
          }
        }

        c.set(Calendar.HOUR_OF_DAY, calendarHourOfDay);
      }

      if (f.equals("min"))
        c.set(Calendar.MINUTE, value);

      if (f.equals("sec"))
        targetSeconds = value;

      if (f.equals("millis"))
        targetMilliseconds = value;

      // This handles an ampm key seen after twelveHour, where the calendar already holds the hour:
      // PM turns 3 into 15, and AM turns 12 into 0.
      if (f.equals("ampm") && twelveHour)
      {
        int calendarHourOfDay = c.get(Calendar.HOUR_OF_DAY);

        // add 12 if needed; HOUR_OF_DAY is 0 based
        if (value == 1)     //PM?
          { if (calendarHourOfDay < 12) c.set(Calendar.HOUR_OF_DAY, calendarHourOfDay + 12); }   // adjust for AMPM
        else                //AM?
          { if (calendarHourOfDay == 12) c.set(Calendar.HOUR_OF_DAY, 0);           }   // adjust for AMPM
      }
      else if (f.equals("ampm") && !twelveHour)
      {
        // When twelveHour has not been seen yet, AM or PM is only recorded, for the hour branch to
        // apply later.
        if (value == 1)                // PM
          addPM=true;
        else                           // AM
          addAM=true;
      }

    }

    // Always clear seconds and milliseconds, unless they were specified.

    c.set(Calendar.SECOND, targetSeconds == -1 ? 0 : targetSeconds);
    // Seconds and milliseconds are set after the loop, so the order of the sec and millis keys
    // does not matter.
    c.set(Calendar.MILLISECOND, targetMilliseconds == -1 ? 0 : targetMilliseconds);

    // The calendar's epoch milliseconds are wrapped in the original zone.
    return BAbsTime.make( c.getTime().getTime(), timeZone );
  }

  /**
   * Emits a select with options min..max, each with an id like name.i, which updateField uses to
   * reselect the current option; when the op cannot write, the select is disabled.
   */
  private void writeField(String name, int curr, int min, int max, Converter c, HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    boolean readonly = !op.canWrite();

    out.w("<select ").attr("name", op.scope(name));
    out.w(" id='").w(op.scope(name)).w("'");
    if (readonly) out.w(" disabled='disabled'");
    out.w(">");

    for(int i=min; i<=max; ++i)
    {
      // The option value is the raw index that save parses; the label comes from the converter, or
      // is the index itself when there is none.
      out.w("<option value='").w(i).w("'");
      if (curr == i) out.w(" selected='selected'");

      out.w(" id='").w(op.scope(name+"."+i)).w("'");
      out.w(">");

      if (c == null) out.w(i);
      else out.w(c.convert(i, op));

      out.w("</option>");
    }
    out.w("</select>");
  }

  /**
   * A four-character text input, marked readonly rather than disabled when the op cannot write.
   */
  private void writeYearField(String name, int curr, HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    boolean readonly = !op.canWrite();

    out.w("<input ").attr("name", op.scope(name));
    out.attr(" type", "text");
    out.attr(" size", "4");
    out.attr(" value", "" + curr);
    out.w(" id='").w(op.scope(name)).w("'");
    if (readonly) out.w(" readonly='readonly'");
    out.w("/>");
  }

  /**
   * Writes bare JavaScript, with no script tags, that finds the control by scoped id; read-only
   * mode marks the current option and locks the field, and writable mode removes the lock.
   */
  private void updateField(String name, int curr, int min, int max, Converter c, HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    boolean readonly = !op.canWrite();
    String quote = "\"";

    out.w("var field = document.getElementById(").w(quote).w(op.scope(name)).w(quote).w(");");
    // The brace opened here is closed by the trailing brace written at the end of either branch.
    out.w("if (field.setAttribute != null) {");
    if (readonly == true)
    {
      out.w("var value = document.getElementById(").w(quote).w(op.scope(name+"."+curr)).w(quote).w(");");
      out.w("if (value) {value.selected=true;}"); //avoid error in console when value doesn't exist
      // The text check tells the year input apart from the selects, so each gets the matching
      // attribute: readOnly or disabled.
      out.w("if(field.type == ").w(quote).w("text").w(quote).w("){");
      out.w("field.value = " + (curr) + ";");
      out.w("field.setAttribute(").w(quote).w("readOnly").w(quote).w(",").w(quote).w("readOnly").w(quote).w("); "); //text field
      out.w("}");
      out.w(" else ");
      out.w("field.setAttribute(").w(quote).w("disabled").w(quote).w(",").w(quote).w("disabled").w(quote).w("); }"); //selection field
    }
    else
    {
      out.w("if(field.type == ").w(quote).w("text").w(quote).w(")");
      out.w("field.removeAttribute(").w(quote).w("readOnly").w(quote).w("); "); //text field
      out.w(" else ");
      out.w("field.removeAttribute(").w(quote).w("disabled").w(quote).w("); }"); //selection
    }
  }

  /**
   * Converts an option index into its display label; only the month tag converter uses the
   * context.
   */
  abstract class Converter { public abstract String convert(int index, Context cx); }

  class MonthConverter extends Converter
  {
    public String convert(int index, Context cx)
    {
      // Shifts the zero-based ordinal to a calendar month, so 0 becomes "01" and 11 becomes "12".
      index++;
      return index < 10 ? ("0" + Integer.toString(index)) : Integer.toString(index);
    }
  }

  class MonthTagConverter extends Converter
  {
    public String convert(int index, Context cx)
    {
      // Gives the zero-based ordinal to BMonth and returns its short display name for the op's
      // context.
      return BMonth.make(index).getShortDisplayTag(cx);
    }
  }

  class HourConverter extends Converter
  {
    public String convert(int index, Context cx)
    {
      // Labels index+1 padded to two digits: 0 becomes "01", 8 becomes "09", 9 becomes "10", and
      // 11 becomes "12".
      return index < 9 ? ("0" + Integer.toString(index+1)) : Integer.toString(index+1);
    }
  }

  class AmPmConverter extends Converter
  {
    public String convert(int index, Context cx)
    {
      // Any index other than 0 is labeled PM.
      return index == 0 ? "AM" : "PM";
    }
  }

  class SimplePadConverter extends Converter
  {
    public String convert(int index, Context cx)
    {
      // Pads 0..9 to two digits, so 5 becomes "05", while 10 and above stay as they are.
      return index < 10 ? ("0" + Integer.toString(index)) : Integer.toString(index);
    }
  }

//////////////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////////////

  MonthConverter monthConverter         = new MonthConverter();
  /**
   * These converters hold no state, so write and update share them through the singleton instance.
   */
  MonthTagConverter monthTagConverter   = new MonthTagConverter();
  HourConverter hourConverter           = new HourConverter();
  AmPmConverter ampmConverter           = new AmPmConverter();
  SimplePadConverter padConverter       = new SimplePadConverter();
}
