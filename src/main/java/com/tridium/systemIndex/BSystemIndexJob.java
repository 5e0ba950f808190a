/*
 * Defines a Niagara job type for the system index that keeps its log capped at a size read once
 * from the system property systemIndex.job.logLimit, defaulting to 10000. The job applies that cap
 * in both constructors and again after every log reset. Before each submission it disposes of
 * enough older, non-running jobs of the same type under the job service to make room for the new
 * one. It also carries two SystemIndexLog implementations. One discards every call. The other
 * forwards each call to a BJob, so indexing code can report progress and messages without knowing
 * whether a job is attached.
 */
package com.tridium.systemIndex;

import com.tridium.sys.service.ServiceManager;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.job.BJob;
import javax.baja.job.BJobService;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The jobName property declared here is what toString returns, so it is the text shown for the
 * job; the no-arg constructor leaves it at "System Index".
 */
@NiagaraType
@NiagaraProperty(
  name = "jobName",
  type = "String",
  defaultValue = "System Index",
  flags = 7
)
public final class BSystemIndexJob
  extends BJob
{

//region Property "jobName"

  /**
   * Slot for the <code>jobName</code> property.
   * @see #getJobName
   * @see #setJobName
   */
  public static final Property jobName = newProperty(7, "System Index", null);

  /**
   * Get the <code>jobName</code> property.
   * @see #jobName
   */
  public String getJobName() { return getString(jobName); }
  
  /**
   * Set the <code>jobName</code> property.
   * @see #jobName
   */
  public void setJobName(String v) { setString(jobName, v, null); }

//endregion Property "jobName"

//region Type

  @Override
  public Type getType() { return TYPE; }

  /**
   * getType returns this Type, which is loaded once for the class.
   */
  public static final Type TYPE = Sys.loadType(BSystemIndexJob.class);

//endregion Type

//region Fields

  static class DefaultSystemIndexLog implements SystemIndexLog
  {

    /**
     * Ignores the other log entirely, so combining into this log never copies anything.
     */
    @Override
    public void combine(SystemIndexLog log)
    {
      // no-op
    }

    @Override
    public boolean isLoggingEnabled()
    {
      // Reports logging as off; every other method of this class discards its arguments, so
      // nothing is recorded, forwarded or thrown.
      return false;
    }

    @Override
    public boolean isLoggingIndividualEntityRecords()
    {
      // Always false, independent of any setting, because there is nowhere to record entity
      // records.
      return false;
    }

    @Override
    public void setLimit(int limit)
    {
      // No-op
    }

    @Override
    public void progress(int percent)
    {
      // No-op
    }

    @Override
    public void start(String nonLocalizedMessage)
    {
      // No-op
    }

    @Override
    public void start(String lexModule, String lexKey, String[] lexArgPatterns)
    {
      // No-op
    }

    @Override
    public void endSuccess(String nonLocalizedAppendText)
    {
      // No-op
    }

    @Override
    public void endSuccess(String appendLexModule, String appendLexKey, String[] appendLexArgPatterns)
    {
      // No-op
    }

    @Override
    public void endSuccess()
    {
      // No-op
    }

    @Override
    public void endFailed(String nonLocalizedAppendText, Throwable exception)
    {
      // No-op
    }

    @Override
    public void endFailed(String appendLexModule, String appendLexKey, String[] appendLexArgPatterns, Throwable exception)
    {
      // No-op
    }

    @Override
    public void endFailed(Throwable exception)
    {
      // No-op
    }

    @Override
    public void endFailed(String nonLocalizedAppendText)
    {
      // No-op
    }

    @Override
    public void endFailed(String appendLexModule, String appendLexKey, String[] appendLexArgPatterns)
    {
      // No-op
    }

    @Override
    public void message(String nonLocalizedMessage)
    {
      // No-op
    }

    @Override
    public void message(String lexModule, String lexKey, String[] lexArgPatterns)
    {
      // No-op
    }

    @Override
    public void message(String lexModule, String lexKey, String lexArgPattern)
    {
      // No-op
    }

    @Override
    public void message(String lexModule, String lexKey)
    {
      // No-op
    }

    @Override
    public void success(String nonLocalizedMessage)
    {
      // No-op
    }

    @Override
    public void success(String lexModule, String lexKey, String lexArgPattern)
    {
      // No-op
    }

    @Override
    public void success(String lexModule, String lexKey)
    {
      // No-op
    }

    @Override
    public void success(String lexModule, String lexKey, String[] lexArgPatterns)
    {
      // No-op
    }

    @Override
    public void failed(String nonLocalizedMessage)
    {
      // No-op
    }

    @Override
    public void failed(String lexModule, String lexKey, String[] lexArgPatterns)
    {
      // No-op
    }

    @Override
    public void failed(String lexModule, String lexKey, String lexArgPattern)
    {
      // No-op
    }

    @Override
    public void failed(String lexModule, String lexKey)
    {
      // No-op
    }

    @Override
    public void failed(String msg, Throwable exception)
    {
      // No-op
    }

    @Override
    public void failed(String lexModule, String lexKey, String[] lexArgPatterns, Throwable exception)
    {
      // No-op
    }

    @Override
    public void failed(String lexModule, String lexKey, String lexArgPattern, Throwable exception)
    {
      // No-op
    }

    @Override
    public void failed(String lexModule, String lexKey, Throwable exception)
    {
      // No-op
    }
  }


  /**
   * Forwards each logging call to the log of the wrapped BJob and progress to the job itself, so
   * everything reported appears in that job's log.
   */
  static class JobSystemIndexLog implements SystemIndexLog
  {

    /**
     * job must not be null, since every method except the two flag getters dereferences it.
     */
    public JobSystemIndexLog(BJob job, boolean logIndividualEntityRecords) {
      this.job = job;
      this.logIndividualEntityRecords = logIndividualEntityRecords;
    }


    @Override
    public void combine(SystemIndexLog log)
    {
      // Copies only from another job-backed log; any other SystemIndexLog, including the
      // discarding one, is silently ignored.
      if (log instanceof JobSystemIndexLog) {
        BJob otherJob = ((JobSystemIndexLog)log).job;
        // The count is read once before the loop, so combining a log with itself appends its
        // current entries a single time: a log with 3 entries ends with 6, subject to its limit,
        // rather than looping forever.
        final int size = otherJob.log().size();
        for(int i = 0; i < size; ++i)
        {
          this.job.log().add(otherJob.log().getItem(i));
        }
      }
    }


    @Override
    public boolean isLoggingEnabled()
    {
      // Always true for this class, so callers that check the flag will send their messages to the
      // job log.
      return true;
    }


    @Override
    public boolean isLoggingIndividualEntityRecords()
    {
      // Set only by the constructor; it governs whether per-entity records are wanted, not whether
      // logging happens at all.
      return this.logIndividualEntityRecords;
    }

    @Override
    public void setLimit(int limit)
    {
      // Changes the cap of the wrapped job's log, overriding the LOG_LIMIT that BSystemIndexJob
      // sets for its own instances.
      job.log().setLimit(limit);
    }


    @Override
    public void progress(int percent)
    {
      // Progress goes to the job, not to its log, so it updates the job's progress rather than
      // adding a log entry.
      job.progress(percent);
    }


    @Override
    public void start(String nonLocalizedMessage)
    {
      job.log().start(nonLocalizedMessage);
    }


    @Override
    public void start(String lexModule, String lexKey, String[] lexArgPatterns)
    {
      job.log().start(lexModule, lexKey, lexArgPatterns);
    }


    @Override
    public void endSuccess(String nonLocalizedAppendText)
    {
      job.log().endSuccess(nonLocalizedAppendText);
    }


    @Override
    public void endSuccess(String appendLexModule, String appendLexKey, String[] appendLexArgPatterns)
    {
      job.log().endSuccess(appendLexModule, appendLexKey, appendLexArgPatterns);
    }


    @Override
    public void endSuccess()
    {
      job.log().endSuccess();
    }


    @Override
    public void endFailed(String nonLocalizedAppendText, Throwable exception)
    {
      job.log().endFailed(nonLocalizedAppendText, exception);
    }


    @Override
    public void endFailed(String appendLexModule, String appendLexKey, String[] appendLexArgPatterns, Throwable exception)
    {
      job.log().endFailed(appendLexModule, appendLexKey, appendLexArgPatterns, exception);
    }


    @Override
    public void message(String nonLocalizedMessage)
    {
      job.log().message(nonLocalizedMessage);
    }


    @Override
    public void message(String lexModule, String lexKey, String[] lexArgPatterns)
    {
      job.log().message(lexModule, lexKey, lexArgPatterns);
    }


    @Override
    public void success(String nonLocalizedMessage)
    {
      job.log().success(nonLocalizedMessage);
    }


    @Override
    public void success(String lexModule, String lexKey, String[] lexArgPatterns)
    {
      job.log().success(lexModule, lexKey, lexArgPatterns);
    }


    @Override
    public void failed(String nonLocalizedMessage)
    {
      job.log().failed(nonLocalizedMessage);
    }


    @Override
    public void failed(String lexModule, String lexKey, String[] lexArgPatterns)
    {
      job.log().failed(lexModule, lexKey, lexArgPatterns);
    }


    @Override
    public void failed(String msg, Throwable exception)
    {
      job.log().failed(msg, exception);
    }


    @Override
    public void failed(String lexModule, String lexKey, String[] lexArgPatterns, Throwable exception)
    {
      job.log().failed(lexModule, lexKey, lexArgPatterns, exception);
    }

    private BJob job;
    /**
     * Only read back through isLoggingIndividualEntityRecords; this class itself never writes
     * per-entity records.
     */
    private boolean logIndividualEntityRecords; // log records for each individual Entity qualified as part of an index
  }

//endregion Fields

//region Lifecycle

  /**
   * No-arg constructor.
   */
  public BSystemIndexJob() {
	// Caps the log at creation so a long index run cannot grow it without bound.
	log().setLimit(LOG_LIMIT);
  }
  
  /**
   * The <code>name</code> parameter is the name of the job.
   */
  public BSystemIndexJob(String name) {
    // Sets the name before capping the log; the two steps are independent, so their order does not
    // matter.
    setJobName(name);
    log().setLimit(LOG_LIMIT);
  }

  @Override
  public void resetLog()
  {
    // The base reset runs first and the cap is reapplied afterwards, so a reset log keeps the same
    // limit the constructors set.
    super.resetLog();
    log().setLimit(LOG_LIMIT);
  }

  @Override
  public BOrd submit(Context cx) {
	// dispose of finished old jobs so no more than the per-type maximum are kept
	BComponent jobService = (BComponent)(Object)BJobService.getService();
	// The lock is static, so submissions from all instances are serialized and two of them cannot
	// both count and dispose from the same list of old jobs.
	synchronized(cleanupLock) {
	  // Lists only the children of type BSystemIndexJob under the job service, so other job types
	  // are never disposed here.
	  final BJob[] oldJobs = (BJob[])jobService.getChildren(BSystemIndexJob.class);
	  if (oldJobs != null) {
		// The + 1 leaves room for the job being submitted: with a maximum of 10 and 12 existing
		// jobs, 3 are disposed, leaving 9 plus the new one.
		int numShouldDispose = oldJobs.length - ServiceManager.jobMaxCountPerType + 1;
		if (numShouldDispose > 0) {
		  int deleteCount = 0;
		  // Scans in child order and disposes the earliest eligible jobs first. Running jobs and
		  // jobs whose state is unknown are skipped, so fewer than numShouldDispose may be removed
		  // when too few have finished.
		  for (int i=0; i<oldJobs.length && deleteCount<numShouldDispose; i++) {
			BJobState jobState = oldJobs[i].getJobState();
			if (jobState != BJobState.running && jobState != BJobState.unknown) {
			  oldJobs[i].dispose();
			  deleteCount++;
			}
		  }
		}
	  }
	}
	// Submission happens after the lock is released, so only the cleanup is serialized.
	return super.submit(cx);
  }

  /**
   * A shared monitor used only by submit to guard the cleanup of old jobs.
   */
  private static final Object cleanupLock = new Object();

  /**
   * Read once at class load inside doPrivileged; Integer.getInteger returns 10000 when the
   * property is absent or not a valid integer.
   */
  private static final int LOG_LIMIT = AccessController.doPrivileged((PrivilegedAction<Integer>)() -> Integer.getInteger("systemIndex.job.logLimit", 10000));
//endregion Lifecycle

//region Action Implementations

  /**
   * Perform this job.
   */
  @Override
  public void doRun(Context cx) throws Exception {
  }
  
  /**
   * Cancel this job.
   */
  @Override
  public void doCancel(Context cx) throws Exception {
  }
  
//endregion Action Implementations

//region Miscellaneous

  @Override
  public String toString(Context cx) {
  	// Shows the job by its jobName, so renaming the job through setJobName changes how it is
  	// displayed.
  	return getJobName();
  }
  
  /**
   * Returns the Icon for this bean.
   */
  @Override
  public BIcon getIcon()
  {
    return icon;
  }
  /**
   * Loaded once and shared by all instances through getIcon.
   */
  private static final BIcon icon = BIcon.std( "index.png" );


//endregion Miscellaneous

}
