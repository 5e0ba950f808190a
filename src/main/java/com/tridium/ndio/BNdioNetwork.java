package com.tridium.ndio;

import com.tridium.ndio.learn.BNdioBoardDiscoveryJob;
import com.tridium.ndio.learn.BNdioBoardEntry;
import com.tridium.platNdio.BNdioPlatformService;

import java.util.ArrayList;

import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.driver.ping.BPingMonitor;
import javax.baja.driver.point.BTuningPolicyMap;
import javax.baja.license.Feature;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIService;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNdioNetwork is the station service that holds the Ndio boards.
 * It keeps the ndio daemon alive through the platform service and
 * pings the daemon to check that it is still running.
 */
public class BNdioNetwork extends BDeviceNetwork
  implements BINdioRebootable, NdioConstants, BIService
{

/*-
 class BNdioNetwork
{
  properties
  {
    tuningPolicies: BTuningPolicyMap = new BTuningPolicyMap()

    pollScheduler: BNdioPollScheduler = new BNdioPollScheduler()

    rebootConditionMet: boolean = false
      flags { readonly, transient, hidden, defaultOnClone }
      Determines whether or not the Ndio reboot job needs to run.
      Set to true when the ndio daemon is lost after a successful ping.

    averageKeepAliveLifetime: BRelTime = BRelTime.DEFAULT
      flags { readonly, transient }
      Average time (in milliseconds) until time-out of the ndio keepalive
      message.

    averageKeepAliveRecent: BRelTime = BRelTime.DEFAULT
      flags { readonly, transient }
      The last 5 keepalive interval average (in milliseconds).  The ideal
      average is NDIOD_KEEP_ALIVE_INTERVAL slot value + tcp transmission
      time (ie < 5050 milliseconds)

    keepAlivePeak: BRelTime = BRelTime.DEFAULT
      flags { readonly, transient }
      Peak time (in milliseconds) until time-out of the ndio keepalive message.

    totalKeepAlives: long = 0
      flags { readonly, transient }
      Total number of ndio keepalive messages sent.

    totalKeepAliveLateStarts: long = 0
      flags { readonly, transient }
      Total number of times a keepalive took over 10 seconds since last message

    submitDiscoveryJob()
    keepAlive()
  }

  actions
  {
    submitDiscoveryJob
    {
      displayName = "Discover"
      flags = { hidden }
      returns = baja:Ord
    }

    keepAlive
    {
      flags = { hidden }
    }
  }
}
*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "monitor"

  /**
   * Slot for the monitor property.
   * @see com.tridium.ndio.BNdioNetwork#getMonitor
   * @see com.tridium.ndio.BNdioNetwork#setMonitor
   */
  public static final Property monitor = newProperty(0, new BNdioPingMonitor(), null);

  //endregion Property "monitor"

  //region Property "tuningPolicies"

  /**
   * Slot for the tuningPolicies property.
   * @see com.tridium.ndio.BNdioNetwork#getTuningPolicies
   * @see com.tridium.ndio.BNdioNetwork#setTuningPolicies
   */
  public static final Property tuningPolicies = newProperty(0, new BTuningPolicyMap(), null);

  /**
   * Get the tuningPolicies property.
   * @see com.tridium.ndio.BNdioNetwork#tuningPolicies
   */
  public BTuningPolicyMap getTuningPolicies() { return (BTuningPolicyMap)get(tuningPolicies); }

  /**
   * Set the tuningPolicies property.
   * @see com.tridium.ndio.BNdioNetwork#tuningPolicies
   */
  public void setTuningPolicies(BTuningPolicyMap v) { set(tuningPolicies, v, null); }

  //endregion Property "tuningPolicies"

  //region Property "pollScheduler"

  /**
   * Slot for the pollScheduler property.
   * @see com.tridium.ndio.BNdioNetwork#getPollScheduler
   * @see com.tridium.ndio.BNdioNetwork#setPollScheduler
   */
  public static final Property pollScheduler = newProperty(0, new BNdioPollScheduler(), null);

  /**
   * Get the pollScheduler property.
   * @see com.tridium.ndio.BNdioNetwork#pollScheduler
   */
  public BNdioPollScheduler getPollScheduler() { return (BNdioPollScheduler)get(pollScheduler); }

  /**
   * Set the pollScheduler property.
   * @see com.tridium.ndio.BNdioNetwork#pollScheduler
   */
  public void setPollScheduler(BNdioPollScheduler v) { set(pollScheduler, v, null); }

  //endregion Property "pollScheduler"

  //region Property "rebootConditionMet"

  /**
   * Slot for the rebootConditionMet property.
   * Determines whether or not the Ndio reboot job needs to run.
   * Set to true when the ndio daemon is lost after a successful ping.
   * @see com.tridium.ndio.BNdioNetwork#getRebootConditionMet
   * @see com.tridium.ndio.BNdioNetwork#setRebootConditionMet
   */
  public static final Property rebootConditionMet = newProperty(Flags.READONLY | Flags.TRANSIENT | Flags.HIDDEN | Flags.DEFAULT_ON_CLONE, false, null);

  //virtual
  /**
   * Get the rebootConditionMet property.
   * Determines whether or not the Ndio reboot job needs to run.
   * Set to true when the ndio daemon is lost after a successful ping.
   * @see com.tridium.ndio.BNdioNetwork#rebootConditionMet
   */
  public boolean getRebootConditionMet() { return getBoolean(rebootConditionMet); }

  /**
   * Set the rebootConditionMet property.
   * Determines whether or not the Ndio reboot job needs to run.
   * Set to true when the ndio daemon is lost after a successful ping.
   * @see com.tridium.ndio.BNdioNetwork#rebootConditionMet
   */
  public void setRebootConditionMet(boolean v) { setBoolean(rebootConditionMet, v, null); }

  //endregion Property "rebootConditionMet"
  
  //region Property "averageKeepAliveLifetime"

  /**
   * Slot for the averageKeepAliveLifetime property.
   * Average time (in milliseconds) until time-out of the ndio keepalive
   * message.
   * @see com.tridium.ndio.BNdioNetwork#getAverageKeepAliveLifetime
   * @see com.tridium.ndio.BNdioNetwork#setAverageKeepAliveLifetime
   */
  public static final Property averageKeepAliveLifetime = newProperty(Flags.READONLY | Flags.TRANSIENT, BRelTime.DEFAULT, BFacets.make("showMilliseconds", BBoolean.make(true)));
   
  //virtual
  /**
   * Get the averageKeepAliveLifetime property.
   * Average time (in milliseconds) until time-out of the ndio keepalive
   * message.
   * @see com.tridium.ndio.BNdioNetwork#averageKeepAliveLifetime
   */
  public BRelTime getAverageKeepAliveLifetime() { return (BRelTime)get(averageKeepAliveLifetime); }

  /**
   * Set the averageKeepAliveLifetime property.
   * Average time (in milliseconds) until time-out of the ndio keepalive
   * message.
   * @see com.tridium.ndio.BNdioNetwork#averageKeepAliveLifetime
   */
  public void setAverageKeepAliveLifetime(BRelTime v) { set(averageKeepAliveLifetime, v, null); }

  //endregion Property "averageKeepAliveLifetime"
  
  //region Property "averageKeepAliveRecent"

  /**
   * Slot for the averageKeepAliveRecent property.
   * The last 5 keepalive interval average (in milliseconds).  The ideal
   * average is NDIOD_KEEP_ALIVE_INTERVAL slot value + tcp transmission
   * time (ie < 5050 milliseconds)
   * @see com.tridium.ndio.BNdioNetwork#getAverageKeepAliveRecent
   * @see com.tridium.ndio.BNdioNetwork#setAverageKeepAliveRecent
   */
  public static final Property averageKeepAliveRecent = newProperty(Flags.READONLY | Flags.TRANSIENT, BRelTime.DEFAULT, BFacets.make("showMilliseconds", BBoolean.make(true)));
   
  //virtual
  /**
   * Get the averageKeepAliveRecent property.
   * The last 5 keepalive interval average (in milliseconds).  The ideal
   * average is NDIOD_KEEP_ALIVE_INTERVAL slot value + tcp transmission
   * time (ie < 5050 milliseconds)
   * @see com.tridium.ndio.BNdioNetwork#averageKeepAliveRecent
   */
  public BRelTime getAverageKeepAliveRecent() { return (BRelTime)get(averageKeepAliveRecent); }

  /**
   * Set the averageKeepAliveRecent property.
   * The last 5 keepalive interval average (in milliseconds).  The ideal
   * average is NDIOD_KEEP_ALIVE_INTERVAL slot value + tcp transmission
   * time (ie < 5050 milliseconds)
   * @see com.tridium.ndio.BNdioNetwork#averageKeepAliveRecent
   */
  public void setAverageKeepAliveRecent(BRelTime v) { set(averageKeepAliveRecent, v, null); }

  //endregion Property "averageKeepAliveRecent"

  //region Property "keepAlivePeak"

  /**
   * Slot for the keepAlivePeak property.
   * Peak time (in milliseconds) until time-out of the ndio keepalive message.
   * @see com.tridium.ndio.BNdioNetwork#getKeepAlivePeak
   * @see com.tridium.ndio.BNdioNetwork#setKeepAlivePeak
   */
  public static final Property keepAlivePeak = newProperty(Flags.READONLY | Flags.TRANSIENT, BRelTime.DEFAULT, BFacets.make("showMilliseconds", BBoolean.make(true)));
   
  //virtual
  /**
   * Get the keepAlivePeak property.
   * Peak time (in milliseconds) until time-out of the ndio keepalive message.
   * @see com.tridium.ndio.BNdioNetwork#keepAlivePeak
   */
  public BRelTime getKeepAlivePeak() { return (BRelTime)get(keepAlivePeak); }

  /**
   * Set the keepAlivePeak property.
   * Peak time (in milliseconds) until time-out of the ndio keepalive message.
   * @see com.tridium.ndio.BNdioNetwork#keepAlivePeak
   */
  public void setKeepAlivePeak(BRelTime v) { set(keepAlivePeak, v, null); }

  //endregion Property "keepAlivePeak"

  //region Property "totalKeepAlives"

  /**
   * Slot for the totalKeepAlives property.
   * Total number of ndio keepalive messages sent.
   * @see com.tridium.ndio.BNdioNetwork#getTotalKeepAlives
   * @see com.tridium.ndio.BNdioNetwork#setTotalKeepAlives
   */
  public static final Property totalKeepAlives = newProperty(Flags.READONLY | Flags.TRANSIENT, 0, null);

  /**
   * Get the totalKeepAlives property.
   * Total number of ndio keepalive messages sent.
   * @see com.tridium.ndio.BNdioNetwork#totalKeepAlives
   */
  public long getTotalKeepAlives() { return getLong(totalKeepAlives); }

  /**
   * Set the totalKeepAlives property.
   * Total number of ndio keepalive messages sent.
   * @see com.tridium.ndio.BNdioNetwork#totalKeepAlives
   */
  public void setTotalKeepAlives(long v) { setLong(totalKeepAlives, v, null); }

  //endregion Property "totalKeepAlives"

  //region Property "totalKeepAliveLateStarts"

  /**
   * Slot for the totalKeepAliveLateStarts property.
   * Total number of times a keepalive took over 10 seconds since last message
   * @see com.tridium.ndio.BNdioNetwork#getTotalKeepAliveLateStarts
   * @see com.tridium.ndio.BNdioNetwork#setTotalKeepAliveLateStarts
   */
  public static final Property totalKeepAliveLateStarts = newProperty(Flags.READONLY | Flags.TRANSIENT, 0, null);

  /**
   * Get the totalKeepAliveLateStarts property.
   * Total number of times a keepalive took over 10 seconds since last message
   * @see com.tridium.ndio.BNdioNetwork#totalKeepAliveLateStarts
   */
  public long getTotalKeepAliveLateStarts() { return getLong(totalKeepAliveLateStarts); }

  /**
   * Set the totalKeepAliveLateStarts property.
   * Total number of times a keepalive took over 10 seconds since last message
   * @see com.tridium.ndio.BNdioNetwork#totalKeepAliveLateStarts
   */
  public void setTotalKeepAliveLateStarts(long v) { setLong(totalKeepAliveLateStarts, v, null); }

  //endregion Property "totalKeepAliveLateStarts"

  //region Action "submitDiscoveryJob"

  /**
   * Slot for the submitDiscoveryJob action.
   * @see com.tridium.ndio.BNdioNetwork#submitDiscoveryJob()
   */
  public static final Action submitDiscoveryJob = newAction(Flags.HIDDEN,null);

  /**
   * Invoke the submitDiscoveryJob action.
   * @see com.tridium.ndio.BNdioNetwork#submitDiscoveryJob
   */
  //virtual
  public BOrd submitDiscoveryJob() { return (BOrd)invoke(submitDiscoveryJob, null, null); }

  //endregion Action "submitDiscoveryJob"
  
  //region Action "keepAlive"

  /**
   * Slot for the keepAlive action.
   * @see com.tridium.ndio.BNdioNetwork#keepAlive()
   */
  public static final Action keepAlive = newAction(Flags.HIDDEN,null);
   
  /**
   * Invoke the keepAlive action.
   * @see com.tridium.ndio.BNdioNetwork#keepAlive
   */
  //virtual
  public void keepAlive() { invoke(keepAlive, null, null); }
  
  //endregion Action "keepAlive"
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNdioNetwork.class);

