/*
 * Joins this station, as a subordinate, to a supervisor station. It builds connection details from
 * the join profile (default user, IP address, port) and opens a Fox session to the profile's
 * supervisor station. Through the point channel it invokes the supervisor's joinStation action,
 * then polls the returned supervisor job once a second until it completes, copying that job's log
 * into this one. run rechecks isAlive between stages so a stopped job exits early, and it relies
 * on the profile given to the two-argument constructor.
 */
package com.tridium.exporttags;

import com.tridium.exporttags.util.BConnectInfo;
import com.tridium.exporttags.util.ExportTagException;
import com.tridium.fox.session.IncompatibleVersionException;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.fox.sys.data.BDataChannel;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.point.BPointChannel;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.collection.BITable;
import javax.baja.job.BJobService;
import javax.baja.job.BJobState;
import javax.baja.job.JobLog;
import javax.baja.job.JobLogItem;
import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.BFormat;

public final class BSubordinateJoinJob
    extends BJoinJob
{
  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BSubordinateJoinJob.class);

  /////////////////////////////////////////////////////////////////
  // Fields
  /////////////////////////////////////////////////////////////////

  private BJoinProfile profile;

  private static final String interest = "subordinateJoinJob";

  ////////////////////////////////////////////////////////////////
  // Methods
  ////////////////////////////////////////////////////////////////

  /**
   * Default constructor.
   */
  public BSubordinateJoinJob() {}

  /**
   * Constructor.
   */
  public BSubordinateJoinJob(BSubordinateExportTagNetworkExt ext, BJoinProfile profile)
  {
    super();
    // The limit is copied once, so later changes to the extension's log limit do not reach a job
    // already built.
    setLogLimit(ext.getLogLimit());
    this.profile = profile;
  }


  ////////////////////////////////////////////////////////////////
  // Public methods
  ////////////////////////////////////////////////////////////////

  /**
   * Post the job to the Niagara network's workers for asynchronous execution.
   */
  @Override
  protected void postAsync()
  {
    // Hands the job to the Niagara network's worker pool instead of running it on the caller's
    // thread.
    BNiagaraNetwork network = (BNiagaraNetwork)Sys.getService(BNiagaraNetwork.TYPE);
    network.getWorkers().process(this);
  }

  /**
   * @see BJoinJob#run
   */
  @Override
  public void run(Context cx) throws Exception
  {
    if (isAlive()==false) return;

    // A disabled profile aborts before any connection is made; the message is a lexicon key.
    if (profile.getStatus().isDisabled()) throw new ExportTagException("subordinateJoinJob.profileDisabled");

    log().success(moduleName, "subordinateJoinJob.starting");

    // Delete any other subordinate join jobs that are complete
    BJobService srv = (BJobService)Sys.getService(BJobService.TYPE);
    // Removes older completed jobs of this type from the job service, keeping this job and any
    // still running.
    for(BSubordinateJoinJob job : srv.getChildren(BSubordinateJoinJob.class))
    {
      if (job != this && job.getJobState().isComplete()) srv.remove(job);
    }

    // Prepare default user name and password
    String defaultUserName = "";
    BPassword defaultPassword = BPassword.DEFAULT;
    // When the profile names no user, or the name is not found, an empty user name and
    // BPassword.DEFAULT are sent instead.
    if (profile.getDefaultUser().length() > 0)
    {
      BUserService userSrv = (BUserService)Sys.getService(BUserService.TYPE);
      BUser user = userSrv.getUser(profile.getDefaultUser());
      if (user != null)
      {
        defaultUserName = user.getName();
        defaultPassword = BPassword.make(AccessController.doPrivileged((PrivilegedAction<String>) profile.getDefaultUserPassword()::getValue));

        log().success(moduleName, "subordinateJoinJob.foundDefaultUser", defaultUserName);
      }
    }

    // Prepare join info for supervisor
    BConnectInfo info = new BConnectInfo();
    info.setStationName(Sys.getStation().getStationName());
    info.setCredentials(new BUsernameAndPassword(defaultUserName, defaultPassword));
    BNiagaraNetwork network = (BNiagaraNetwork)Sys.getService(BNiagaraNetwork.TYPE);

    // Prepare IP address
    String addr = "";
    // An empty format, or one that formats to an empty string, gives BOrd.NULL. The supervisor's
    // doJoinStation then falls back to the Fox session's remote host.
    if (profile.getDefaultIpAddress().getFormat().length() > 0)
      addr = profile.getDefaultIpAddress().format(network);
    info.setHostOrd(addr.length() > 0 ? BOrd.make("ip:" + addr) : BOrd.NULL);

    // Prepare port
    boolean useFoxs = profile.getDefaultUseFoxs();
    info.setUseFoxs(useFoxs);
    int port;
    // A port that does not parse keeps the default. For example, if the FOXS port formats to "",
    // parseInt throws and 4911 stays.
    if (useFoxs)
    {
      port = 4911;
      try
      {
        port = Integer.parseInt(profile.getDefaultFoxsPort().format(network));
      }
      catch (NumberFormatException e) {}
    }
    else
    {
      port = 1911;
      try
      {
        port = Integer.parseInt(profile.getDefaultPort().format(network));
      }
      catch (NumberFormatException e) {}
    }
    info.setPort(port);

    if (isAlive()==false) return;

    BNiagaraStation supervisorStation = profile.getSupervisorStation();
    log().success(moduleName, "subordinateJoinJob.foundSupervisorStation", supervisorStation.getDisplayName(null));

    // The session uses the supervisor station's own address and client credentials. The info built
    // above is only the argument sent to joinStation.
    BFoxSession session = BFoxSession.make((BHost)supervisorStation.getAddress().get(),
      supervisorStation.getFoxPort(), supervisorStation.getClientConnection().getUseFoxs(),
      supervisorStation.getClientConnection().getCredentials());

    BPointChannel pointChannel =
      (BPointChannel)session.getConnection().getChannels().get("point", BPointChannel.TYPE);
    BDataChannel dataChannel =
      (BDataChannel)session.getConnection().getChannels().get("data", BDataChannel.TYPE);
    String sessionInterest = interest + "_" + toPathString();
    try
    {
      // The legacy check runs after engaging, so the finally block still disengages when the
      // incompatible-version exception is thrown.
      session.getConnection().setAuthenticationClient(session.getConnection());
      session.engageNoRetry(sessionInterest);
      if (session.getConnection().session().isLegacyConnection())
      {
        log().failed(moduleName, "subordinateJoinJob.incompatibleVersion", new String[]{supervisorStation.getStationName(),
            supervisorStation.getAddress().toString(), String.valueOf(supervisorStation.getFoxPort())});
        throw new IncompatibleVersionException("Niagara4 station cannot join NiagaraAX station");
      }

      log().success(moduleName, "subordinateJoinJob.madeConnection", new String[]{supervisorStation.getStationName(),
          supervisorStation.getAddress().toString(), String.valueOf(supervisorStation.getFoxPort())});

      if (isAlive()==false) return;

      setCurrentProgress(BFormat.getLexiconPattern(getType().getModule().getModuleName(), "subordinateJoinJob.connectedToSupervisor", null));

      // Initiate join
      BOrd superJobOrd =
        (BOrd)invokeAction(pointChannel, BOrd.make("service:exportTags:SupervisorExportTagNetworkExt"), "joinStation", info);

      log().success(moduleName, "subordinateJoinJob.launchedSupJoin");

      if (isAlive()==false) return;

      log().success(moduleName, "subordinateJoinJob.trackingSup");

      // Starting at running makes the first pass sleep and query before any completion check.
      BJobState jobState = BJobState.running;
      while (true)
      {
        // The supervisor job's log is read through the data channel as a table. Each item is
        // re-added with a lexicon prefix, keeping its id, timestamp and details.
        if (jobState.isComplete())
        {
          // Get job log from supervisor station
          JobLog log = createJobLog((BITable)dataChannel.resolve(createExportJobToTableOrd(superJobOrd)));
          for(JobLogItem item: log.getItems())
          {
            // Create a new job log item with the "Supervisor" prefix
            String msg = BFormat.getLexiconPattern(moduleName, "subordinateJoinJob.supervisor", null) + ": " + item.getMessagePattern();
            log().add(new JobLogItem(item.getId(), item.getTimestamp(), msg, item.getDetailsPattern()));
          }

          log().message(moduleName, "subordinateJoinJob.finishedTracking");

          // A failed supervisor job fails this job, and a canceled one cancels it; any other
          // complete state returns normally.
          if (jobState == BJobState.failed)
          {
            throw new ExportTagException("subordinateJoinJob.supJoinFailed");
          }
          if (jobState == BJobState.canceled)
          {
            cancel();
          }
          return;
        }

        // Polls once a second with no iteration cap; only completion, an exception or isAlive ends
        // the loop.
        Thread.sleep(1000);

        BComponent jobInfo =
          (BComponent)invokeAction(pointChannel, superJobOrd, "queryJoinJobInfo", null);
        jobState = (BJobState)jobInfo.get("jobState");
        setCurrentProgress(jobInfo.get("currentProgress").toString());

        if (isAlive()==false) return;
      }
    }
    finally
    {
      // Runs on every exit from the try, including the early isAlive returns.
      session.disengage(sessionInterest);
    }
  }

//////////////////////////////////////////////////////////
// Implementation
//////////////////////////////////////////////////////////

  private static BValue invokeAction(BPointChannel pointChannel, BOrd componentOrd, String actionName, BValue arg)
      throws Exception
  {
    // The point channel takes the component ORD as an encoded string.
    return pointChannel.invoke(componentOrd.encodeToString(), actionName, arg);
  }

  /**
   * Module name used for log and lexicon lookups. It is initialized from TYPE, which is declared
   * earlier and so is already loaded.
   */
  private static final String moduleName = BSubordinateJoinJob.TYPE.getModule().getModuleName();
}
