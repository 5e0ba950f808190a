/*
 * Renders and saves an absolute-time filter in an Hx page. write emits an editor for the
 * time-range type, plus a hidden span holding a picker icon, a read-only preview box and a hidden
 * "range" form value. The picker command opens a dialog with min/max checkboxes and time editors.
 * On submit it rebuilds the range from a copy of the filter and pushes the new preview text and
 * encoded range back into the page. save reads the type and, only for timeRange, decodes that
 * hidden range, which makes the hidden field the state shared by write, the dialog and save.
 */
package com.tridium.smartTableHx.filter;

import com.tridium.bql.filter.BAbsTimeFilter;
import com.tridium.bql.util.BDynamicTimeRange;
import com.tridium.bql.util.BDynamicTimeRangeType;
import com.tridium.hx.fieldeditors.BHxAbsTimeFE;
import com.tridium.smartTableHx.BCommandEnablePolicy;
import com.tridium.smartTableHx.BHxSmartTableView;
import com.tridium.smartTableHx.SmartCommand;
import com.tridium.smartTableHx.tab.HxTabUtil;

import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.BHxView;
import javax.baja.hx.Command;
import javax.baja.hx.Dialog;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconModule;

public class BHxAbsTimeFilterFE
   extends BHxFilterFE
{
   public static final BHxAbsTimeFilterFE INSTANCE = new BHxAbsTimeFilterFE();
   
   public Type getType() { return TYPE; }

   public static final Type TYPE = Sys.loadType(BHxAbsTimeFilterFE.class);
   
   protected BHxAbsTimeFilterFE()
   {
	   // Registering the command as an event lets the icon's invoke code route back to this
	   // editor's PickerCommand.handle.
	   registerEvent(pickerCommand = new PickerCommand(this));
   }

   @Override
   public void write(HxOp op)
      throws Exception
   {
	   // Loads the smartTable script that the page-side handlers use.
	   op.addJavaScript(BOrd.make("module://smartTableHx/rc/smartTable.js"));
	   BAbsTimeFilter filter = (BAbsTimeFilter) op.get();
	
	   BDynamicTimeRange range = filter.getDynamicTimeRange(); 
	   
	   // Fresh range built from the filter's fixed start and end times
	   BDynamicTimeRange dynamicRange = BDynamicTimeRange.make(range.getFixedStartTime(), range.getFixedEndTime());
   
	   HtmlWriter out = op.getHtmlWriter();
	  
	   BHxFieldEditor timeRangeTypeEd = BHxFieldEditor.makeFor(filter.getTimeRangeType(), op);
	   // The type editor is scoped under "timeRangeType"; save builds the same scope so it reads
	   // the fields written here.
	   HxOp timeRangeTypeOp = op.make("timeRangeType", filter.getTimeRangeType(), null);

	   if (!op.canWrite())
	   {
	      timeRangeTypeOp.setReadonly(true);
	   }
	   timeRangeTypeEd.write(timeRangeTypeOp);
	   
	   //The picker is hidden until user selects timeRange radio button
	   out.w("<span ");
	   // Scoped ids let addEvent and setFormValue target this span and the preview box.
	   out.attr("name", op.scope("picker"));
	   out.attr("id", op.scope("picker"));
	   out.attr("style", "display:none;");
	   
	   out.w("> ");
	   
	   out.w("<span ");
	   out.w(" onclick='").w(pickerCommand.getInvokeCode(op)).w("'");
	   out.w(">");
	   HxUtil.makeImageJS(pickerCommand.getIcon(op), null, null, null, op);
	   out.w("</span> ");
	   
	   out.w("<input ");
	   out.attr("type", "text");
	   out.attr("size", "30");
	   out.attr("name", op.scope("preview"));
	   out.attr("id", op.scope("preview"));
	   // The preview text is empty unless updateField sees a timeRange type.
	   out.attr("value", updateField(dynamicRange,op));
	   out.attr("readonly", "readonly");
	   out.attr("locked", "locked");
	   out.w("/>");
	   
	   // Hidden field
	   // Used to access the current range
	   BHxSmartTableView.writeFormValue("range", dynamicRange.encodeToString(), op);
	   out.w("</span>");
	   // Ties the type editor's value field to the picker span through HxTabUtil, which is what
	   // controls the span's visibility.
	   HxTabUtil.addEvent("change", HxTabUtil.HIDE_ELEM,HxTabUtil.CALL_NOW,timeRangeTypeOp.scope("value"),op.scope("picker"),String.valueOf(0),op);
   }

   @Override
   public BObject save(HxOp op)
      throws Exception
   {
      //Read in the time range type
      BAbsTimeFilter filter = (BAbsTimeFilter) op.get();
      BHxFieldEditor timeRangeTypeEd = BHxFieldEditor.makeFor(filter.getTimeRangeType(), op);
      HxOp timeRangeTypeOp = op.make("timeRangeType", filter.getTimeRangeType(), null);
      // Recreates the editor and op written in write so the submitted type is parsed from the same
      // scoped fields.
      BDynamicTimeRangeType rangeType = (BDynamicTimeRangeType) timeRangeTypeEd.save(timeRangeTypeOp);
      
      
      // Only timeRange uses the picked dates. Any other type is rebuilt from the type alone, so
      // hidden dates are ignored.
      if (rangeType == BDynamicTimeRangeType.timeRange)
      {
         // The hidden value was set by write or by the picker's submit, and is decoded with the
         // default range's decoder.
         BDynamicTimeRange range = (BDynamicTimeRange) BDynamicTimeRange.DEFAULT.decodeFromString(op.getUnsafeFormValue("range"));
         filter.initFromDynamicTimeRange(range);
      }
      else
      {
         filter.initFromDynamicTimeRange(BDynamicTimeRange.make(rangeType));
      }
      
      // The filter from op.get() is changed in place and returned, whereas the picker works on a
      // copy.
      return filter;
   }
   
   
   public String updateField(BDynamicTimeRange range,HxOp op)
   {
      if (range.getRangeType() != BDynamicTimeRangeType.timeRange)
        return ("");
      else
        return (formatTimeRange(range.getFixedStartTime(), range.getFixedEndTime(),op));
   }
   
   /**
    * Open ends are shown as words from the bql lexicon. Example: a null start with a set end gives
    * "<epoch>  <to>  <end time>", with two spaces each side of the "to" text.
    */
   private String formatTimeRange(BAbsTime startTime, BAbsTime endTime,HxOp op)
   {
     StringBuffer s = new StringBuffer();
     if (startTime != null && !startTime.isNull())
       s.append(startTime.toString(op));
     else
       s.append(lex.getText("dynamicTimeRangeFE.epoch",op));
     
     s.append("  ").append(lex.getText("dynamicTimeRangeFE.to",op)).append("  ");
     
     if (endTime != null && !endTime.isNull())
       s.append(endTime.toString(op));
     else
       s.append(lex.getText("dynamicTimeRangeFE.now",op));
     
     return s.toString();
   }
   
   private SmartCommand pickerCommand;
   
   public class PickerCommand extends SmartCommand
   {
	 //Picker dialog that gets opened if user presses time icon
	 private PickerDialog dlg = new PickerDialog(this,getDisplayName(null));
	 public PickerCommand(BHxView view)
	 {
	   super(view);
	 }
	  
     @Override
     public String getName(HxOp op)
      {  return "timePicker"; }

      @Override
      public BCommandEnablePolicy getEnablePolicy()
      {  return BCommandEnablePolicy.always; }
     
      public void handle(HxOp op)
      throws Exception 
      {
        
        // The first invocation only opens the dialog. Submitting the dialog calls handle again,
        // and then isSubmit is true.
        if( !dlg.isSubmit(op))
        {
          dlg.open(op);
          return;
        }
        // Only reached once the dialog has been submitted
   
        BAbsTimeFilter filter = (BAbsTimeFilter) op.get();
        // Works on a copy, so only page form values change here; the filter itself changes only
        // when save runs.
        filter = (BAbsTimeFilter) filter.newCopy();
        
        // Forcing timeRange makes getDynamicTimeRange below produce a fixed range from the picked
        // times.
        filter.setTimeRangeType(BDynamicTimeRangeType.timeRange);
        
        // The "min" and "max" scopes match those written by the dialog, so the time editors parse
        // its fields.
        HxOp minOp = op.make("min",filter.getStartTime(),null);
        filter.set(BAbsTimeFilter.startTime, (BValue) BHxAbsTimeFE.INSTANCE.save(minOp));
        
        HxOp maxOp = op.make("max",filter.getEndTime(),null);
        filter.set(BAbsTimeFilter.endTime, (BValue) BHxAbsTimeFE.INSTANCE.save(maxOp));
        
        // Reads the backup values kept by the checkboxes' onclick and onload scripts, because an
        // unchecked or disabled checkbox submits nothing. A missing value means false.
        filter.setMinEnabled(op.getFormValue("minEnabledBackup") != null && op.getFormValue("minEnabledBackup").equals("true"));
        filter.setMaxEnabled(op.getFormValue("maxEnabledBackup") != null && op.getFormValue("maxEnabledBackup").equals("true"));
        
        op.getHtmlWriter();
        BDynamicTimeRange range = filter.getDynamicTimeRange();
        
        // Writes into the preview box and hidden range emitted by write, so the next save sees the
        // new range.
        setFormValue(op.scope("preview"), updateField(range,op), op);
        setFormValue(op.scope("range"), range.encodeToString(), op);
        
  
      }
      
      /**
       * Shows the min/max enable checkboxes and time editors for the range currently held in the
       * page.
       */
      public class PickerDialog
      extends Dialog
      {
        PickerDialog(Command handler, String title)
        {
          super(title, handler);
        }

        protected void writeContent(HxOp op)
           throws Exception
        {
           BAbsTimeFilter filter = (BAbsTimeFilter)op.get();
           // Read-only follows the flags of the slot holding the filter's parent in its
           // grandparent. The filter must therefore sit at least two levels deep.
           boolean readonly = Flags.isReadonly(filter.getParent().getParent(), filter.getParent().getPropertyInParent());
           // The dialog starts from the hidden range value rather than the stored filter, so an
           // earlier unsaved pick is shown again.
           BDynamicTimeRange range = (BDynamicTimeRange) BDynamicTimeRange.DEFAULT.decodeFromString(op.getUnsafeFormValue("range"));
           filter = (BAbsTimeFilter) filter.newCopy();
           filter.initFromDynamicTimeRange(range);
           HtmlWriter out = op.getHtmlWriter();

           HxOp minOp = op.make("min",filter.getStartTime(),null);
           out.w("<input ");
           out.attr("type", "checkbox");
           out.attr("name", op.scope("minEnabled"));
           out.attr("id", op.scope("minEnabled"));
           // Each click copies the checked state into the backup field that handle reads.
           out.attr("onclick", "hx.setFormValue('" + op.scope("minEnabledBackup") + "', this.checked);");
           if (filter.getMinEnabled()) 
           {
              // For an initially checked box, onload sets the backup to true, since onclick has
              // not fired yet.
              op.addOnload("hx.setFormValue('" + op.scope("minEnabledBackup") + "', 'true');");
              out.attr("checked", "on");
           }
           // A page that cannot be written, or a read-only slot, disables both the checkbox and
           // its time editor.
           if (!op.canWrite()||readonly)
           {
              minOp.setReadonly(true);
              out.attr("disabled", "disabled");
           }
           out.w("/>");
           out.safe(" " + PickerCommand.this.lexModule.getText("min",op));
   
           out.w("<span ");
           out.attr("style", "padding:2px");
           out.w(">&nbsp;");
           out.w("</span>");

           BHxAbsTimeFE.INSTANCE.write(minOp);

           HxOp maxOp = op.make("max",filter.getEndTime(),null);
           out.w("<br/>");
           out.w(" <input ");
           out.attr("type", "checkbox");
           out.attr("name", op.scope("maxEnabled"));
           out.attr("id", op.scope("maxEnabled"));
           out.attr("onclick", "hx.setFormValue('" + op.scope("maxEnabledBackup") + "', this.checked);");
           if (filter.getMaxEnabled()) 
           {
              op.addOnload("hx.setFormValue('" + op.scope("maxEnabledBackup") + "', 'true');");
              out.attr("checked", "on");
           }
           // Applies the same read-only rule as the min row.
           if (!op.canWrite()||readonly)
           {
              maxOp.setReadonly(true);
              out.attr("disabled", "disabled");
           }

           out.w("/>");
           out.safe(" " + PickerCommand.this.lexModule.getText("max",op) + " ");

           BHxAbsTimeFE.INSTANCE.write(maxOp);
        }
      }
   }
   
   /**
    * Lexicon of the bql module, which supplies the epoch, to and now words in formatTimeRange.
    */
   private static final LexiconModule lex = LexiconModule.make("bql");


}