////////////////////////////////////////////////////////////////
// Life Cycle
////////////////////////////////////////////////////////////////

  public void started()
     throws Exception 
  {
    super.started();
    
    // convert old diagnostic pings to special ndio ping object
    // so that the diagnostic ping can determine whether or not
    // a successful ping has been performed
    if (getMonitor().getType() != BNdioPingMonitor.TYPE)
    {
      // An older station may hold a plain BPingMonitor. It is swapped for BNdioPingMonitor while
      // keeping its enabled and alarm settings, because doKeepAlive casts the monitor to that
      // type.
      BPingMonitor oldMonitor = getMonitor();
      BNdioPingMonitor newMonitor = new BNdioPingMonitor();
      newMonitor.setPingEnabled(oldMonitor.getPingEnabled());
      newMonitor.setAlarmOnFailure(oldMonitor.getAlarmOnFailure());
      setMonitor(newMonitor);
      log.message("Upgraded ping monitor for ndio network");
    }
    

	//Make sure that the NdioNetwork is a service.
    try
    {
      // Only the station's registered NdioNetwork service may run. Any second instance is put in
      // config fault and never starts keepalives.
      if (Sys.getService(BNdioNetwork.TYPE) != this)
      {
        log.error("Duplicate NdioNetwork, Only one NdioNetwork allowed per station!");
        configFail("Duplicate NdioNetwork, Only one NdioNetwork allowed per station!");
        return;
      }
    }
    catch (ServiceNotFoundException e1)
    {
      // Reaching here means no NdioNetwork service is registered at all, so this instance also
      // stops at a config fault.
      log.error("NdioNetwork not registered as a service!");
      configFail("NdioNetwork not registered as a service!");
      return;
    }

    // check to see if platform service is missing
    if (getPlatformService() == null)
    {
      log.error("NdioPlatformService not found!");
      configFail("NdioPlatformService not found!");
      return;
    }
    
    // start keep alive interval
    startKeepAlive();
  }

  /**
   * started() can run before steady state, where startKeepAlive does nothing. This second call is
   * what actually schedules the ticket.
   */
  public void atSteadyState() throws Exception
  {
    // a network left in fault by started() never keeps the daemon alive
    if (isFault()) return;
    // start keep alive interval
    startKeepAlive();
  }

  public void stopped()
     throws Exception 
  {
    super.stopped();
    // stop keep-alive ticket
    if (ticket != null) ticket.cancel();
    ticket = null;
  }
  
  public void pingOk()
  {
    super.pingOk();
    hadSuccessfulPing = true;
  }

