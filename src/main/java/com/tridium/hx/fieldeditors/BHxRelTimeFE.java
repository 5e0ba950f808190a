/*
 * Renders, refreshes and parses an HTML editor for a relative time value by splitting its
 * millisecond total into sign, day, hour, minute, second and millisecond inputs. write emits the
 * inputs. update emits JavaScript that sets their read-only state and, when the op cannot write,
 * their values. Both derive the same visibility flags from the showSeconds, showMilliseconds,
 * showDay, min and max facets, so the element ids they target match. save reads the posted inputs
 * back under the same scoped names, rebuilds the total, and rejects values outside min or max.
 */
package com.tridium.hx.fieldeditors;

import java.io.IOException;

import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.CannotSaveException;

public class BHxRelTimeFE extends BHxFieldEditor
{
  //////////////////////////////////////////////////////////////////////////
  // Factory
  //////////////////////////////////////////////////////////////////////////

  public static final BHxRelTimeFE INSTANCE = new BHxRelTimeFE();

  protected BHxRelTimeFE() {}

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxRelTimeFE.class);

//////////////////////////////////////////////////////////////////////////
// Rendering
//////////////////////////////////////////////////////////////////////////

  public void write(HxOp op) throws Exception
  {
    BRelTime value = (BRelTime)op.get();
    HtmlWriter out = op.getHtmlWriter();
    boolean readonly = !op.canWrite();

    // Seconds are shown unless the facet says false, and milliseconds are hidden unless the facet
    // says true.
    BBoolean b = (BBoolean)op.getFacet("showSeconds");
    boolean showSec = b == null ? true : b.getBoolean();

    b = (BBoolean)op.getFacet("showMilliseconds");
    boolean showMillis = b == null ? false : b.getBoolean();

    boolean showDay = op.getFacets().getb("showDay", false);
    // With days shown, the hour field holds only the hour of the day (0 to 23), so two digits are
    // enough. Otherwise it holds the whole hour count, which gets five digits.
    int bigHourSize = showDay ? 2 : 5;

    boolean showHour = true;
    String range = null;
    boolean showSign = true;
    BRelTime minFacet = (BRelTime)op.getFacet("min");
    BRelTime maxFacet = (BRelTime)op.getFacet("max");

    if (minFacet != null || maxFacet != null)
    {
      // A missing bound counts as unbounded. The sign selector appears only when the range spans
      // zero, so a range of 0s to 1h hides it.
      long minMillis = (minFacet == null) ? Long.MIN_VALUE : minFacet.getMillis();
      long maxMillis = (maxFacet == null) ? Long.MAX_VALUE : maxFacet.getMillis();
      showSign = minMillis < 0 && maxMillis > 0;

      StringBuffer buf = new StringBuffer();
      buf.append(" [");
      buf.append((minFacet == null) ? "-inf" : minFacet.toString());
      buf.append(" - ");
      buf.append((maxFacet == null) ? "+inf" : maxFacet.toString());
      buf.append("]");
      range = buf.toString();

      // The hour field is dropped when both bounds lie within one hour of zero, for example -30
      // min to 45 min.
      if (minMillis > -HOUR && minMillis < HOUR && Math.abs(maxMillis) < HOUR)
        showHour = false;

      // Even when the showDay facet is true, the day field is dropped if both bounds lie within
      // one day.
      if (Math.abs(minMillis) < DAY && Math.abs(maxMillis) < DAY)
        showDay = false;
    }

    // split up into components of positive long value
    boolean neg = false;
    // The total is made non-negative so that every component below is non-negative, and the sign
    // is kept separately in neg.
    long total = value.getMillis();
    if (total < 0)
    {
      neg = true;
      total = -total;
    }

    final long MIN = 60L * 1000L;
    final long SEC = 1000L;
    // Example: 90,061,001 ms gives day=1, regHour=1, bigHour=25, min=1, sec=1 and millis=1.
    // bigHour is the full hour count, while regHour is the remainder after whole days.
    int day = (int)(total / DAY);
    int regHour = (int)((total % DAY) / HOUR);
    int bigHour = (int)(total / HOUR);
    int min = (int)((total % HOUR) / MIN);
    int sec = (int)(((total % HOUR) % MIN) / SEC);
    int millis = (int)(((total % HOUR) % MIN) % SEC);

    // render fields
    out.w("<span style='white-space:nowrap;'>");
    // A read-only sign selector is rendered as disabled, because it is a select and not a text
    // input.
    if (showSign)
    {
      out.w("<select ").attr("name", op.scope("sign"));
      out.w(" ").attr("id", op.scope("sign"));
      if (readonly) out.w(" disabled='disabled'");
      out.w(">");
      out.w("<option "); out.attr("value", "negative");
      if (neg) out.w(" selected='selected'");
      out.w(">-</option>");
      out.w("<option "); out.attr("value", "positive");
      if (!neg) out.w(" selected='selected'");
      out.w(">+</option>");
      out.w("</select>");
    }

    // Both branches use the id "bigHour", so save parses it the same way. With days shown it
    // carries regHour, and without them it carries bigHour, so no hours beyond a day are lost.
    if (showDay) {
      writeField("day", day, 3, op);
      out.w("&nbsp;d&nbsp;");
      writeField("bigHour", regHour, bigHourSize, op); out.w("&nbsp;h&nbsp;");
    }
    else if (showHour) {
      writeField("bigHour", bigHour, bigHourSize, op); out.w("&nbsp;h&nbsp;");
    }

    // Minutes are always rendered, because save parses "min" without a null check.
    writeField("min", min, 2, op);
    if (showSec)
    {
      out.w("&nbsp;m&nbsp;");
      writeField("sec", sec, 2, op);

      if (showMillis)
      {
        out.w(".");
        writeField("millis", millis, 3, op);
      }
      out.w("&nbsp;s");
    }
    else
    {
      out.w("&nbsp;m");
    }

    // The range text goes after the inputs and is written through safe, not w.
    if (range != null)
      out.safe(range);

    out.w("</span>");

  }

  public void update(HxOp op) throws Exception
  {
    final String quote = "\"";

    // Recomputes the same flags and components as write. The two must stay in step so that the
    // emitted scripts find the elements write produced.
    BRelTime value = (BRelTime)op.get();
    HtmlWriter out = op.getHtmlWriter();

    BBoolean b = (BBoolean)op.getFacet("showSeconds");
    boolean showSec = b == null ? true : b.getBoolean();

    b = (BBoolean)op.getFacet("showMilliseconds");
    boolean showMillis = b == null ? false : b.getBoolean();

    boolean showDay = op.getFacets().getb("showDay", false);
    int bigHourSize = showDay ? 2 : 5;
    boolean showHour = true;
    boolean showSign = true;

    BRelTime minFacet = (BRelTime)op.getFacet("min");
    BRelTime maxFacet = (BRelTime)op.getFacet("max");

    if (minFacet != null || maxFacet != null)
    {
      long minMillis = (minFacet == null) ? Long.MIN_VALUE : minFacet.getMillis();
      long maxMillis = (maxFacet == null) ? Long.MAX_VALUE : maxFacet.getMillis();
      showSign = minMillis < 0 && maxMillis > 0;

      if (minMillis > -HOUR && minMillis < HOUR && Math.abs(maxMillis) < HOUR)
        showHour = false;

      if (Math.abs(minMillis) < DAY && Math.abs(maxMillis) < DAY)
        showDay = false;
    }

    // split up into components of positive long value
    boolean neg = false;
    long total = value.getMillis();
    if (total < 0)
    {
      neg = true;
      total = -total;
    }

    final long MIN = 60L * 1000L;
    final long SEC = 1000L;
    int day = (int)(total / DAY);
    int regHour = (int)((total % DAY) / HOUR);
    int bigHour = (int)(total / HOUR);
    int min = (int)((total % HOUR) / MIN);
    int sec = (int)(((total % HOUR) % MIN) / SEC);
    int millis = (int)(((total % HOUR) % MIN) % SEC);

    if (showSign)
    {
      // Each call appends a script that looks the element up by its scoped id and sets or removes
      // its read-only attribute.
      setReadonly(op.scope("sign"), !op.canWrite(), op);
    }

    if (showDay) {
      setReadonly(op.scope("day"), !op.canWrite(), op);
    }
    if (showHour) {
      setReadonly(op.scope("bigHour"), !op.canWrite(), op);
    }
    setReadonly(op.scope("min"), !op.canWrite(), op);

    if (showSec)
    {
      setReadonly(op.scope("sec"), !op.canWrite(), op);

      if (showMillis)
        setReadonly(op.scope("millis"), !op.canWrite(), op);
    }

    // Only when the op cannot write does the script also reset every visible field to the stored
    // value, padded the same way as in writeField.
    if (!op.canWrite())
    {
      if (showSign)
      {
        if (neg)
        {
          // The select's value is set to "negative" or "positive", matching the option values that
          // write emits.
          out.w("document.getElementById(").w(quote).w(op.scope("sign")).w(quote).w(").")
             .w("value=").w(quote).w("negative").w(quote)
             .w(";");
        }
        else
        {
          out.w("document.getElementById(").w(quote).w(op.scope("sign")).w(quote).w(").")
             .w("value=").w(quote).w("positive").w(quote)
             .w(";");
        }
      }

      if (showDay) {
        out.w("document.getElementById(").w(quote).w(op.scope("day")).w(quote).w(").")
          .w("value=").w(quote).w("").w(pad(day, 3)).w("").w(quote)
          .w(";");
      }
      // The hour field takes regHour when days are shown and bigHour otherwise, mirroring write.
      if (showDay || showHour) {
        out.w("document.getElementById(").w(quote).w(op.scope("bigHour")).w(quote).w(").")
          .w("value=").w(quote)
          .w("").w(pad(showDay ? regHour : bigHour, bigHourSize)).w("")
          .w(quote)
          .w(";");
      }

      out.w("document.getElementById(").w(quote).w(op.scope("min")).w(quote).w(").")
         .w("value=").w(quote).w("").w(pad(min, 2)).w("").w(quote)
         .w(";");

      if (showSec)
      {
        out.w("document.getElementById(").w(quote).w(op.scope("sec")).w(quote).w(").")
           .w("value=").w(quote).w("").w(pad(sec, 2)).w("").w(quote)
           .w(";");

        if (showMillis)
        {
          out.w("document.getElementById(").w(quote).w(op.scope("millis")).w(quote).w(").")
             .w("value=").w(quote).w("").w(pad(millis, 3)).w("").w(quote)
             .w(";");
        }
      }
    }
  }

  /**
   * This method is used to update the readonly/disabled state
   * of the given DOM element.
   * Call this method with true to make the field readonly,
   * call it with false to make it editable.
   */
  private void setReadonly(String path, boolean readonly, HxOp op) throws IOException
  {
    // Text inputs get readOnly and anything else, such as the sign select, gets disabled. A null
    // lookup is skipped, and repeated calls reuse the same script variable name.
    HtmlWriter out = op.getHtmlWriter();
    String quote = "\"";

    out.w("var field; ").w("field = document.getElementById(").w(quote).w(path).w(quote).w(");");
    out.w("if (field != null && field.setAttribute != null) {");
    if (readonly)
    {
      out.w("if(field.type == ").w(quote).w("text").w(quote).w(")");
      out.w("field.setAttribute(").w(quote).w("readOnly").w(quote).w(",").w(quote).w("readOnly").w(quote).w("); ");
      out.w(" else ");
      out.w("field.setAttribute(").w(quote).w("disabled").w(quote).w(",").w(quote).w("disabled").w(quote).w(");");
    }
    else
    {
      out.w("if(field.type == ").w(quote).w("text").w(quote).w(")");
      out.w("field.removeAttribute(").w(quote).w("readOnly").w(quote).w("); ");
      out.w(" else ");
      out.w("field.removeAttribute(").w(quote).w("disabled").w(quote).w(");");
    }
    out.w("}");
  }

