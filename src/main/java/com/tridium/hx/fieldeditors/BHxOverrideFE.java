/*
 * Renders and saves an editor for a BOverride in an Hx web page: an optional nested editor for its
 * value slot, a drop-down of preset durations and a relative-time editor for a custom duration.
 * write builds the table and calls makeSelect, which writes the select whose onchange invokes
 * ChangeCommand. handle then refreshes the duration editor as read-only for a preset or editable
 * for the custom entry. save and handle map the same select indexes 0 to 7 to the same millisecond
 * values, so the option order in makeSelect, save and handle must stay in step.
 */
package com.tridium.hx.fieldeditors;

import javax.baja.control.util.BOverride;
import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.BHxView;
import javax.baja.hx.Command;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BHxOverrideFE extends BHxFieldEditor
{
  /// BEGIN SPI ///

  public void write(HxOp op) throws Exception
  {
    try
    {
      BOverride override = (BOverride) op.get();
      
      BValue value = override.get("value");
      BRelTime duration = override.getDuration();
      // If the maximum override duration cannot be read, it is treated as 0, meaning no upper
      // limit: every preset including permanent is offered, and the custom editor gets only a
      // minimum of 0.
      long maxMillis = 0;
      try
      {
        maxMillis = override.getMaxOverrideDuration().getMillis();
      }
      catch (Throwable t)
      {
        maxMillis = 0;
      }
      // With a limit set, the permanent option (0) is not offered, so a zero duration is shown as
      // the maximum; e.g. max 3600000 and duration 0 display as 3600000, which makeSelect matches
      // to the one-hour preset.
      if (maxMillis > 0 && duration.getMillis() == 0) duration = BRelTime.make(maxMillis);
      
      HtmlWriter out = op.getHtmlWriter();
  
      String quote = op.getRequest().getMethod().equals("get") ? "\"" : "\\\"";
      out.w("<table>");
      if (value != null)
      {
        out.w("<tr>");
        out.w("<td>").safe(lex("override.value", op)).w("</td>");
        out.w("<td>");
        // The value editor is chosen by the value's own type and scoped under "value", keeping its
        // fields apart from the duration fields; save rebuilds it the same way to read them back.
        BHxFieldEditor editor = BHxFieldEditor.makeFor(value, op);
        HxOp editorOp = op.make("value", new OrdTarget(op, value));
        editorOp.mergeFacets(op.getFacets());
        editor.write(editorOp);
        out.w("</td>");
        out.w("</tr>");
      }
      out.w("<tr>");
      out.w("<td>").safe(lex("override.duration", op)).w("</td>");
      out.w("<td>");
      // readonlyCustom is true when the duration equals a shown preset, so the custom editor below
      // is displayed read-only until the custom entry is picked.
      boolean readonlyCustom = makeSelect(op, maxMillis, duration.getMillis());
  
      BWbFieldEditor durationWbFE = BWbFieldEditor.makeFor(duration, op);
      BHxFieldEditor durationFE = BHxFieldEditor.makeFor(duration, op);
      // The duration op is nested, first a workbench editor target under the "duration" scope and
      // then the BRelTime itself; save, process and handle rebuild the same chain so the scoped
      // names line up.
      HxOp durationFeOp = op.make("duration", new OrdTarget(op, durationWbFE));
      HxOp durationOp = op.make("duration", new OrdTarget(durationFeOp, duration));
      durationOp.setReadonly(readonlyCustom);
      BFacets durationEditorFacets = null;
      // With a maximum the custom duration is bounded from 1 ms to maxMillis; without one it only
      // has a minimum of 0.
      if (maxMillis > 0)
      {
        durationEditorFacets =  BFacets.make("min", BRelTime.make(1), "max", BRelTime.make(maxMillis), "showMilliseconds", BBoolean.TRUE);
      }
      else
      {
        durationEditorFacets =  BFacets.make("min", BRelTime.make(0), "showMilliseconds", BBoolean.TRUE);
      }
      durationOp.mergeFacets(durationEditorFacets);
      durationFE.write(durationOp);
      out.w("</td>");
      out.w("</tr>");
      out.w("</table>");
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * The select index decides the duration, and only index 7 reads the custom editor, using the
   * same facets as write. An index outside 0 to 7 keeps the current duration. The value slot is
   * then saved through an editor built as in write, and the same BOverride is returned after being
   * updated.
   */
  public BObject save(HxOp op) throws Exception
  {
    BOverride override = (BOverride) op.get();
    BRelTime duration = override.getDuration();
    BValue value = override.get("value");
    long maxMillis = 0;
    try
    {
      maxMillis = override.getMaxOverrideDuration().getMillis();
    }
    catch (Throwable t)
    {
      maxMillis = 0;
    }
    // A missing or non-numeric "list" value makes Integer.parseInt throw NumberFormatException.
    int list = Integer.parseInt(op.getFormValue("list"));
    switch(list)
    {
    // Indexes 1 to 6 are 1 min, 15 min, 30 min, 1 h, 2 h and 3 h in milliseconds (e.g. 900000 = 15
    // × 60000), matching makeSelect's option order.
    case 0:
      duration = BRelTime.make(0);
      break;
    case 1:
      duration = BRelTime.make(60000L);
      break;
    case 2:
      duration = BRelTime.make(900000L);
      break;
    case 3:
      duration = BRelTime.make(1800000L);
      break;
    case 4:
      duration = BRelTime.make(3600000L);
      break;
    case 5:
      duration = BRelTime.make(7200000L);
      break;
    case 6:
      duration = BRelTime.make(10800000L);
      break;
    case 7:
      {
        BWbFieldEditor durationWbFE = BWbFieldEditor.makeFor(duration, op);
        BHxFieldEditor durationFE = BHxFieldEditor.makeFor(duration, op);
        HxOp durationFeOp = op.make("duration", new OrdTarget(op, durationWbFE));
        HxOp durationOp = op.make("duration", new OrdTarget(durationFeOp, duration));
        BFacets durationEditorFacets = null;
        if (maxMillis > 0)
        {
          durationEditorFacets =  BFacets.make("min", BRelTime.make(1), "max", BRelTime.make(maxMillis), "showMilliseconds", BBoolean.TRUE);
        }
        else
        {
          durationEditorFacets =  BFacets.make("min", BRelTime.make(0), "showMilliseconds", BBoolean.TRUE);
        }
        durationOp.mergeFacets(durationEditorFacets);
        
        duration = (BRelTime) durationFE.fwSave(durationOp);
      }
      break;
    }
    // The duration is set before the value is saved, so if the value editor throws, the new
    // duration is already on the override.
    override.setDuration(duration);
    if (value != null)
    {
      BHxFieldEditor editor = BHxFieldEditor.makeFor(value, op);
      HxOp editorOp = op.make("value", new OrdTarget(op, value));
      editorOp.mergeFacets(op.getFacets());
      value = (BValue) editor.fwSave(editorOp);
      override.set("value", value);
    }
    return override;
  }

  /**
   * The base editor gets the request first; otherwise it is forwarded to the duration editor
   * through the nested "duration" op so that editor's own events reach it.
   */
  public boolean process(HxOp op) throws Exception 
  { 
    if  (super.process(op)) return true;
    BOverride override = (BOverride) op.get();
    BRelTime duration = override.getDuration(); 
    BWbFieldEditor durationWbFE = BWbFieldEditor.makeFor(duration, op);
    BHxFieldEditor durationFE = BHxFieldEditor.makeFor(duration, op);
    HxOp durationFeOp = op.make("duration", new OrdTarget(op, durationWbFE));
    HxOp durationOp = op.make("duration", new OrdTarget(durationFeOp, duration));

    return durationFE.process(durationOp);
  }
  /// END SPI ///
  
  private boolean makeSelect(HxOp op, long maxMillis, long durationMillis) throws Exception
  {
    // Presets longer than maxMillis are skipped, and permanent appears only when there is no
    // limit; e.g. maxMillis 1800000 gives 1 min, 15 min, 30 min and custom. Returns true when
    // durationMillis matched a written preset.
    HtmlWriter out = op.getHtmlWriter();
    out.w("<select onchange='").w(this.changeCommand.getInvokeCode(op)).w("'");
    out.attr(" name", op.scope("list"));
    out.attr(" id", op.scope("list")).w(">");
    boolean showAll = maxMillis <= 0;
    boolean selected = false;
    long testValue = 0;
    if (showAll)
    {
      out.w("<option ");
      if (durationMillis == testValue)
      {
        selected = true;
        out.w(" selected='selected'");
      }
      out.w("value='0'>").safe(lex("override.perm", op)).w("</option>");
    }
    testValue = 60000L;
    if (showAll || maxMillis >= testValue)
    {
      out.w("<option ");
      if (durationMillis == testValue)
      {
        selected = true;
        out.w(" selected='selected'");
      }
      out.w("value='1'>").safe(lex("override.min1", op)).w("</option>");
    }
    testValue = 900000L;
    if (showAll || maxMillis >= testValue)
    {
      out.w("<option ");
      if (durationMillis == testValue)
      {
        selected = true;
        out.w(" selected='selected'");
      }
      out.w("value='2'>").safe(lex("override.min15", op)).w("</option>");
    }
    testValue = 1800000L;
    if (showAll || maxMillis >= testValue)
    {
      out.w("<option ");
      if (durationMillis == testValue)
      {
        selected = true;
        out.w(" selected='selected'");
      }
      out.w("value='3'>").safe(lex("override.min30", op)).w("</option>");
    }
    testValue = 3600000L;
    if (showAll || maxMillis >= testValue)
    {
      out.w("<option ");
      if (durationMillis == testValue)
      {
        selected = true;
        out.w(" selected='selected'");
      }
      out.w("value='4'>").safe(lex("override.hour1", op)).w("</option>");
    }
    testValue = 7200000L;
    if (showAll || maxMillis >= testValue)
    {
      out.w("<option ");
      if (durationMillis == testValue)
      {
        selected = true;
        out.w(" selected='selected'");
      }
      out.w("value='5'>").safe(lex("override.hour2", op)).w("</option>");
    }
    testValue = 10800000L;
    if (showAll || maxMillis >= testValue)
    {
      out.w("<option ");
      if (durationMillis == testValue)
      {
        selected = true;
        out.w(" selected='selected'");
      }
      out.w("value='6'>").safe(lex("override.hour3", op)).w("</option>");
    }
    out.w("<option ");
    // Custom is the fallback, so a duration matching no shown preset, such as 45 minutes, selects
    // it and leaves its editor editable.
    if (!selected) out.w(" selected='selected'");
    out.w("value='7'>").safe(lex("override.custom", op)).w("</option>");
    out.w("</select>");
    
    return selected;
  }

  protected BHxOverrideFE()
  {
    // The command is registered so that its invoke code, written into the select's onchange, is
    // routed back to handle.
    registerEvent(this.changeCommand = new ChangeCommand(this));
  }

  public static final BHxOverrideFE INSTANCE = new BHxOverrideFE();

  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BHxOverrideFE.class);

  /**
   * Maps the chosen index to a duration, with the custom index starting at maxMillis (0 without a
   * limit), then refreshes the duration editor using the same facets as write.
   */
  public class ChangeCommand extends Command
  {
    public ChangeCommand(BHxView pView)
    {
      super(pView);
    }

    public void handle(HxOp op) throws Exception
    {
      BOverride override = (BOverride) op.get();
      long maxMillis = 0;
      try
      {
       maxMillis = override.getMaxOverrideDuration().getMillis();
      }
      catch (Throwable t)
      {
        maxMillis = 0;
        t.printStackTrace();
      }      
      int list = Integer.parseInt(op.getFormValue("list"));
      BRelTime duration = null;
      switch(list)
      {
      case 0:
        duration = BRelTime.make(0);
        break;
      case 1:
        duration = BRelTime.make(60000L);
        break;
      case 2:
        duration = BRelTime.make(900000L);
        break;
      case 3:
        duration = BRelTime.make(1800000L);
        break;
      case 4:
        duration = BRelTime.make(3600000L);
        break;
      case 5:
        duration = BRelTime.make(7200000L);
        break;
      case 6:
        duration = BRelTime.make(10800000L);
        break;
      default:
        duration = BRelTime.make(maxMillis);
        break;
      }
      BWbFieldEditor durationWbFE = BWbFieldEditor.makeFor(duration, op);
      HxOp durationFeOp = op.make("duration", new OrdTarget(op, durationWbFE));
      HxOp durationOp = op.make("duration", new OrdTarget(durationFeOp, duration));
      BFacets durationEditorFacets = null;
      if (maxMillis > 0)
      {
        durationEditorFacets =  BFacets.make("min", BRelTime.make(1), "max", BRelTime.make(maxMillis), "showMilliseconds", BBoolean.TRUE);
      }
      else
      {
        durationEditorFacets =  BFacets.make("min", BRelTime.make(0), "showMilliseconds", BBoolean.TRUE);
      }
      durationOp.mergeFacets(durationEditorFacets);
      // Presets leave the duration editor read-only; for index 7 it is updated once read-only,
      // then made editable and updated again, so the custom entry ends editable.
      durationOp.setReadonly(true);
      
      if (list == 7)
        {
          BHxRelTimeFE.INSTANCE.update(durationOp);
          durationOp.setReadonly(false);
        }
      BHxRelTimeFE.INSTANCE.update(durationOp);
    }

    public String getInvokeCode(HxOp pOp)
    {
      return super.getInvokeCode(pOp);
    }
  }
  
  /**
   * Reads key from the "control" lexicon for the op's context; every label in this editor comes
   * from here.
   */
  public String lex(String key, HxOp op)
  {
    return Lexicon.make("control",op).getText(key);

  }
  ChangeCommand changeCommand;
}