////////////////////////////////////////////////////////////////
// BDeviceNetwork
////////////////////////////////////////////////////////////////

  /**
   * Get the BDevice type.
   */
  public Type getDeviceType() 
  {
    return BNdioBoard.TYPE;
  }
  
  public Type getDeviceFolderType()
  {
    return BNdioBoardFolder.TYPE;  
  }
  
////////////////////////////////////////////////////////////////
// Platform Service
////////////////////////////////////////////////////////////////

  /**
   * Gets platform service
   */
  public static BNdioPlatformService getPlatformService()
  {
    // The service is looked up once and cached in a static shared by all instances. While it is
    // not found, null is returned, and each call tries the lookup again.
    if (platSvc == null)
    {
      try
      {
        platSvc = (BNdioPlatformService)Sys.getService(BNdioPlatformService.TYPE);
        // checkPropertiesLoaded runs only when the service is first found, not on cached calls.
        platSvc.checkPropertiesLoaded();
      }
      catch(ServiceNotFoundException e) {}
    }
    return platSvc;
  }
      
////////////////////////////////////////////////////////////////
// Devices
////////////////////////////////////////////////////////////////
  
  /**
   * Get children as BNdioBoards.
   */
  public BNdioBoard[] getBoards()
  {
    // Every device child is assumed to be a BNdioBoard. arraycopy throws ArrayStoreException if
    // any other device type is present.
    BDevice[] devices = getDevices();
    BNdioBoard[] boards = new BNdioBoard[devices.length];
    System.arraycopy(devices, 0, boards, 0, devices.length);
    return boards;
  }
  
