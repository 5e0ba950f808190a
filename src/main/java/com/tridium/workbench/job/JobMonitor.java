/*
 * A daemon thread compares connected fox sessions against its own Session list once a second. It
 * registers new sessions by resolving and subscribing to their JobService, and unregisters
 * disconnected ones. Push events from those subscriptions flow through MySubscriber into
 * handleComponentEvent, which turns them into JobEvents for listeners. It also subscribes to added
 * jobs, opens a notification pane when a job reaches success or failed, and forwards BNotification
 * values to NotificationQueue. Widgets read the services of registered sessions through list. The
 * sessions and listeners arrays are read through trimmed snapshots, and their contents are also
 * shown on a spy page.
 */
package com.tridium.workbench.job;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.sys.Nre;
import com.tridium.ui.theme.Theme;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.gx.BImage;
import javax.baja.job.BJob;
import javax.baja.job.BJobService;
import javax.baja.job.BJobState;
import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.Array;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Subscriber;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.BNotification;
import javax.baja.workbench.BWbProfile;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.kiosk.BKioskProfile;
import javax.baja.workbench.util.BNotifyPane;

/**
 * JobMonitor is used to discover job services running inside the Workbench
 * process.  It uses a background thread to repeatedly check the session
 * manager to detect connected and disconnected fox sessions.  For each
 * fox session, a subscription is setup to receive component push events
 * for the BJobService and its children.
 *
 * This class also provides the support for JobListeners to be notified
 * of job activities.
 *
 */
