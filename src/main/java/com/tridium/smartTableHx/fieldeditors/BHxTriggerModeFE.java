/*
 * Edits a BTriggerMode as three radio buttons for daily, interval and manual mode, the first two
 * followed by their sub-fields, which are drawn by the time, relative-time and days-of-week
 * editors under fixed child scopes. write fills each group from the current mode when it is of
 * that kind and from that kind's DEFAULT otherwise, and marks groups of the other kinds read-only.
 * Inline onclick script calls smartTable.disable so switching the radio changes which fields are
 * active in the browser. save reads the chosen radio and rebuilds a mode from the same child scope
 * names, so those names must stay the same in write and save.
 */
package com.tridium.smartTableHx.fieldeditors;

import com.tridium.hx.fieldeditors.BHxRelTimeFE;
import com.tridium.hx.fieldeditors.BHxTimeFE;

import javax.baja.control.trigger.BDailyTriggerMode;
import javax.baja.control.trigger.BIntervalTriggerMode;
import javax.baja.control.trigger.BManualTriggerMode;
import javax.baja.control.trigger.BTriggerMode;
import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BDaysOfWeekBits;
import javax.baja.util.LexiconModule;

/**
 * BHxTriggerModeFE is used to display and edit a BTriggerMode.
 *
 */
public class BHxTriggerModeFE
  extends BHxFieldEditor
{

  @Override
  public Type getType() { return TYPE; }

  protected BHxTriggerModeFE() {}

  @Override
  public void write(HxOp op)
    throws Exception
  {
    BTriggerMode entry = (BTriggerMode)op.get();

    // Whichever kind is not in use falls back to its DEFAULT, so every field has a value to show;
    // for a manual mode both groups show defaults.
    BDailyTriggerMode daily = (entry instanceof BDailyTriggerMode) ? (BDailyTriggerMode)entry : BDailyTriggerMode.DEFAULT;
    BIntervalTriggerMode interval = (entry instanceof BIntervalTriggerMode) ? (BIntervalTriggerMode)entry : BIntervalTriggerMode.DEFAULT;

    HtmlWriter out = op.getHtmlWriter();
                 
    // The stylesheet and script supply the smartTable-setup-label class and the smartTable.disable
    // function used by the markup below.
    op.addStyleSheet("module://smartTableHx/rc/smartTable.css");
    op.addJavaScript(BOrd.make("module://smartTableHx/rc/smartTable.js"));

    // Each child op gets a fixed name that becomes its form scope; save builds ops with the same
    // names to read the posted values back.
    HxOp todOp	 = op.make("timeOfDay", daily.getTimeOfDay(), null);
    HxOp randOp	 = op.make("randomization", daily.getRandomizationInterval(), null);
    HxOp dailyDowOp = op.make("dailyDaysOfWeek", daily.getDaysOfWeek(), null);

    // The range flag is wrapped as a BBoolean only to give it its own scope; its checkbox is
    // written by hand below rather than by a field editor.
    HxOp rangeEnabledOp = op.make("rangeEnabled", BBoolean.make(interval.isRangeEnabled()), null);
    HxOp startTimeOp  = op.make("startInterval", interval.getStartTime(), null);
    HxOp endTimeOp  = op.make("endInterval", interval.getEndTime(), null);
    HxOp intervalOp = op.make("interval", interval.getInterval(), null);
    HxOp intervalDowOp = op.make("intervalDaysOfWeek", interval.getDaysOfWeek(), null);

    out.w("<table>");

    // Each radio's onclick calls smartTable.disable once per field. The daily radio passes
    // this.checked for its own three fields and !this.checked for the interval fields, the
    // interval radio passes the reverse, and the manual radio passes !this.checked for every
    // field.
    out.w("<tr><td>");
    out.w("<input type='radio' value='daily' ");
    out.w( " ").attr("name", op.scope("triggerModeGroup"));
    out.w(" onclick='smartTable.disable(&quot;").w(rangeEnabledOp.getPath());
    out.w("&quot;, !this.checked);smartTable.disable(&quot;").w(startTimeOp.getPath());
    // Start and end times also depend on the range checkbox, so with daily checked the expression
    // is false whatever the checkbox state.
    out.w("&quot;, !this.checked && hx.$(&quot;"+rangeEnabledOp.scope("active")+"&quot;).checked);smartTable.disable(&quot;").w(endTimeOp.getPath());
    out.w("&quot;, !this.checked && hx.$(&quot;"+rangeEnabledOp.scope("active")+"&quot;).checked);smartTable.disable(&quot;").w(intervalOp.getPath());
    out.w("&quot;, !this.checked);smartTable.disable(&quot;").w(intervalDowOp.getPath());
    out.w("&quot;, !this.checked);smartTable.disable(&quot;").w(todOp.getPath());
    out.w("&quot;, this.checked);smartTable.disable(&quot;").w(randOp.getPath());
    out.w("&quot;, this.checked);smartTable.disable(&quot;").w(dailyDowOp.getPath());
    out.w("&quot;, this.checked);'");

    boolean readonly = !op.canWrite();
    // Type.is also accepts subtypes, so a subclass of the daily mode selects this radio too.
    boolean isEntryType = entry.getType().is(BDailyTriggerMode.TYPE);
    // Daily fields are read-only when the field cannot be written or the stored mode is of another
    // kind; the onclick script above is what changes their state in the browser.
    if( readonly || !isEntryType )
    {
      todOp.setReadonly(true);
      randOp.setReadonly(true);
      dailyDowOp.setReadonly(true);
    }

    if (isEntryType)
    {
      out.w(" checked ");
    }
    out.w("/>");
    out.w(" ");
    out.w("<span ").attr("class","smartTable-setup-label").w(">").safe(BDailyTriggerMode.DEFAULT.getDisplayName(op)).w("</span>");
    out.w("</td><td>");
    out.w("<table frame='border'>");
    out.w("<tr><td>");
    out.safe(lex.getText("trigger.timeOfDay",op));
    out.w("</td>");
    out.w("<td>");
    BHxTimeFE.INSTANCE.write(todOp);
    out.w("</td></tr>");
    out.w("<tr><td>");
    out.safe(lex.getText("trigger.randomization",op));
    out.w("</td>");
    out.w("<td>");
    BHxRelTimeFE.INSTANCE.write(randOp);
    out.w("</td></tr>");
    out.w("<tr><td>");
    out.safe(lex.getText("trigger.daysOfWeek",op));
    out.w("</td>");
    out.w("<td>");
    BHxDaysOfWeekBitsFE.INSTANCE.write(dailyDowOp);
    out.w("</td></tr>");
    out.w("</table>");
    out.w("</td></tr>");

    out.w("<tr><td>");
    out.w("<input type='radio' value='interval' ");
    out.w( " ").attr("name", op.scope("triggerModeGroup"));
    out.w(" onclick='smartTable.disable(&quot;").w(rangeEnabledOp.getPath());
    out.w("&quot;, this.checked);smartTable.disable(&quot;").w(startTimeOp.getPath());
    out.w("&quot;, this.checked && hx.$(&quot;"+rangeEnabledOp.scope("active")+"&quot;).checked);smartTable.disable(&quot;").w(endTimeOp.getPath());
    out.w("&quot;, this.checked && hx.$(&quot;"+rangeEnabledOp.scope("active")+"&quot;).checked);smartTable.disable(&quot;").w(intervalOp.getPath());
    out.w("&quot;, this.checked);smartTable.disable(&quot;").w(intervalDowOp.getPath());
    out.w("&quot;, this.checked);smartTable.disable(&quot;").w(todOp.getPath());
    out.w("&quot;, !this.checked);smartTable.disable(&quot;").w(randOp.getPath());
    out.w("&quot;, !this.checked);smartTable.disable(&quot;").w(dailyDowOp.getPath());
    out.w("&quot;, !this.checked);'");
    // The same flag is reused for the interval kind.
    isEntryType = entry.getType().is(BIntervalTriggerMode.TYPE);

    if( readonly || !isEntryType )
    {
      rangeEnabledOp.setReadonly(true);
      startTimeOp.setReadonly(true);
      endTimeOp.setReadonly(true);
      intervalOp.setReadonly(true);
      intervalDowOp.setReadonly(true);
    }
    else
    {
      // For a stored interval mode, start and end times are editable only while its time range is
      // enabled.
      startTimeOp.setReadonly(!interval.isRangeEnabled());
      endTimeOp.setReadonly(!interval.isRangeEnabled());
    }

    if (isEntryType)
    {
      out.w(" checked ");
    }
    out.w("/>");
    out.w(" ");
    out.w("<span ").attr("class","smartTable-setup-label").w(">").safe(BIntervalTriggerMode.DEFAULT.getDisplayName(op)).w("</span>");
    out.w("</td><td>");
    out.w("<table frame='border'>");
    out.w("<tr><td>");
    out.safe(lex.getText("trigger.interval",op));
    out.w("</td>");
    out.w("<td>");
    BHxRelTimeFE.INSTANCE.write(intervalOp);
    out.w("</td></tr>");
    out.w("<tr><td>");
    out.w("<table><tr><td>");
    out.safe(lex.getText("trigger.timeOfDay",op));
    out.w("</td><td>");
    out.w("<input type='checkbox'  value='timeOfDay'");
    //Tag is always disabled if !isEntry
    if( readonly || !isEntryType )
    {
      out.w(" disabled='disabled' ");
    }
    // When the stored mode is not interval, this reflects the default interval mode's range flag.
    if (interval.isRangeEnabled() )
      out.w(" checked ");


    // The checkbox is named by the range op's "active" scope, which save checks to decide between
    // the two interval forms.
    out.w(" ").attr("id", rangeEnabledOp.scope("active"));
    out.w(" ").attr("name", rangeEnabledOp.scope("active"));
    // Toggling the range checkbox switches only start and end times, passing this.checked for
    // both.
    out.w( "onclick='smartTable.disable(&quot;").w(startTimeOp.getPath());
    out.w("&quot;, this.checked);smartTable.disable(&quot;").w(endTimeOp.getPath());
    out.w( "&quot;, this.checked);'");
    out.w("/>");
    out.w( "</td></tr></table>");
    out.w("</td>");


    out.w("<td>");
    out.w("<table><tr><td>");
    out.safe(lex.getText("trigger.startTime",op));
    out.w("</td>");
    out.w("<td>");
    BHxTimeFE.INSTANCE.write(startTimeOp);
    out.w("</td>");
    out.w("<td>");
    out.safe(lex.getText("trigger.endTime",op));
    out.w("</td>");
    out.w("<td>");
    BHxTimeFE.INSTANCE.write(endTimeOp);
    out.w( "</td></tr></table>");
    out.w("</td></tr>");
    out.w("<tr><td>");
    out.safe(lex.getText("trigger.daysOfWeek", op));
    out.w("</td>");
    out.w("<td>");
    BHxDaysOfWeekBitsFE.INSTANCE.write(intervalDowOp);
    out.w("</td></tr>");
    out.w("</table>");
    out.w("</td></tr>");

    out.w("<tr><td>");
    out.w("<input type='radio' value='manual' ");
    out.w( " ").attr("name", op.scope("triggerModeGroup"));
    out.w(" onclick='smartTable.disable(&quot;").w(rangeEnabledOp.getPath());
    out.w("&quot;, !this.checked);smartTable.disable(&quot;").w(startTimeOp.getPath());
    out.w("&quot;, !this.checked && hx.$(&quot;"+rangeEnabledOp.scope("active")+"&quot;).checked);smartTable.disable(&quot;").w(endTimeOp.getPath());
    out.w("&quot;, !this.checked && hx.$(&quot;"+rangeEnabledOp.scope("active")+"&quot;).checked);smartTable.disable(&quot;").w(intervalOp.getPath());
    out.w("&quot;, !this.checked);smartTable.disable(&quot;").w(intervalDowOp.getPath());
    out.w("&quot;, !this.checked);smartTable.disable(&quot;").w(todOp.getPath());
    out.w("&quot;, !this.checked);smartTable.disable(&quot;").w(randOp.getPath());
    out.w("&quot;, !this.checked);smartTable.disable(&quot;").w(dailyDowOp.getPath());
    out.w("&quot;, !this.checked);'");

    // Manual mode has no sub-fields; its radio is checked only when the stored mode is manual or a
    // subtype.
    if (entry.getType().is(BManualTriggerMode.TYPE))
    {
      out.w(" checked ");
    }
    out.w("/>");
    out.w(" ");
    out.w("<span ").attr("class","smartTable-setup-label").w(">").safe(BManualTriggerMode.DEFAULT.getDisplayName(op)).w("</span>");
    out.w("</td></tr>");

    out.w("</table>");

  }

  @Override
  public BObject save(HxOp op) throws Exception
  {
    // A missing radio value is treated the same as choosing manual.
    String triggerSelection = op.getFormValue( "triggerModeGroup" );
    if( (triggerSelection == null) || triggerSelection.equals("manual"))
    {
      return BManualTriggerMode.DEFAULT;
    }
    else if (triggerSelection.equals("interval"))
    {
      // The default mode only seeds the child ops; the field values come from each editor's save
      // under the same scopes used in write.
      BIntervalTriggerMode interval = BIntervalTriggerMode.DEFAULT;

      HxOp rangeEnabledOp = op.make("rangeEnabled", BBoolean.make(interval.isRangeEnabled()), null);
      HxOp startTimeOp = op.make("startInterval", interval.getStartTime(), null);
      HxOp endTimeOp  = op.make("endInterval", interval.getEndTime(), null);
      HxOp intervalOp = op.make("interval", interval.getInterval(), null);
      HxOp intervalDowOp = op.make("intervalDaysOfWeek", interval.getDaysOfWeek(), null);

      // An unchecked checkbox is not posted, so a non-null value means the range is on and the
      // start and end times are included; otherwise the mode is built from interval and days
      // alone.
      if (rangeEnabledOp.getFormValue("active") != null)
      {
        return BIntervalTriggerMode.make(
          (BTime)BHxTimeFE.INSTANCE.save(startTimeOp),
          (BTime)BHxTimeFE.INSTANCE.save(endTimeOp),
          (BRelTime)BHxRelTimeFE.INSTANCE.save(intervalOp),
          (BDaysOfWeekBits)BHxDaysOfWeekBitsFE.INSTANCE.save(intervalDowOp) );
      }
      else
      {
        return BIntervalTriggerMode.make(
          (BRelTime)BHxRelTimeFE.INSTANCE.save(intervalOp),
          (BDaysOfWeekBits)BHxDaysOfWeekBitsFE.INSTANCE.save(intervalDowOp) );
      }
    }
    else
    {
      // Any selection other than manual or interval, including "daily", builds a daily mode.
      BDailyTriggerMode daily = BDailyTriggerMode.DEFAULT;

      HxOp todOp	 = op.make("timeOfDay", daily.getTimeOfDay(), null);
      HxOp randOp	 = op.make("randomization", daily.getRandomizationInterval(), null);
      HxOp dailyDowOp = op.make("dailyDaysOfWeek", daily.getDaysOfWeek(), null);

      // The make arguments run time of day, days of week, then randomization, unlike the order in
      // which the ops are created.
      return BDailyTriggerMode.make(
        (BTime)BHxTimeFE.INSTANCE.save(todOp),
        (BDaysOfWeekBits)BHxDaysOfWeekBitsFE.INSTANCE.save(dailyDowOp),
        (BRelTime)BHxRelTimeFE.INSTANCE.save(randOp) );
    }

  }

  /**
   * The "control" lexicon supplies the trigger.* labels written next to each field.
   */
  private static final LexiconModule lex = LexiconModule.make("control");

  public static final BHxTriggerModeFE INSTANCE = new BHxTriggerModeFE();
  public static final Type TYPE = Sys.loadType(BHxTriggerModeFE.class);

}