////////////////////////////////////////////////////////////////
// BComponent
////////////////////////////////////////////////////////////////

  /**
   * added
   * - listen for the add of a device
   */
  public void added(Property property, Context context)
  {
     super.added(property, context);
     if (isRunning() && (property.getType().is(BNdioBoard.TYPE)))
       handleBoardAdded((BNdioBoard)get(property));
  }
  
  public void removed(Property property, BValue oldValue, Context context)
  {
     super.removed(property, oldValue, context);
     if (isRunning() && (property.getType().is(BNdioBoard.TYPE)))
       handleBoardRemoved((BNdioBoard)oldValue);
  }

  public void changed(Property property, Context context)
  {
    super.changed(property, context);
    if (!isRunning()) return;
    // Enabling the network starts keepalives, unless it is in fault. Disabling does not cancel the
    // ticket here.
    if (property == enabled && !isFault()) startKeepAlive();
  }


  public void handleBoardChanged(BNdioBoard board)
  {
    log.trace("handle board changed for " + board.getName());
    // A board is brought up only when its ioPort is in range 1 to 4 and no other board uses that
    // port. Otherwise it is left in config fault.
    if (checkInvalidBoard(board, board.getIoPort()) && checkDuplicateBoard(board, board.getIoPort()))
    {
      board.configOk();
      board.initDevice();
    }
  }

  public void handleBoardAdded(BNdioBoard board)
  {
    log.trace("handle board added for " + board.getName());
    if (checkInvalidBoard(board, board.getIoPort()) && checkDuplicateBoard(board, board.getIoPort()))
    {
      board.configOk();
      board.initDevice();
    }
  }

  public void handleBoardRemoved(BNdioBoard board)
  {
    log.trace("handle board removed for " + board.getName());
    checkDuplicateBoardCleared(board, board.getIoPort());
  }

  private boolean checkInvalidBoard(BNdioBoard board, int ioPort)
  {
    // Valid ioPorts are 1 to 4. Zero or any other value fails the board.
    if ((ioPort > 4) || (ioPort < 1))
    {
      board.configFail("invalid ioPort provided (1 <= ioPort <= 4)");
      return false;
    }
    return true;
  }

  private boolean checkDuplicateBoard(BNdioBoard board, int ioPort)
  {
    boolean dupFound = false;
    // Before testing the new port, the board's previous port is checked, so a board left alone
    // there is revived.
    checkDuplicateBoardCleared(board, board.getPreviousIoPort());

    BNdioBoard boards[] = getBoards();
    for(int i = 0; i < boards.length; i++)
    {
      // Every other board on the same port is also failed, so all members of a clash stay down
      // until only one remains.
      if (boards[i] != board)
        if (boards[i].getIoPort() == ioPort)
        {
          dupFound = true;
          boards[i].configFail("duplicate ioPort: io ports must be unique/type");
        }
    }
    if (dupFound)
    {
      board.configFail("duplicate ioPort: io ports must be unique/type");
      return false;
    }
    return true;
  }

  private void checkDuplicateBoardCleared(BNdioBoard board, int ioPort)
  { // if only one other board is left on this ioPort, bring it back up
    BNdioBoard boards[] = getBoards();
    // Port 0 is treated as no previous port, so there is nothing to clear.
    if (ioPort == 0) return;

    ArrayList list = new ArrayList(boards.length);
    for(int i = 0; i < boards.length; i++)
    {
      if (boards[i] != board)
        if (boards[i].getIoPort() == ioPort)
        {
          list.add(boards[i]);
        }
    }
    // A board is revived only when exactly one other board remains on the port. With two or more,
    // the clash still stands.
    if (list.size() == 1)
    {
      BNdioBoard iboard = (BNdioBoard)list.get(0);
      if (checkInvalidBoard(iboard, iboard.getIoPort()))
      {
        iboard.configOk();
        iboard.initDevice();
        // The revived board is pinged only if initDevice left it without a config fault. A ping
        // exception is logged and does not stop the caller.
        if (!iboard.isConfigFault())
          try
          {
            iboard.doPing();
          }
          catch(Exception e)
          {
            log.error("deviceChanged: " + e.getMessage(), e);
          }
      }
    }
    list = null;
  }
  