//////////////////////////////////////////////////////////////////////////
// Loading
//////////////////////////////////////////////////////////////////////////

  public BObject save(HxOp op) throws Exception
  {
    // A read-only op returns the stored value unchanged and ignores the posted fields.
    BRelTime old = (BRelTime)op.get();
    if (!op.canWrite()) return old;

    // When no sign selector was posted, the sign of the old value is kept. For example, with a
    // range of -5m to 0s the selector is hidden, and an old value of -2m stays negative.
    boolean sign    = old.getMillis() >= 0;
    String signText = op.getFormValue("sign");
    String secText  = op.getFormValue("sec");
    String millisText  = op.getFormValue("millis");
    String bigHourText = op.getFormValue("bigHour");
    String dayText = op.getFormValue("day");
    int day     = 0;
    int bigHour = 0;
    long total  = 0;
    if (signText != null) sign= signText.equals("positive");
    // An absent field counts as zero. Text that is not a number makes parseInt throw
    // NumberFormatException.
    if (bigHourText != null) bigHour = Integer.parseInt(bigHourText);
    if (dayText != null) day = Integer.parseInt(dayText);

    int  min   = Integer.parseInt(op.getFormValue("min"));
    int sec    = secText == null ? 0 : Integer.parseInt(secText);
    int millis = millisText == null ? 0 : Integer.parseInt(millisText);

    // Each int is multiplied by a long constant, so the sum is computed in long. For example, 1 d
    // 1 h 1 m 1 s 1 ms gives 90,061,001.
    total += day * DAY;
    total += bigHour * HOUR;
    total += min   * MIN;
    total += sec   * SEC;
    total += millis;
    if (!sign) total = -total;

    BRelTime minf = (BRelTime)op.getFacet("min");
    BRelTime maxf = (BRelTime)op.getFacet("max");
    // The bounds are checked after the sign is applied. The error message shows the rejected value
    // and the bound it crossed.
    if (minf != null && total < minf.getMillis()) throw new CannotSaveException(BRelTime.make(total) + " < " + minf);
    if (maxf != null && total > maxf.getMillis()) throw new CannotSaveException(BRelTime.make(total) + " > " + maxf);
    
    return BRelTime.make(total);
  }

