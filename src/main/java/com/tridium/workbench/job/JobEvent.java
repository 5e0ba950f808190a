package com.tridium.workbench.job;

import javax.baja.job.BJob;
import javax.baja.job.BJobService;
import javax.baja.naming.BISession;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;

/**
 * JobEvent is delivered to JobMonitor listeners any time there is
 * an event relevant to the UI process.
 *
 */
public class JobEvent
{
////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  public static final int SERVICE_ADDED  = 1;
  /**
   * These ids are separate from the BComponentEvent ids that JobMonitor tests against.
   */
  public static final int SERVICE_REMOVED = 2;
  public static final int JOB_ADDED      = 3;
  public static final int JOB_REMOVED    = 4;
  public static final int JOB_CHANGED    = 5;

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Construct for service added or removed.
   */
  public JobEvent(int id, BJobService service)
  {
    this.id             = id;
    this.service        = service;
    this.job            = null;
    this.componentEvent = null;
  }

  /**
   * Construct for job added, removed or changed.
   */
  public JobEvent(int id, BJob job, BComponentEvent componentEvent)
  {
    this.id             = id;
    // The job's parent is assumed to be its BJobService. A job with no parent gives a null
    // service, and the cast fails for any other parent type.
    this.service        = (BJobService)job.getParent();
    this.job            = job;
    this.componentEvent = componentEvent;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /**
   * Event id - SERVICE_ADDED, SERVICE_REMOVED, JOB_ADDED, JOB_REMOVED, or JOB_CHANGED
   */
  public int getId() { return id; }

  /**
   * The job service the event is from.
   */
  public BJobService getService() { return service; }

  /**
   * All job events are from job running in service - null for service added/removed
   */
  public BJob getJob() { return job; }

  /**
   * For job events, this is the component event - null for service added/removed
   */
  public BComponentEvent getComponentEvent() { return componentEvent; }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public String toString()
  {
    switch (id)
    {
      // The service cases format service and the job cases format job, because the other field may
      // be null.
      case SERVICE_ADDED  : return "ServiceAdded " + toString(service);
      case SERVICE_REMOVED: return "ServiceRemoved " + toString(service);
      case JOB_ADDED      : return "JobAdded " + toString(job);
      case JOB_REMOVED    : return "JobRemoved " + toString(job);
      case JOB_CHANGED    : return "JobChanged " + toString(job);
    }
    // Reached only for an id outside 1 to 5.
    return "JobEvent ????";
  }

  /**
   * Returns "??? [type]" when the component has no session. Throws if c is null.
   */
  String toString(BComponent c)
  {
    String prefix = "???";
    BISession session = c.getSession();
    if (session != null) prefix = "" + session.getNavOrd();
    return prefix + " [" + c.getType() + "]";
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  final int id;
  final BJobService service;
  final BJob job;
  final BComponentEvent componentEvent;
}