//////////////////////////////////////////////////////////////////
// Ping
//////////////////////////////////////////////////////////////////

  /**
   * Do the ping.
   */
  public synchronized void doPing()
    throws Exception
  {
    // only ping once the station is at steady state
	if (!Sys.atSteadyState()) return;

	try
    {
      log.trace("pinging network");

      if (getPlatformService() != null)
      {
        if (getPlatformService().isDaemonOk())
        {
          pingOk();
          pingState = PING_OK;
        }
        else
        {
          // One reset of the platform service is tried before the daemon is declared lost.
          getPlatformService().reset();
          if (getPlatformService().isDaemonOk())
          {
            pingOk();
            pingState = PING_OK; 
          }
          else
          {
            // A reboot is only flagged when the daemon disappears after at least one good ping. A
            // daemon that never answered does not set the flag.
            if (hadSuccessfulPing) setRebootConditionMet(true);  
            String msg = "network ping failed because it couldn't find ndio daemon";
            pingFail(msg);
            // pingFail is called on every failed ping, but each failure kind is logged only on the
            // change into that state. This keeps the log from filling on repeated failures.
            if (pingState != PING_FAILED_DAEMON)
            {
              log.error(msg);
              pingState = PING_FAILED_DAEMON;          
            }
          }
        }
      }
      else
      {
        String msg = "network ping failed because it couldn't find the platform service";
        pingFail(msg);
        if (pingState != PING_FAILED_SERVICE)
        {
          log.error(msg);
          pingState = PING_FAILED_SERVICE;          
        }
      }
    }
    catch(Exception e)
    {
      String msg = "network ping failed: " + e.getMessage();
      pingFail(msg);
      if (pingState != PING_FAILED_EXCEPTION)
      {
        log.error(msg);
        pingState = PING_FAILED_EXCEPTION;          
      }
    }   
  }
  
  public BOrd doSubmitDiscoveryJob(Context cx)
  {
    return (new BNdioBoardDiscoveryJob(this)).submit(cx);
  }
  