//////////////////////////////////////////////////////////////////////////
// Utils
//////////////////////////////////////////////////////////////////////////

  private void writeField(String name, int value, int size, HxOp op) throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    boolean readonly = !op.canWrite();
    // name and id carry the same scoped string, which is what save's getFormValue and update's
    // getElementById rely on.
    out.w("<input ").attr("name", op.scope(name)).w(" ").attr("id", op.scope(name));
    if (readonly) out.write(" readOnly='readOnly'");
    out.w(" ").attr("type", "text");
    out.w(" ").attr("size", Integer.toString(size));
    out.w(" ").attr("value", pad(value, size));
    out.w("/>");
  }

  /**
   * Left-pads with zeros up to size and leaves longer strings as they are, so pad(7,3) gives "007"
   * and pad(1234,2) gives "1234".
   */
  private String pad(int value, int size)
  {
    String s = Integer.toString(value);
    while (s.length() < size) s = "0" + s;
    return s;
  }

  /**
   * Millisecond units shared by write, update and save. write and update shadow MIN and SEC with
   * locals of equal value.
   */
  private static final long DAY  = 24L*60L*60L*1000L;
  private static final long HOUR = 60L*60L*1000L;
  private static final long MIN  = 60L*1000L;
  private static final long SEC  = 1000L;   
}
