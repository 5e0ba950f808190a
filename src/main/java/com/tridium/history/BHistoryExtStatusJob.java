/*
 * Runs as a background job that resolves each ord in a vector against the history service and sets
 * the resulting history extension's enabled flag to one requested value. doRun hands the work to a
 * minimum-priority JobThread, which calls run and then reports success or failure. doCancel sets a
 * shared canceled flag that run checks between extensions. A failure on one extension is logged
 * and the loop continues, but the job then fails at the end.
 */
package com.tridium.history;

import javax.baja.history.BHistoryService;
import javax.baja.history.ext.BHistoryExt;
import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.job.JobCancelException;
import javax.baja.naming.BOrd;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * <code>BHistoryExtStatusJob</code> enables or disables a set of
 * history extensions.
 */
public class BHistoryExtStatusJob extends BJob
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryExtStatusJob.class);

//////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////

  public BHistoryExtStatusJob(BHistoryService historyService, BVector extOrds, boolean enableExt)
  {
    this.historyService = historyService;
    this.extOrds = extOrds;
    this.enableExt = enableExt;
  }
  
  /**
   * This constructor leaves historyService null, so run rejects the job with
   * IllegalStateException.
   */
  public BHistoryExtStatusJob()
  {
  }

//////////////////////////////////////////////////////////////////
// BJob
//////////////////////////////////////////////////////////////////

  @Override
  public void doRun(Context cx)
  {
    thread = new JobThread(toPathString(), cx);
    thread.start();
  }

  /**
   * Enable or disable each history extension referenced in extOrds.
   */
  public void run(Context cx)
    throws Exception
  {
    if (historyService == null) throw new IllegalStateException("Must submit thru HistoryService.enable/disableExtensions()");
    if (canceled) throw new JobCancelException();

    boolean success = true;
    String enableText = enableExt ? "Enabling" :"Disabling";
    log().start(enableText + " Selected History Extensions");
    int iteration = 0;
    int total = extOrds.getSlotCount();
    // Progress is reported every BATCH_SIZE items. For example, 45 ords give 0, 44 and 88 percent
    // at iterations 0, 20 and 40.
    if (total <= 0) total = 1;// guard against divide by zero

    for (SlotCursor<Property> c = extOrds.getProperties(); c.next(BOrd.class); )
    {
      if (iteration%BATCH_SIZE==0)
      {
        progress((int)(((float)iteration/total)*100));
      }
      iteration ++;
      BOrd extOrd = (BOrd)c.get();
      BHistoryExt ext = null;
      try
      {
        ext = (BHistoryExt)extOrd.resolve(historyService).get();
        // Extensions that already have the requested state are not written.
        if (ext.getEnabled() != enableExt)
        {
          ext.setEnabled(enableExt);
        }
      }
      catch (Exception ex)
      {
        // ext is still null if resolve or the cast threw, so the message cannot name the
        // extension.
        log().failed("  Encountered Problem " + enableText + " " + ((ext!=null)?ext.getName():"an unknown history extension.  "), ex);
        success = false;
      }
      // Cancel is checked only after an extension is handled, so the current one always finishes.
      if (canceled) break;
    }
    
    if (canceled) throw new JobCancelException();

    if (success)
      log().success(enableText + " Selected History Extensions Complete");
    else
    {
      log().failed("Encountered Problems " + enableText + " Selected History Extensions");
      throw new Exception("Encountered Problems " + enableText + " Selected History Extensions");
    }
  }

  /**
   * Cancel the job.
   */
  public void doCancel(Context cx)
  {
    canceled = true;
    // The flag is set even when the job is not running, so a later run throws JobCancelException
    // before it touches any extension.
    if (getJobState().isRunning())
    {
      setJobState(BJobState.canceling);
      if (thread != null) thread.interrupt();
    }
  }

  class JobThread extends Thread
  {
    JobThread(String jobname, Context cx)
    {
      super(jobname);
      this.cx = cx;
      setPriority(Thread.MIN_PRIORITY);
    }

    public void run()
    {
      try
      {
        BHistoryExtStatusJob.this.run(cx);
        // Any throwable from run, including JobCancelException, skips success and goes to failed.
        success();
      }
      catch(Throwable e)
      {
        failed(e);
      }
    }

    Context cx;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static final int BATCH_SIZE = 20;
  BHistoryService historyService;
  BVector extOrds;
  boolean enableExt;
  boolean canceled = false;
  JobThread thread;
}