//////////////////////////////////////////////////////////////////
// Keep Alive Timer
//////////////////////////////////////////////////////////////////
  
  public synchronized void startKeepAlive()
  {
    // only start once the station is at steady state
    if (!Sys.atSteadyState()) return;

    // Without a platform service there is no daemon to keep alive, so no ticket is scheduled.
    if (getPlatformService() == null) return;

    // A single periodic ticket runs the keepAlive action every NDIOD_KEEP_ALIVE_INTERVAL. The null
    // check stops repeat calls from started(), atSteadyState() and changed() from scheduling
    // twice.
    if (ticket == null)
    {
      if (getEnabled()) 
	  {
        // set ticket for keepalive
        ticket = Clock.schedulePeriodically(this, BRelTime.make(NDIOD_KEEP_ALIVE_INTERVAL), keepAlive, null);
        // The first keepalive is sent at once instead of waiting one full interval.
        doKeepAlive();
      }
    }
  }
  
  public synchronized void updateKeepAliveTimeout(long millis)
  {
    // Nothing is sent before the first keepalive has started or while the network is disabled. A
    // failure here is left for the next ping to report.
    if ((!keepAliveStarted) || (!getEnabled())) return;
    try
    {
      getPlatformService().setKeepAliveInterval(millis);
    }
    catch(Exception e)
    {
      // ignore errors here, let the ping fail
    }
    log.trace("Setting ndiod keep alive interval to " + millis);
  }

  public synchronized void doKeepAlive()
  {
    // The daemon timeout is pushed once, on the first keepalive after enabling, using the ping
    // monitor's keepAliveTimeout. This cast relies on started() having already replaced any plain
    // BPingMonitor.
    if (!keepAliveStarted)
    {
      // guard against setting timeout while not enabled and then enabling
      if (!getEnabled()) return;
      keepAliveStarted = true;
      
      long interval = ((BNdioPingMonitor)getMonitor()).getKeepAliveTimeout().getMillis();
      updateKeepAliveTimeout(interval);
    }

    try
    {
      log.trace("Sending ndiod keep alive");
      getPlatformService().keepAlive();
      setTotalKeepAlives(getTotalKeepAlives()+1);
      long keepAliveTicks = Clock.ticks();
      long delta;
      
      // The first successful send only records the start tick. Deltas and averages begin with the
      // second send, so keepAliveCount is never zero in the divisions below.
      if (startKeepAliveTicks != 0)
      {
        keepAliveCount++;
        delta = keepAliveTicks - lastKeepAliveTicks;
        // calculate keep-alive peak
        if (delta > keepAlivePeakTicks)
        {
          keepAlivePeakTicks = delta;
          setKeepAlivePeak(BRelTime.make(keepAlivePeakTicks));
        }

        // calculate keep-alive late-starts
        if (delta > 10 * 1000)
        {
          // keep-alive more than 10 seconds late
          setTotalKeepAliveLateStarts(getTotalKeepAliveLateStarts()+1);
        }

        // compute keepAlive average time off
        long avg = (keepAliveTicks - startKeepAliveTicks) / keepAliveCount;
        setAverageKeepAliveLifetime(BRelTime.make(avg));

        // compute the last 5 keep alive time off average
        if (keepAliveCount < 5)
        {
          recentKeepAliveTicks += delta;
          keepAliveDeltas[deltaIndex] = delta;
          deltaIndex++;
          // deltaIndex wraps over the five slots of keepAliveDeltas, so it always points at the
          // oldest delta once the ring is full.
          if (deltaIndex >= 5) deltaIndex = 0;

          avg = recentKeepAliveTicks / keepAliveCount;
        }
        else
        {
          // From the fifth delta on, the ring is full, so the slot about to be overwritten is
          // taken out of the running sum before the new delta is added.
          recentKeepAliveTicks += delta - keepAliveDeltas[deltaIndex];
          keepAliveDeltas[deltaIndex] = delta;
          deltaIndex++;
          if (deltaIndex >= 5) deltaIndex = 0;
          avg = recentKeepAliveTicks / 5;
        }        
        setAverageKeepAliveRecent(BRelTime.make(avg));
      }
      else
      {
        startKeepAliveTicks = Clock.ticks();
      }
      // The last tick is updated only after a send that did not throw, so a failed send lengthens
      // the next delta.
      lastKeepAliveTicks = keepAliveTicks;
    }
    catch (Exception e)
    {
      // ignore errors here
    }
  }
  
  public boolean isKeepAliveStarted()
  {
    return keepAliveStarted;
  }
  
  public boolean hadSuccessfulPing()
  {
    return hadSuccessfulPing;
  }

