package com.tridium.exporttags;

import com.tridium.data.BDataTable;
import com.tridium.exporttags.util.ExportTagUtil;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.TableCursor;
import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.job.JobLog;
import javax.baja.job.JobLogItem;
import javax.baja.naming.BOrd;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Base class for join jobs. Runs the job's work asynchronously and
 * provides conversion of the job log to and from a table.
 */
public abstract class BJoinJob
    extends BJob
    implements Runnable
{
  public final static Property    currentProgress = newProperty(5,"",null);
  public       String  getCurrentProgress() { return getString(currentProgress); }
  public       void    setCurrentProgress(String v)         { setString(currentProgress, v, null); }

  /**
   * Default keeps 600 log items; the facets allow -1 through 10000.
   */
  public final static Property logLimit = newProperty(1, 600,
    BFacets.make(
      BFacets.make("min",-1),
      BFacets.make("max",10000)));
  public int getLogLimit() { return getInt(logLimit); }
  public void setLogLimit(int v) { setInt(logLimit, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public final static Type  TYPE = Sys.loadType(BJoinJob.class);

  ////////////////////////////////////////////////////////////////
  // Abstract Job Definitions
  ////////////////////////////////////////////////////////////////
  @Override
  public void doCancel(Context cx)
    throws Exception
  {
    // Only a running job moves to canceling; run() sees that state after run(cx) returns and
    // reports canceled instead of success.
    if( getJobState().isRunning())
      setJobState(BJobState.canceling);
  }

  /**
   * Stores the context and hands the execution off through postAsync();
   * the actual work is done in run(Context).
   *
   * @param cx context
   * @throws Exception
   */
  @Override
  public void doRun(Context cx)
    throws Exception
  {
    //Set the current context and begin the posting to the thread pool
    this.cx = cx;
    // doRun returns as soon as the work is posted; the job state is settled later by run().
    postAsync();
    return;
  }

  /**
   * Distributes the execution of this job to the thread pool.
   */
  protected abstract void postAsync();

  /**
   * Volatile because doRun stores it on the submitting thread and run() reads it on a pool thread.
   */
  private volatile Context cx;

  /**
   * Runs the job with the stored context and sets the final job state.
   */
  @Override
  public final void run()
  {
    try
    {
      // The limit is read when the work starts, so later changes to logLimit do not affect a
      // running job.
      log().setLimit(getLogLimit());
      run(cx);
      if(getJobState() == BJobState.canceling)
        canceled();
      else
        success();
    }
    catch (Throwable e)
    {
      // Any Throwable, including errors, ends the job as failed rather than leaving it running.
      failed(e);
      if (ExportTagUtil.log.isTraceOn())
        ExportTagUtil.log.trace("Join Job Failed", e);
    }
  }

  /**
   * Run Method. Has the context, and passes any thrown exceptions to the initial error handling method
   * @param cx context
   */
  public abstract void run(Context cx) throws Exception;

  /**
   * Creates a job Log from the associated logging exportJobLogToTable
   * @return the log read, or an empty log on error
   */
  public JobLog readJoinJobLog()
  {
    JobLog log = new JobLog();
    try
    {
      // The job log is fetched through a bql query on the job's handle ord, so it also works
      // against a remote job.
      BOrd ord = createExportJobToTableOrd(getHandleOrd());
      BITable<?> logTable = (BITable)ord.get(this);
      return createJobLog(logTable);
    }
    catch (Exception e)
    {
      // Failures are only printed; the caller still gets an empty log, never an exception.
      e.printStackTrace();
    }
    return log;
  }

  /**
   * Builds the ord that exports the log of the given job as a table
   */
  static BOrd createExportJobToTableOrd(BOrd jobOrd)
  {
    // Appends the query to the job ord, e.g.
    // "<jobOrd>|bql:exportTags:JoinJob.exportJobLogToTable()".
    return BOrd.make(jobOrd + "|bql:exportTags:JoinJob.exportJobLogToTable()");
  }

  /**
   * Creates a JobLog from the ITable
   * @param table table holding encoded log items in its first column
   * @return the decoded log
   * @throws Exception
   */
  static JobLog createJobLog(BITable<?> table)
    throws Exception
  {
    // A table with no columns yields an empty log.
    JobLog log = new JobLog();
    //No columns? return an empty log
    if(table.getColumns().size() > 0 )
    {
      //Only have the one col
      Column col = table.getColumns().get(0);

      // Each row's first cell holds one encoded JobLogItem; the cursor is closed even if decoding
      // throws.
      try(TableCursor<?> c = table.cursor() )
      {
        while( c.next() )
          log.add(JobLogItem.decode(c.cell(col).toString()));
      }
    }
    return log;
  }

  /**
   * Stores Job logging to a table
   * @param job
   * @return table with one encoded log item per row
   */
  public static BITable<?> exportJobLogToTable(BObject job)
  {
    // Throws ClassCastException when the argument is not a BJob.
    JobLog log = ((BJob)job).log();
    BDataTable table = new BDataTable();
    // A single string column, matching what createJobLog reads back.
    table.addColumn("log", BString.TYPE, 0, BFacets.NULL);
    table.startRows();
    for( JobLogItem item : log.getItems() )
    {
      table.startRow();
      table.set(item.encode(), BFacets.NULL);
      table.endRow();
    }
    table.endRows();
    return table;
  }
}
