/*
 * Shows a job's progress in an hx web dialog. A ProgressEvent command opens the dialog on its
 * first call and refreshes it on later submits. Opening asks the parent to submit a job and draws
 * an empty bar. Onload script then stores the job's handle ord and this dialog's handler id in
 * polled form fields and starts polling. On each update, updateContent looks up the job from the
 * ord and widens the bar, or, once the job is complete, stops polling, closes the dialog and
 * passes the job to the completion handler.
 */
package com.tridium.hx.progress;

import javax.baja.gx.BImage;
import javax.baja.hx.BHxView;
import javax.baja.hx.Command;
import javax.baja.hx.Dialog;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.util.Lexicon;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A dialog which displays the status of a Job.
 *
 */
public final class HxProgressJobDialog
  extends Dialog
{

  /**
   * Construction happens only through ProgressEvent, which passes itself as caller. The cancel
   * command is registered on the owner view so the Cancel button's script can reach it.
   */
  private HxProgressJobDialog(String title, BHxView owner, IHxProgressDialogParent parent, Command caller)
  {
    super(title, caller);
    this.title = title;
    this.parent = parent;
    this.cancelEvent = new CancelEvent(owner);
    owner.registerEvent(cancelEvent);
  }
  

  public String getTitle()
  {
    return title;
  }

  public void writeContent(HxOp op) throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    // The job is submitted each time the content is written, so every open starts a new job.
    BJob job = parent.submitJob(this, op);
    
    out.w("<div class='progressJobDialog-outer'>");    
      out.w("<div class='progressJobDialog'>");
      out.w("<div id='").w(op.scope("progbar")).w("' class='progressJobDialog-bar'></div>");
      out.w("</div>");
    out.w("</div>");
    
    StringBuffer buff = new StringBuffer();
    String value = job.getHandleOrd().toString();
    // Records the ord string so CancelEvent accepts only ords this dialog handed out. The same
    // string is removed when the job completes.
    submittedJobs.add(value);
    String name  = op.scope(JOB_NAME);
    buff.append("hx.setFormValue('").append(name).append("'").append(", '").append(value).append("');");
    buff.append("hx.addFormElementToPoll('").append(name).append("');");
    
    String eventName = op.scope(EVENT_NAME);
    // Posting the handler id lets updateContent ignore polls meant for other handlers.
    buff.append("hx.setFormValue('").append(eventName).append("'").append(", '").append(getHandler().getId()).append("');");
    buff.append("hx.addFormElementToPoll('").append(eventName).append("');");
        
    buff.append("hx.poll();"); //start polling once the page has loaded
    op.addOnload(buff.toString());
  }
    
  public void updateContent(HxOp op) throws Exception
  {
    //Only update if correct event ID posted in form.
    String eventId = op.getFormValue(EVENT_NAME);
    // A poll without this handler's id writes nothing and leaves the page unchanged.
    if(eventId == null) return;
    if(!eventId.equals( getHandler().getId())) return;
        
    String ordStr = op.getUnsafeFormValue(JOB_NAME);
    if(ordStr == null) return;
    BOrd  jobOrd = BOrd.make(ordStr);
    
    BJob job = null;
    try
    {
      // Resolves against the op's current object first, and if that throws, against the station.
      job = (BJob)jobOrd.get(op.get());
    }
    catch(Exception e) 
    { 
      job = (BJob)jobOrd.get( Sys.getStation(), op); 
    }
    if(job.getJobState().isComplete())
    {
      // Uses the raw posted string so it matches the value writeContent stored.
      submittedJobs.remove(ordStr);
      stopProgressBar(op);

      // The default handler is a FailureDialog. setJobCompleteHandler can replace it, or set it to
      // null so completion only closes the dialog.
      if (jobCompleteHandler != null)
      {
        jobCompleteHandler.invoke(job, op);
      }
    }
    else
    {
      int progress = job.getProgress();

      // Negative progress is clamped, so -1 renders as "0%". Values above 100 are not capped.
      if(progress < 0) progress = 0;
      
      HtmlWriter out = op.getHtmlWriter();
      
      out.w("var elem = document.getElementById('").w(op.scope("progbar")).w("');");
      // The null check skips the update if the bar element is no longer on the page.
      out.w("if (elem != null) elem.style.width='").w(progress).w("%';");      
    }
    
  }
  
  public Command[] getCommands()
  {
    return new Command[] { new ProgressCancel() };
  }

  public static ProgressEvent makeProgress(String title, BHxView owner, IHxProgressDialogParent parent)
  {
    return new ProgressEvent(title, owner, parent);
  }

  public static class ProgressEvent
    extends Command
  {
    private HxProgressJobDialog dlg;

    public ProgressEvent(String title, BHxView owner, IHxProgressDialogParent parent)
    {
      super(owner);
      dlg = new HxProgressJobDialog(title, owner, parent, this);
    }

    public void handle(HxOp op) throws Exception
    {
      // A call that is not a dialog submit opens the dialog, and later submits refresh it.
      if (!dlg.isSubmit(op))
      {
        dlg.open(op);
      }
      else
        refresh(op);
    }

    public void setJobCompleteHandler(IJobCompleteHandler jobCompleteHandler)
    {
      dlg.jobCompleteHandler = jobCompleteHandler;
    }
    
    public HxProgressJobDialog getDialog()
    {
      return dlg;
    }
  }

  private CancelEvent cancelEvent;
  /**
   * Shared by writeContent, updateContent and CancelEvent across requests, hence the synchronized
   * wrapper.
   */
  private final Set submittedJobs = Collections.synchronizedSet(new HashSet());

  /**
   * Written under op.scope names in the page and read back through form values.
   */
  private static final String JOB_NAME = "job";
  private static final String EVENT_NAME = "job-event-id";

  private class CancelEvent
    extends Command
  {
    private CancelEvent(BHxView owner)
    {
      super(owner);
    }

    public void handle(HxOp op) throws Exception
    {
      //force job cancel
      String ordStr = op.getUnsafeFormValue(JOB_NAME);
      // Ords not submitted here, or already removed on completion, are ignored, so a posted value
      // can't cancel an unrelated job.
      if(ordStr == null || !submittedJobs.contains(ordStr)) return;
      BOrd  jobOrd = BOrd.make(ordStr);
     
      BJob job = null;
      try
      {
        job = (BJob)jobOrd.get(op.get());
      }
      catch(Exception e) { job = (BJob)jobOrd.get( Sys.getStation(), op); }
      
      job.cancel();
      
      // Starts another poll so updateContent sees the job's new state.
      op.getHtmlWriter().w("hx.poll();");     
      
    }
  }
  
  private class ProgressCancel
    extends Dialog.Cancel
  {
    public ProgressCancel() {}
    
    public String getDisplayName(HxOp op)
    {
      return Lexicon.make("hx", op).getText("cancel");
    }
    
    /**
     * The button runs the registered CancelEvent's script rather than only closing the dialog.
     */
    public String getInvokeCode(HxOp op)
    {
      return cancelEvent.getInvokeCode(op);
    }
  }

  private void stopProgressBar(HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    String name = op.scope(JOB_NAME);
    // Both fields leave the poll set before the dialog closes, so no further updates are requested
    // for this job.
    out.w("hx.removeFormElementFromPoll('").w(name).w("');");
    String eventName = op.scope(EVENT_NAME);
    out.w("hx.removeFormElementFromPoll('").w(eventName).w("');");
    out.w("if(document.getElementById('").w(op.scope("progbar")).w("') != null)");
    out.w("hx.closeDialog(null,null,null);");
  }
  
  public interface IJobCompleteHandler
  {
    public void invoke(BJob job, HxOp op) throws Exception;
  }
    
  private static class FailureDialog
    extends Dialog
    implements IJobCompleteHandler
  {
    private FailureDialog(Command cmd)
    {
      super("Error", cmd);
    }
      
    protected void writeContent(HxOp op)
      throws Exception
    { 
      HtmlWriter out = op.getHtmlWriter();
      
      HxUtil.makeImageJS(BImage.make(BOrd.make("module://icons/x32/error.png")), null,"failed", op);
      out.w("Task failed!");
    }
    
    public Command[] getCommands()
    {
      return new Command[] { getHandler() };
    }
    
    /**
     * Only the failed state opens the error dialog; any other completed state shows nothing.
     */
    public void invoke(BJob job, HxOp op) throws Exception
    {
      if (job.getJobState().equals(BJobState.failed))
      {
        open(op);
      }
    }
  }
  
  private class Ok
    extends Dialog.Cancel
  {
    private Ok() { super(); }
    
    public String getDisplayName(HxOp op)
    {
      return Lexicon.make("hx",op).getText("ok");
    }            
  }
  
  private String title;
  private IHxProgressDialogParent parent;

  /**
   * Default completion handler, closed by an OK button.
   */
  private IJobCompleteHandler jobCompleteHandler = new FailureDialog(new Ok());

  public interface IHxProgressDialogParent
  {
    /**
     * Must start the job and return it, since its handle ord drives both polling and cancel.
     */
    public BJob submitJob(HxProgressJobDialog dialog, HxOp op);
  }
}