////////////////////////////////////////////////////////////////
// Spy
////////////////////////////////////////////////////////////////

  public void spy(SpyWriter out)
     throws Exception
  {
    // This uses the cached static service and does not run a lookup, so spy shows no Ndio section
    // until getPlatformService has found it.
    if (platSvc != null)
    {
      if (platSvc.isDaemonOk())
      {
        out.startProps();
        out.trTitle("Ndio Network Extra Properties", 2);
        out.prop("daemonOk", "true");
        out.prop("initTicks", String.valueOf(platSvc.getInitTicks()));
        out.prop("heartbeatTicks", String.valueOf(platSvc.getHeartbeatTicks()));
        out.endProps();
  
        BNdioBoardEntry[] boards = new BNdioBoardEntry[4];
        int ioType, ioConfigState;
        // Processors are read in pairs, 0 to 7 stepping by 2, with one entry per io port.
        // PROC_TO_IO_PORT gives a 1-based port, so 1 is subtracted for the array slot.
        for(int i = 0; i < 8; i+=2)
        {
          try
          {
            ioType = platSvc.readIoType(i);
            ioConfigState = platSvc.readIoConfigState(i);
            // A processor counts only with a nonzero io type and a config state other than 0 or 1.
            if ((ioType != 0) && (ioConfigState != 0) && (ioConfigState != 1))
            {
              int code = platSvc.readConfigCode(i);
              NdioProperties props = NdioProperties.make(code);
              // A multi-processor board is listed only when its second processor, i+1, also passes
              // the same test.
              if (props.getMultipleProcessors()) //Check to make sure both processors exist
              {
                ioType = platSvc.readIoType(i+1);
                ioConfigState = platSvc.readIoConfigState(i+1);
                if ((ioType != 0) && (ioConfigState != 0) && (ioConfigState != 1))
                  boards[PROC_TO_IO_PORT[i]-1] = new BNdioBoardEntry(PROC_TO_IO_PORT[i]);
              }
              else
                boards[PROC_TO_IO_PORT[i]-1] = new BNdioBoardEntry(PROC_TO_IO_PORT[i]);
            }
          }
          catch(Exception e) {/*couldn't get info*/}
        }
        out.startTable(true);
        out.trTitle("Ndio Boards", 9);
        out.w("<tr>");
        out.w("<th align='center' nowrap='true' bgcolor='#d0d0d0'>" + "ioPort" + "</th>");
        out.w("<th align='center' nowrap='true' bgcolor='#d0d0d0'>" + "calibrated" + "</th>");
        out.w("<th align='center' nowrap='true' bgcolor='#d0d0d0'>" + "multiProcessor" + "</th>");
        out.w("<th align='center' nowrap='true' bgcolor='#d0d0d0'>" + "firmwareVersion" + "</th>");
        out.w("<th align='center' nowrap='true' bgcolor='#d0d0d0'>" + "configCode" + "</th>");
        out.w("<th align='center' nowrap='true' bgcolor='#d0d0d0'>" + "uiCount" + "</th>");
        out.w("<th align='center' nowrap='true' bgcolor='#d0d0d0'>" + "boCount" + "</th>");
        out.w("<th align='center' nowrap='true' bgcolor='#d0d0d0'>" + "aoCount" + "</th>");
        out.w("<th align='center' nowrap='true' bgcolor='#d0d0d0'>" + "totalCount" + "</th>");
        out.w("</tr>");
        for(int i = 0; i < boards.length; i++)
        {
          if (boards[i] != null)
          {
            out.w("<tr>");

            // The link name comes from the first child board whose ioPort matches this 1-based
            // port. If none matches, plain text is shown.
            BNdioBoard[] boardComps = (BNdioBoard[])getChildren(BNdioBoard.class);
            String url = null;
            int index = -1;
            for(int j = 0; j < boardComps.length; j++)
            {
              if (boardComps[j].getIoPort() == (i+1))
              {
                url = boardComps[j].getName();
                break;
              }
            }
            if (url != null)
              out.w("<td align='center' nowrap='true'><b><a href='"+url+"'>" + "board " + (i+1) + "</a></b></td>");
            else
              out.w("<td align='center' nowrap='true'><b>" + "board " + (i+1) + "</b></td>");            
            out.w("<td align='center' nowrap='true'>" + (platSvc.isProcessorCalibrated(IO_PORT_TO_PROC_0[i+1]) ? "true" : "false") + "</td>");
            out.w("<td align='center' nowrap='true'>" + (boards[i].getMultipleProcessors() ? "true" : "false") + "</td>");
            out.w("<td align='center' nowrap='true'>" + boards[i].getFirmwareVersion() + "</td>");
            out.w("<td align='center' nowrap='true'>" + boards[i].getConfigCode() + "</td>");
            out.w("<td align='center' nowrap='true'>" + boards[i].getUiCount() + "</td>");
            out.w("<td align='center' nowrap='true'>" + boards[i].getBoCount() + "</td>");
            out.w("<td align='center' nowrap='true'>" + boards[i].getAoCount() + "</td>");
            int totalCount = boards[i].getUiCount()+boards[i].getBoCount()+boards[i].getAoCount();
            out.w("<td align='center' nowrap='true'><b>" + totalCount + "</b></td>");
            out.w("</tr>");
          }
          else
          {
            out.w("<tr>");
            out.w("<td nowrap='true' align='center'><i>board " + (i+1) + "</i></td>");
            out.w("<td nowrap='true' colspan='8' align='center'><i>not found</i></td>");
            out.w("</tr>\n");
          }
        }
        out.endTable();
      }
      else
      {
        out.startProps();
        out.trTitle("Ndio Network", 2);
        out.prop("daemonOk", "false");
        out.endProps();
      }
    }
    super.spy(out);
  }