public class JobMonitor
  extends Thread
{

////////////////////////////////////////////////////////////////
// Life cycle
////////////////////////////////////////////////////////////////

  /**
   * Get or crate (lazy init) the singleton monitor.
   */
  public static JobMonitor get()
  {
    // The monitor is created and its thread started on first use. Calling init directly sets it up
    // ahead of time.
    if (monitor == null)
    {
      System.out.println("*** JobMonitor lazy init ***");
      init();
    }
    return monitor;
  }

  /**
   * Initialize the singleton.
   */
  public static void init()
  {
    monitor = new JobMonitor();
    monitor.start();
  }

  /**
   * Constructor.
   */
  JobMonitor()
  {
    super(Nre.mainThreadGroup, "Ui:JobMonitor");
    // As a daemon, the never-ending loop does not keep the VM alive. The spy entry exposes the
    // session and listener tables for diagnostics.
    setDaemon(true);
    Spy.ROOT.add("jobMonitor", new MySpy());
  }

  /**
   * Main background loop.
   */
  public void run()
  {
    // Each pass sleeps one second and then scans, so a new session is picked up within about a
    // second. Any Throwable from a pass is printed and the loop carries on.
    while(true)
    {
      try
      {
        Thread.sleep(1000);
        scan();
      }
      catch(Throwable e)
      {
        e.printStackTrace();
      }
    }
  }

////////////////////////////////////////////////////////////////
// Scan
////////////////////////////////////////////////////////////////

  /**
   * Main scan to detect connected and disconnected sessions.
   */
  void scan()
  {
    // connected sessions
    BFoxSession[] foxSessions = BFoxSession.list();
    // Sessions are matched to fox sessions by identity. Sessions that failed registration stay in
    // the array, so a connected fox session whose registration failed is not retried until it
    // disconnects.
    Session[] mySessions = sessions.trim();
    for (int i=0; i<foxSessions.length; ++i)
    {
      BFoxSession fox = foxSessions[i];
      if (!fox.isConnected()) continue;

      boolean found = false;
      for (int j=0; j<mySessions.length; ++j)
      {
        if (fox == mySessions[j].foxSession)
        {
          found = true;
          break;
        }
      }
      if (!found) register(fox);
    }

    // disconnected sessions
    mySessions = sessions.copy().trim();
    for (int i=0; i<mySessions.length; ++i)
      if (!mySessions[i].foxSession.isConnected())
        unregister(mySessions[i]);
  }

  /**
   * Register new fox session and start pushing BJobService.
   */
  void register(BFoxSession fox)
  {
    if (log.isLoggable(Level.FINE))
      log.fine("register " + fox);

    // The session is added before the lookup, so a failure still records it with error set. If
    // resolving fails, service stays null and list skips it.
    Session session = new Session();
    session.foxSession = fox;
    sessions.add(session);

    try
    {
      session.service = (BJobService)BOrd.make("service:baja:JobService").get(fox);
      // The slots of the service and of each child component are loaded so its jobs are present
      // before subscribing and before listeners reload from list.
      session.service.loadSlots();
      SlotCursor<Property> c = session.service.getProperties();
      while (c.nextComponent())
        ((BComponent)c.get()).loadSlots();

      subscriber.subscribe(session.service, 1);
      // SERVICE_ADDED fires only after resolution and subscription have both succeeded.
      jobEvent(new JobEvent(JobEvent.SERVICE_ADDED, session.service));
    }
    catch (Throwable e)
    {
      log.log(Level.SEVERE, "Cannot register: " + e);
      session.error = true;
    }
  }

  /**
   * Unregister disconnected session.
   */
  void unregister(Session session)
  {
    try
    {
      if (log.isLoggable(Level.FINE))
        log.fine("unregister " + session.foxSession);

      // Removal and SERVICE_REMOVED come first. The finally block unsubscribes the children and
      // the service even if those steps throw. If registration never resolved a service, the event
      // carries a null service and nothing is unsubscribed.
      sessions.remove(session);
      jobEvent(new JobEvent(JobEvent.SERVICE_REMOVED, session.service));
    }
    catch (Throwable e)
    {
      log.log(Level.SEVERE, "unregister", e);
    }
    finally
    {
      if (session.service != null)
      {
        BComponent[] jobs = session.service.getChildren(BComponent.class);
        for (BComponent child : jobs)
          subscriber.unsubscribe(child);
        subscriber.unsubscribe(session.service);
      }
    }
  }

////////////////////////////////////////////////////////////////
// Component Events
////////////////////////////////////////////////////////////////

  /**
   * Handle a component event received via push subscription
   * to a session's BJobService.
   */
  void handleComponentEvent(BComponentEvent event)
  {
    // handle job state changes
    if (event.getId() == 0
    &&  event.getSourceComponent() instanceof BJob)
    {
      // Every change on a job fires JOB_CHANGED. When the changed slot is jobState and the new
      // value is success or failed, a notification pane opens as well.
      BJob job = (BJob)event.getSourceComponent();
      jobEvent(new JobEvent(JobEvent.JOB_CHANGED, job, event));
      if (event.getSlot() == BJob.jobState)
      {
        BJobState state = (BJobState)event.getValue();
        if (state == BJobState.success || state == BJobState.failed)
          notify(job);
      }
      return;
    }

    // job added
    if (event.getId() == 1
    &&  event.getValue() instanceof BJob)
    {
      BJob job = (BJob)event.getValue();
      // An added job is subscribed so that its later changes arrive here. If it is already in
      // success or failed when added, the notification opens at once.
      subscriber.subscribe(job);
      jobEvent(new JobEvent(JobEvent.JOB_ADDED, job, event));
      BJobState state = job.getJobState();
      if (state == BJobState.success || state == BJobState.failed)
        notify(job);
      return;
    }

    // job removed
    if (event.getId() == 2
    &&  event.getValue() instanceof BJob)
    {
      BJob job = (BJob)event.getValue();
      jobEvent(new JobEvent(JobEvent.JOB_REMOVED, job, event));
      // Listeners hear JOB_REMOVED before the job is unsubscribed.
      subscriber.unsubscribe(job);
      return;
    }

    // notification
    if (event.getId() == 5
    &&  event.getValue() instanceof BNotification)
    {
      // The source component is pickled into the facets passed as context to the handler.
      // NotificationQueue may still drop the notification by vmUuid.
      BNotification notify = (BNotification)event.getValue();
      NotificationQueue.enqueue(notify,
        BFacets.makePickle(BFacets.DEFAULT, event.getSourceComponent()));
    }
  }

////////////////////////////////////////////////////////////////
// Notification
////////////////////////////////////////////////////////////////

  void notify(BJob job)
  {
    // no notification if in kiosk mode
    BWidgetShell[] shells = BWidget.getApplication().getShells();
    // Nothing is shown if any open Workbench shell uses a kiosk profile.
    for (int i=0; i<shells.length; ++i)
      if ((shells[i] instanceof BWbShell))
      {
        BWbProfile profile = ((BWbShell)shells[i]).getProfile();
        if (profile instanceof BKioskProfile) return;
      }

    // build up the notification pane
    BLabel station = null;
    // The station line is optional. Any exception while reading the service, host or fox session
    // leaves station null, and the line is left out.
    try
    {
      BJobService service = (BJobService)job.getParent();
      BHost host = service.getHost();
      BFoxSession session = (BFoxSession)service.getSession();
      station = new BLabel(session.getStationName() + " on " + host.getNavDisplayName(null));
      station.setForeground(Theme.widget().getControlShadow());
    }
    catch (Exception e){}

    BLabel name = new BLabel(BImage.make(job.getIcon()), job.toString(null));
    name.setFont(Theme.widget().getBoldText());
    // The status row pairs the state's icon from stateToIcon with the state's text.
    BLabel status = new BLabel(stateToIcon(job.getJobState()), job.getJobState().toString());
    BGridPane grid = new BGridPane(1);
    grid.add(null, name);
    grid.add(null, status);
    if (station != null) grid.add(null, station);

    // open notification
    BNotifyPane pane = new BNotifyPane();
    // The notification stacks the name, status and optional station rows in one column.
    pane.setCenter(grid);
    pane.open();
  }

  static BImage stateToIcon(BJobState state)
  {
    // Ordinals 2 and 3 share canceledIcon. Any ordinal outside 1 to 5 falls back to unknownIcon.
    switch (state.getOrdinal())
    {
      case 1:  return runningIcon;
      case 2:  return canceledIcon;
      case 3:  return canceledIcon;
      case 4:  return successIcon;
      case 5:  return failedIcon;
      default: return unknownIcon;
    }
  }

  static final BImage messageIcon   = BImage.make("module://icons/x16/info.png");
  static final BImage unknownIcon   = BImage.make("module://icons/x16/job/unknown.png");
  static final BImage runningIcon   = BImage.make("module://icons/x16/job/running.png");
  static final BImage canceledIcon  = BImage.make("module://icons/x16/job/failed.png");
  static final BImage successIcon   = BImage.make("module://icons/x16/job/success.png");
  static final BImage failedIcon    = BImage.make("module://icons/x16/job/failed.png");

////////////////////////////////////////////////////////////////
// Public access
////////////////////////////////////////////////////////////////

  /**
   * List all the current job services.
   */
  public BJobService[] list()
  {
    // Sessions with no resolved service are skipped, so a session whose lookup failed never
    // appears in the result.
    Array<BJobService> result = new Array<BJobService>(BJobService.class);
    Session[] sessions = this.sessions.trim();
    for (int i=0; i<sessions.length; ++i)
    {
      BJobService service = sessions[i].service;
      if (service != null) result.add(service);
    }
    return result.trim();
  }

  /**
   * Add a JobListener to recieve job events.
   */
  public void addListener(JobListener listener)
  {
    listeners.add(listener);
  }

  /**
   * Remove a JobListener.
   */
  public void removeListener(JobListener listener)
  {
    listeners.remove(listener);
  }

  /**
   * Dispatch a job event to all current JobListeners.
   */
  public void jobEvent(JobEvent event)
  {
    if (log.isLoggable(Level.FINE))
      log.fine(event.toString());

    // Iterating a trimmed snapshot lets a listener add or remove listeners during dispatch. A
    // listener that throws is printed and does not stop the others.
    JobListener[] listeners = this.listeners.trim();
    for (int i=0; i<listeners.length; ++i)
    {
      try
      {
        listeners[i].jobEvent(event);
      }
      catch (Throwable e)
      {
        e.printStackTrace();
      }
    }
  }

  ////////////////////////////////////////////////////////////////
// Utilities
////////////////////////////////////////////////////////////////

  public void spy(SpyWriter out)
  {
    // The first table shows each session's ord, connection session, error flag and service. The
    // second lists every registered listener.
    Session[] sessions = this.sessions.trim();
    out.startTable(true);
    out.trTitle("Sessions", 4);
    out.w("<tr>").th("Ord").th("FoxSession").th("Err").th("Service").w("</tr>");
    for (int i=0; i<sessions.length; ++i)
    {
      Session s = sessions[i];
      out.tr(s.foxSession.getNavOrd(),
             s.foxSession.getConnection().session(),
             ""+s.error,
             ""+s.service);
    }
    out.endTable();

    out.startTable(true);
    out.trTitle("Listeners", 1);
    for (int i=0; i<listeners.size(); ++i)
    {
      out.tr(listeners.get(i));
    }
    out.endTable();
  }


////////////////////////////////////////////////////////////////
// Session
////////////////////////////////////////////////////////////////

  static class Session
  {
    /**
     * Matched by identity in scan.
     */
    BFoxSession foxSession;
    /**
     * Null until register resolves it, and it stays null if the lookup failed.
     */
    BJobService service;
    /**
     * Set when registration threw.
     */
    boolean error;
  }

////////////////////////////////////////////////////////////////
// MySpy
////////////////////////////////////////////////////////////////

  class MySpy
    extends Spy
  {
    public void write(SpyWriter out)
    {
      spy(out);
    }
  }

////////////////////////////////////////////////////////////////
// Subscriber
////////////////////////////////////////////////////////////////

  class MySubscriber
    extends Subscriber
  {
    public void event(BComponentEvent event)
    {
      // Every push event from the service and job subscriptions is routed into the monitor's
      // handling.
      handleComponentEvent(event);
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////


  static JobMonitor monitor;

  Logger log = Logger.getLogger("JobMonitor");
  /**
   * Holds every registered session, failed ones included. Readers take trimmed snapshots of it.
   */
  Array<Session> sessions = new Array<Session>(Session.class);
  Subscriber subscriber = new MySubscriber();

  Array<JobListener> listeners = new Array<JobListener>(JobListener.class);
}
