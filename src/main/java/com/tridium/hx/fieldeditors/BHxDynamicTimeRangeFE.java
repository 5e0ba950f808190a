/*
 * Renders and saves a dynamic time range in an Hx web form. The form has a select of range types,
 * a text span and clock link shown only for the custom time range type, and two hidden inputs that
 * hold the fixed start and end as epoch millis. write emits the HTML, and save reads the select
 * and hidden inputs back into a BDynamicTimeRange. ChangeCommand toggles the span and link when
 * the select changes, and RangeDialogCommand opens TimeRangeDialog and, on submit, uses
 * saveContent to refresh the hidden inputs and span. Both commands also push the new value to a
 * workbench BDynamicTimeRangeFE reached through the op's base chain, while DialogChangeCommand
 * toggles the dialog's nested time editors between editable and read-only.
 */
package com.tridium.hx.fieldeditors;

import com.tridium.bql.util.BDynamicTimeRange;
import com.tridium.bql.util.BDynamicTimeRangeType;
import com.tridium.workbench.fieldeditors.BDynamicTimeRangeFE;

import java.io.Writer;

import javax.baja.gx.BImage;
import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.BHxView;
import javax.baja.hx.Command;
import javax.baja.hx.Dialog;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconModule;

public class BHxDynamicTimeRangeFE
  extends BHxFieldEditor
{
  /**
   * Lexicon used for every label in the editor and dialog, such as the word between start and end.
   */
  private static final LexiconModule lex = LexiconModule.make("bql");
  
  public Type getType() { return TYPE; }
  
  /**
   * Shared instance; its constructor registers the three commands, so all pages using INSTANCE
   * route events through the same command objects.
   */
  public static final BHxDynamicTimeRangeFE INSTANCE = new BHxDynamicTimeRangeFE();
  public static final Type TYPE = Sys.loadType(BHxDynamicTimeRangeFE.class);
  
  /**
   * Registering each command as an event lets getInvokeCode, called in write and the dialog, emit
   * client script that routes back to that command's handle.
   */
  protected BHxDynamicTimeRangeFE() { registerEvent(changeCommand = new ChangeCommand(this));
    registerEvent(rangeDialogCommand = new RangeDialogCommand(this));
    registerEvent(dialogChangeCommand = new DialogChangeCommand(this));
  }
  

  public void write(HxOp op)
    throws Exception
  {
    // The edited value must be a BDynamicTimeRange, or this cast throws.
    BDynamicTimeRange range = (BDynamicTimeRange)op.get();
    BDynamicTimeRangeType rangeType = range.getRangeType();
    HtmlWriter out = op.getHtmlWriter();
    // write emits scoped ids and names, while save and the commands read the bare names
    // "timeRangeEditor", "rangeStart" and "rangeStop", so the two sets of names must stay in step.
    String timeRangeEditorKey = op.scope("timeRangeEditor");
    

    out.w("<table cellspacing='0' cellpadding='0' width='100%' height='100%' valign='middle'><tr><td>");
    

    out.w("<select id='").w(timeRangeEditorKey).w("'");
    out.w(" name='").w(timeRangeEditorKey).w("'");
    if (!op.canWrite())
      out.w(" disabled='disabled'");
    // Each change of the select runs ChangeCommand on the server.
    out.w(" onchange='").w(changeCommand.getInvokeCode(op)).w("'");
    out.w(">");
    
    // One option per ordinal of the type's enum range, with the tag as value; save turns that tag
    // back into a type through BDynamicTimeRangeType.make, and the option matching the current
    // ordinal is preselected.
    BEnumRange enumrange = BDynamicTimeRangeType.timeRange.getRange();
    int[] ords = enumrange.getOrdinals();
    
    for (int i = 0; i < ords.length; i++) {
      out.w("<option");
      out.w(" value='").w(enumrange.getTag(ords[i])).w("'");
      if (ords[i] == rangeType.getOrdinal()) {
        out.w(" selected='selected'");
      }
      out.w(">");
      out.safe(String.valueOf(enumrange.getDisplayTag(ords[i], op)));
      out.w("</option>");
    }
    out.w("</select>");
    



    // The span and clock link are visible only for the custom timeRange type; ChangeCommand
    // toggles display on these same scoped ids.
    String hideStyle = rangeType.equals(BDynamicTimeRangeType.timeRange) ? "" : " display: none;";
    out.w("<span id='").w(op.scope("timeRangeStr")).w("' style='padding-left: 10px;").w(hideStyle).w("'>");
    // Both endpoints are resolved against the current time, and a null endpoint prints "?", so a
    // range with no start and a set end reads "? to <end>".
    BAbsTime startTime = range.getStartTime(BAbsTime.now());
    BAbsTime stopTime = range.getEndTime(BAbsTime.now());
    if (startTime.isNull()) {
      out.w("?");
    } else {
      out.safe(startTime.toString(op));
    }
    out.w(" ").safe(lex.getText("dynamicTimeRangeFE.to", op)).w(" ");
    if (stopTime.isNull()) {
      out.safe("?");
    } else {
      out.safe(stopTime.toString(op));
    }
    
    out.w("</span>");
    // The clock link calls RangeDialogCommand through a javascript: URL.
    out.w("<a style='margin-left: 10px;").w(hideStyle).w("' id='").w(op.scope("timeRangeIcon")).w("' href='javascript: ").w(rangeDialogCommand.getInvokeCode(op)).w("'>");
    HxUtil.makeImageJS(BImage.make(BIcon.std("clock.png")), "style='border: 0px;'", null, null, op);
    
    out.w("</a>");
    // These hidden inputs carry epoch millis, which save parses with Long.parseLong, so the value
    // must stay a plain long.
    out.w("<input type='hidden' value='").w(range.getFixedStartTime().getMillis()).w("' id='").w(op.scope("rangeStart")).w("' name='").w(op.scope("rangeStart")).w("'/>");
    
    out.w("<input type='hidden' value='").w(range.getFixedEndTime().getMillis()).w("' id='").w(op.scope("rangeStop")).w("' name='").w(op.scope("rangeStop")).w("'/>");
    
    out.w("</td></tr></table>");
    




    // While the onload writer is open, op.getHtmlWriter returns the onload script buffer, which is
    // why out is fetched again; the finally block closes it even if a write fails.
    Writer onloadWriter = HxUtil.startOnloadWriter(op);
    try {
      out = op.getHtmlWriter();
      // Registers the three inputs for polling, so the hx.poll() calls in the commands send their
      // current values back.
      out.w("hx.addFormElementToPoll('" + op.scope("rangeStart") + "');");
      out.w("hx.addFormElementToPoll('" + op.scope("rangeStop") + "');");
      out.w("hx.addFormElementToPoll('" + op.scope("timeRangeEditor") + "');");
    } finally {
      HxUtil.finishOnloadWriter(onloadWriter, op);
    }
  }
  

  /**
   * Nothing to refresh here; client updates come from the commands' scripts.
   */
  public void update(HxOp op)
    throws Exception
  {}
  
  public BObject save(HxOp op)
    throws Exception
  {
    BAbsTime start;
    BAbsTime stop;
    BDynamicTimeRange timeRange;
    // The submitted option value is the enum tag written in write.
    BDynamicTimeRangeType rangeType = BDynamicTimeRangeType.make(op.getFormValue("timeRangeEditor"));
    if (rangeType.equals(BDynamicTimeRangeType.timeRange)) {
      // A missing field leaves that endpoint NULL; a non-numeric value makes parseLong throw out
      // of save.
      if (op.getFormValue("rangeStart") != null) {
        start = BAbsTime.make(Long.parseLong(op.getFormValue("rangeStart")));
      } else start = BAbsTime.NULL;
      if (op.getFormValue("rangeStop") != null) {
        stop = BAbsTime.make(Long.parseLong(op.getFormValue("rangeStop")));
      } else
        stop = BAbsTime.NULL;
      timeRange = BDynamicTimeRange.make(start, stop);
    } else {
      // Any other type is built from the type alone, and the hidden millis are not read.
      timeRange = BDynamicTimeRange.make(rangeType);
    }
    return timeRange;
  }
  
  ChangeCommand changeCommand;
  
  private class ChangeCommand extends Command {
    public ChangeCommand(BHxView view) { super(view); }
    
    /**
     * Emits script that shows or hides the span and clock link to match the newly selected type.
     */
    public void handle(HxOp op) throws Exception {
      BDynamicTimeRangeType rangeType = BDynamicTimeRangeType.make(op.getFormValue("timeRangeEditor"));
      HtmlWriter out = op.getHtmlWriter();
      if (rangeType.equals(BDynamicTimeRangeType.timeRange)) {
        out.w("document.getElementById('").w(op.scope("timeRangeStr")).w("').style.display='';");
        out.w("document.getElementById('").w(op.scope("timeRangeIcon")).w("').style.display='';");
      }
      else {
        out.w("document.getElementById('").w(op.scope("timeRangeStr")).w("').style.display='none';");
        out.w("document.getElementById('").w(op.scope("timeRangeIcon")).w("').style.display='none';");
      }
      
      // Push the new value to the owning workbench field editor, if there is one
      try
      {
        // Reads the new value through the outer save, then expects op.getBase().getBase() to be an
        // OrdTarget holding a BDynamicTimeRangeFE; any exception in that chain is caught, so the
        // visibility script is still sent.
        BDynamicTimeRange range = (BDynamicTimeRange)BHxDynamicTimeRangeFE.this.save(op); BDynamicTimeRangeFE fieldEditor = 
        

          (BDynamicTimeRangeFE)((OrdTarget)op.getBase().getBase()).get();
        fieldEditor.doLoadValue(range, op);
        fieldEditor.setModified();
      }
      catch (Exception e) {}
      // Triggers a poll so the registered form elements are sent again.
      out.w("hx.poll();");
    }
  }
  
  RangeDialogCommand rangeDialogCommand;
  
  /**
   * One dialog per command, created once and reused for each open.
   */
  private class RangeDialogCommand extends Command { Dialog dlg;
    
    public RangeDialogCommand(BHxView view) { super(view);
      dlg = new BHxDynamicTimeRangeFE.TimeRangeDialog(this);
    }
    
    public void handle(HxOp op) throws Exception {
      // A read-only op neither opens the dialog nor applies a result.
      if (!op.canWrite()) return;
      // The first call opens the dialog; the call made when the dialog is submitted falls through
      // and applies its values.
      if (!dlg.isSubmit(op))
      {
        dlg.open(op);
        return;
      }
      
      BDynamicTimeRange range = null;
      try {
        // An IllegalArgumentException is reported through sendError and leaves range null, so no
        // update script is written.
        range = (BDynamicTimeRange)BHxDynamicTimeRangeFE.this.saveContent(op);
      } catch (IllegalArgumentException iae) {
        op.sendError(iae);
      }
      if (range != null) {
        HtmlWriter out = op.getHtmlWriter();
        
        // Writing the new fixed times into the hidden inputs makes the next save in timeRange mode
        // pick them up.
        out.w("document.getElementById('").w(op.scope("rangeStart")).w("').value=").w(range.getFixedStartTime().getMillis()).w(";");
        
        out.w("document.getElementById('").w(op.scope("rangeStop")).w("').value=").w(range.getFixedEndTime().getMillis()).w(";");
        
        // Builds the same "start to end" text as write, with "?" for a null endpoint, then escapes
        // it as a JS string literal and sets it through textContent.
        StringBuffer buf = new StringBuffer();
        BAbsTime startTime = range.getStartTime(BAbsTime.now());
        BAbsTime stopTime = range.getEndTime(BAbsTime.now());
        if (startTime.isNull()) {
          buf.append("?");
        } else {
          buf.append(range.getStartTime(BAbsTime.now()));
        }
        buf.append(" ").append(BHxDynamicTimeRangeFE.lex.getText("dynamicTimeRangeFE.to", op)).append(" ");
        if (stopTime.isNull()) {
          buf.append("?");
        } else {
          buf.append(stopTime);
        }
        out.w("document.getElementById('").w(op.scope("timeRangeStr")).w("').textContent='").w(HxUtil.escapeJsStringLiteral(buf.toString())).w("';");
        try
        {
          BDynamicTimeRangeFE fieldEditor = (BDynamicTimeRangeFE)((OrdTarget)op.getBase().getBase()).get();
          fieldEditor.doLoadValue(range, op);
          fieldEditor.setModified();
        }
        catch (Exception e) {}
        
        out.w("hx.poll();");
      }
    } }
  
  /**
   * Reads the dialog: a select value of "null" (None) keeps that endpoint NULL, otherwise the
   * nested BHxAbsTimeFE saves it under "startRange" or "endRange". A fixed start with no end gives
   * a range from that start to a NULL end.
   */
  protected BValue saveContent(HxOp op) throws Exception {
    BAbsTime start = BAbsTime.NULL;
    BAbsTime end = BAbsTime.NULL;
    
    if (!"null".equals(op.getFormValue("startTimeNull"))) {
      HxOp startOp = op.make("startRange", 
        new OrdTarget(op, start));
      start = (BAbsTime)BHxAbsTimeFE.INSTANCE.fwSave(startOp);
    }
    if (!"null".equals(op.getFormValue("endTimeNull")))
    {
      HxOp endOp = op.make("endRange", 
        new OrdTarget(op, end));
      end = (BAbsTime)BHxAbsTimeFE.INSTANCE.fwSave(endOp);
    }
    

    return BDynamicTimeRange.make(start, end);
  }
  
  public class TimeRangeDialog extends Dialog
  {
    public TimeRangeDialog(Command command) {
      // Titles the dialog from the lexicon key and binds it to the command that opens and submits
      // it.
      super(BHxDynamicTimeRangeFE.lex, "dynamicTimeRangeFE.editTimeRange", command);
    }
    




    /**
     * Writes one row per endpoint: a label, a None/Fixed select, and a nested absolute time
     * editor.
     */
    protected void writeContent(HxOp op)
      throws Exception
    {
      HtmlWriter out = op.getHtmlWriter();
      BDynamicTimeRange range = (BDynamicTimeRange)op.get();
      out.w("<table>");
      // A null endpoint seeds its editor with the current clock time; the editor is then made
      // read-only below.
      BAbsTime start = range.getFixedStartTime().isNull() ? Clock.time() : range.getFixedStartTime();
      



        HxOp startOp = op.make("startRange", 
          new OrdTarget(op, start));
        out.w("<tr>");
        
        out.w("<td>").safe(BHxDynamicTimeRangeFE.lex.getText("dynamicTimeRangeFE.startTime", op)).w("</td>");
        
        out.w("<td>");
        out.w("<select");
        // Changing either select runs DialogChangeCommand, which toggles the nested editors.
        out.w(" onChange='").w(BHxDynamicTimeRangeFE.this.dialogChangeCommand.getInvokeCode(op)).w("'");
        
        out.w(" id='").w(op.scope("startTimeNull")).w("'");
        if (!op.canWrite())
          out.w(" disabled='disabled'");
        out.w(" name='").w(op.scope("startTimeNull")).w("'>");
        
        // The nested editor starts read-only when the endpoint is None.
        startOp.setReadonly(range.getFixedStartTime().isNull());
        
        // Only the None option has a value, 'null'; the Fixed option submits its display text, and
        // saveContent treats anything other than "null" as fixed.
        if (range.getFixedStartTime().isNull()) {
          out.w("<option value='null' selected='selected'>")
            .safe(BHxDynamicTimeRangeFE.lex.getText("dynamicTimeRangeFE.none", op))
            .w("</option>");
          out.w("<option>")
            .safe(BHxDynamicTimeRangeFE.lex.getText("dynamicTimeRangeFE.fixed", op))
            .w("</option>");
        }
        else {
          out.w("<option value='null'>")
            .safe(BHxDynamicTimeRangeFE.lex.getText("dynamicTimeRangeFE.none", op))
            .w("</option>");
          out.w("<option selected='selected'>")
            .safe(BHxDynamicTimeRangeFE.lex.getText("dynamicTimeRangeFE.fixed", op))
            .w("</option>");
        }
        
        out.w("</select></td>");
        out.w("<td>");
          BHxAbsTimeFE.INSTANCE.write(startOp);
        out.w("</td>");
        out.w("</tr>");
        // The end row mirrors the start row, using the "endRange" and "endTimeNull" names.
        BAbsTime end = range.getFixedEndTime().isNull() ? Clock.time() : range.getFixedEndTime();
        
        HxOp endOp = op.make("endRange", 
          new OrdTarget(op, end));
        out.w("<tr>");
        
        out.w("<td>").safe(BHxDynamicTimeRangeFE.lex.getText("dynamicTimeRangeFE.endTime", op))
          .w("</td>");
        out.w("<td>");
        out.w("<select");
        out.w(" onChange='").w(BHxDynamicTimeRangeFE.this.dialogChangeCommand.getInvokeCode(op)).w("'");
        
        out.w(" id='").w(op.scope("endTimeNull")).w("'");
        if (!op.canWrite())
          out.w(" disabled='disabled'");
        out.w(" name='").w(op.scope("endTimeNull")).w("'>");
        
        endOp.setReadonly(range.getFixedEndTime().isNull());
        
        if (range.getFixedEndTime().isNull()) {
          out.w("<option value='null' selected='selected'>")
            .safe(BHxDynamicTimeRangeFE.lex.getText("dynamicTimeRangeFE.none", op))
            .w("</option>");
          out.w("<option>")
            .safe(BHxDynamicTimeRangeFE.lex.getText("dynamicTimeRangeFE.fixed", op))
            .w("</option>");
        }
        else {
          out.w("<option value='null'>")
            .safe(BHxDynamicTimeRangeFE.lex.getText("dynamicTimeRangeFE.none", op))
            .w("</option>");
          out.w("<option selected='selected'>")
            .safe(BHxDynamicTimeRangeFE.lex.getText("dynamicTimeRangeFE.fixed", op))
            .w("</option>");
        }
        
        out.w("</select></td>");
        out.w("<td>");
          BHxAbsTimeFE.INSTANCE.write(endOp);
        out.w("</td>");
        out.w("</tr>");
      
      out.w("</table>");
    }
  }
  
  DialogChangeCommand dialogChangeCommand;
  private class DialogChangeCommand extends Command { public DialogChangeCommand(BHxView view) { super(view); }
    
    /**
     * Rebuilds both nested ops around the current time and sets each one read-only when its select
     * says None, then updates the nested editors to match.
     */
    public void handle(HxOp op) throws Exception {
      HxOp startOp = op.make("startRange", 
        new OrdTarget(op, Clock.time()));
      startOp.setReadonly("null".equals(op.getFormValue("startTimeNull")));
      BHxAbsTimeFE.INSTANCE.update(startOp);
      HxOp endOp = op.make("endRange", 
        new OrdTarget(op, Clock.time()));
      endOp.setReadonly("null".equals(op.getFormValue("endTimeNull")));
      BHxAbsTimeFE.INSTANCE.update(endOp);
    }
  }
}