////////////////////////////////////////////////////////////////
// Service
////////////////////////////////////////////////////////////////

  public final Feature getLicenseFeature() { return Sys.getLicenseManager().getFeature("tridium", "ndio");}
  public Type[] getServiceTypes() { return serviceTypes; }
  public final void serviceStarted() { }
  public final void serviceStopped() { }

  /**
   * The network registers under its own type only. started() compares against that lookup to
   * detect duplicates.
   */
  private static Type[] serviceTypes = {BNdioNetwork.TYPE};
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public static final Log log = Log.getLog("ndio");

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static BNdioPlatformService platSvc = null;
  
  /**
   * The period of the keepalive ticket in milliseconds. The recent-average ideal of under 5050 is
   * derived from this value.
   */
  public static int NDIOD_KEEP_ALIVE_INTERVAL = 5*1000; 
  public static long NDIOD_KEEP_ALIVE_WINDOW = 30*1000; 
  
  public static int PING_OK = 0;  
  public static int PING_FAILED_DAEMON = 1;  
  public static int PING_FAILED_SERVICE = 2;  
  public static int PING_FAILED_EXCEPTION = 3;  

  private Clock.Ticket ticket = null;
  private boolean keepAliveStarted = false; 
  private long lastKeepAliveTicks = 0;
  private long startKeepAliveTicks = 0;
  private long recentKeepAliveTicks = 0; // sum of last 5 keepalive deltas
  private long keepAliveCount = 0;
  private long lastDeltaKeepAliveTicks = 0;
  private long[] keepAliveDeltas = new long[5];
  private int deltaIndex = 0;
  private long keepAlivePeakTicks = 0;

  private int pingState = BNdioNetwork.PING_OK;
  private boolean hadSuccessfulPing = false;
}
