/*
 * Supervises pings for the ndio network and, when a failing node reports that its reboot condition
 * is met, raises an alert and reboots the platform. A failed ping goes through pingFail, then
 * alertWithReboot, then a background RebootThread that calls reboot(). Before each reboot,
 * exceededRebootLimit counts reboots inside a rolling window and disables the parent BNdioNetwork
 * once the configured maximum is reached. The rebootThread field is shared by these methods: once
 * it is set, later ping failures are ignored. The parent component must be a BNdioNetwork, because
 * changed() and exceededRebootLimit cast getParent() to it.
 */
package com.tridium.ndio;

import com.tridium.platform.BSystemPlatformService;

import javax.baja.alarm.AlarmSupport;
import javax.baja.alarm.BSourceState;
import javax.baja.driver.ping.BIPingable;
import javax.baja.driver.ping.BPingMonitor;
import javax.baja.log.Log;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

public class BNdioPingMonitor
  extends
    BPingMonitor
{
///////////////////////////////////////////////////////////////
// Properties
///////////////////////////////////////////////////////////////

  static final Log log = Log.getLog("ndio");

  /**
   * Defaults to 10000 ms, which is 10 seconds between pings.
   */
  public static final Property pingFrequency = newProperty(0, BRelTime.make(10000L), null);

///////////////////////////////////////////////////////////////
// Enabled 
///////////////////////////////////////////////////////////////

  static final String NDIO_REBOOT = "ndioReboot";
  
  public static final Property startupAlarmDelay = newProperty(5, BRelTime.make(0L), null);
  /**
   * Reboot handling in pingFail runs only while this is true; it defaults to true.
   */
  public static final Property rebootEnabled     = newProperty(0, true, null);
  
  public boolean getRebootEnabled()     { return getBoolean(rebootEnabled); }
  public void    setRebootEnabled(boolean v)
                                        { setBoolean(rebootEnabled, v, null); }
  
  /**
   * Defaults to 30 seconds, and the MIN facet keeps editors from going below 30 seconds; changed()
   * pushes each new value to the parent network in milliseconds.
   */
  public static final Property keepAliveTimeout  =
                                       newProperty(0, BRelTime.makeSeconds(30), 
                                           BFacets.make(BFacets.MIN, BRelTime.makeSeconds(30)));
  
  public BRelTime getKeepAliveTimeout() 
                                        { return (BRelTime)get(keepAliveTimeout); }
  public void     setKeepAliveTimeout(BRelTime v) 
                                        { set(keepAliveTimeout, v, null); }
  
  /**
   * Length of the window that exceededRebootLimit counts reboots in; it defaults to 30 minutes.
   */
  public static final Property rebootPeriod = newProperty(0, BRelTime.makeMinutes(30), null);

  public BRelTime getRebootPeriod()     { return (BRelTime)get(rebootPeriod); }
  public void     setRebootPeriod(BRelTime v) 
                                        { set(rebootPeriod, v, null); }
  
  /**
   * Reboot count inside one window at which the network is disabled; with the default of 3, the
   * third reboot inside 30 minutes disables it.
   */
  public static final Property maxRebootPeriodCount  = newProperty(0, 3, null);
  
  public int  getMaxRebootPeriodCount() { return getInt(maxRebootPeriodCount); }
  public void setMaxRebootPeriodCount(int v) 
                                        { setInt(maxRebootPeriodCount, v, null); }
  
  /**
   * Start of the current counting window, set and read only by exceededRebootLimit.
   */
  public static final Property rebootPeriodStart = newProperty(69, BAbsTime.DEFAULT, null);
  
  public BAbsTime getRebootPeriodStart() 
                                        { return (BAbsTime)get(rebootPeriodStart); }
  public void     setRebootPeriodStart(BAbsTime v) 
                                        { set(rebootPeriodStart, v, null); }
  
  public static final Property rebootPeriodCount = newProperty(69, 0, null);

  public int  getRebootPeriodCount()    { return getInt(rebootPeriodCount); }
  public void setRebootPeriodCount(int v) 
                                        { setInt(rebootPeriodCount, v, null); }
  
  /**
   * Lifetime count of reboot requests, incremented by reboot() just before the platform reboot
   * call.
   */
  public static final Property totalRebootRequests = newProperty(1, 0, null);
  
  public int  getTotalRebootRequests() 
                                        { return getInt(totalRebootRequests); }
  public void setTotalRebootRequests(int v) 
                                        { setInt(totalRebootRequests, v, null); }
  
  public static final Property lastRebootRequest = newProperty(1, BAbsTime.NULL, null);

  public BAbsTime getLastRebootRequest()     
                                        { return (BAbsTime)get(lastRebootRequest); }
  public void     setLastRebootRequest(BAbsTime v) 
                                        { set(lastRebootRequest, v, null); }
  
  
///////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNdioPingMonitor.class);

///////////////////////////////////////////////////////////////
// Properties
///////////////////////////////////////////////////////////////

  public void changed(Property prop, Context cx)
  {
    super.changed(prop, cx);
    
    // Values that change before the component is running are not forwarded to the network.
    if (isRunning())
    {
      if (prop == keepAliveTimeout)
      {
        // The cast throws ClassCastException if this monitor is not a child of a BNdioNetwork.
        BNdioNetwork network = (BNdioNetwork)getParent();
        network.updateKeepAliveTimeout(getKeepAliveTimeout().getMillis());
      }
    }
  }

///////////////////////////////////////////////////////////////
// Reboot 
///////////////////////////////////////////////////////////////

  public synchronized void pingFail(BIPingable p)
  {
    // rebootThread is assigned only in alertWithReboot, so once a reboot has started every later
    // failure returns here, before even the superclass failure handling.
    if (rebootThread != null)
      return;
    
    super.pingFail(p);

    // The reboot path needs both the enabled property and a node that implements BINdioRebootable;
    // the node itself decides whether its reboot condition is met.
    if (getRebootEnabled() && (p instanceof BINdioRebootable))
    {
      BINdioRebootable node = (BINdioRebootable)p;
      if (node.getRebootConditionMet())
      {
        alertWithReboot(p);
      }
    }  
  } 
  
  void alertWithReboot(BIPingable p)
  {
    if (rebootThread != null)
      return;
    
    // The limit is checked before the alert is built so that the message can say the driver is
    // being disabled; the check also disables the network as a side effect.
    boolean exceeded = exceededRebootLimit();      
    boolean ackRequired = false;

    // alarm
    try
    {
      // Any failure while building the alert is only printed, so the status bits and the reboot
      // still follow, with ackRequired left false.
      final AlarmSupport support = (AlarmSupport)((BObject)p).fw(502);
      support.setAlarmClass(p.getAlarmSourceInfo().getAlarmClass());
      ackRequired = support.isAckRequired(BSourceState.offnormal);

      BFacets alarmData = p.getAlarmSourceInfo().makeAlarmData(BSourceState.offnormal);
  
      // Appends lexicon tokens to the node's alarm text, and the ndioReboot facet set to TRUE
      // marks this alert as a reboot alert.
      String msgText = alarmData.gets("msgText", "");
      if (exceeded)
        msgText += " (%lexicon(ndio:ndioReboot)%,%lexicon(ndio:ndioDisabled)%)";    
      else
        msgText += " (%lexicon(ndio:ndioReboot)%)";    
      
      support.newAlert(BFacets.make(alarmData, BFacets.make("msgText", BString.make(msgText), NDIO_REBOOT, BBoolean.TRUE)));    
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }
      
    // status
    int status = p.getStatus().getBits();
    // ORing the bits keeps the node's other status flags, such as fault or down, in place.
    status |= BStatus.ALARM;
    if (ackRequired)
    {
      status |= BStatus.UNACKED_ALARM;
    }
    p.setStatus(BStatus.make(status));
    
    // reboot
    
    if (rebootThread == null)
    {
      // The thread starts whether or not the limit was exceeded, so the reboot runs off the
      // caller's thread and pingFail can return at once.
      rebootThread = new RebootThread();
      rebootThread.start();
    }
  }
  
  private void reboot()
  {
    log.error("ndio driver forcing station save and reboot");
    
    // The counters are updated before the platform is asked to reboot.
    setTotalRebootRequests(getTotalRebootRequests() + 1);
    setLastRebootRequest(BAbsTime.now());

    try
    {
      // A failure to write the platform system log is ignored so that it cannot block the reboot
      // below.
      BSystemPlatformService sys = (BSystemPlatformService) Sys.getService(BSystemPlatformService.TYPE);
      sys.checkPropertiesLoaded();
      sys.systemLog(3, "ndio driver forcing station save and reboot");
    }
    catch (Throwable t) { }

    try
    {
      // Reboot
      
      BSystemPlatformService sp = (BSystemPlatformService) Sys.getService(BSystemPlatformService.TYPE);
      sp.checkPropertiesLoaded();
      sp.reboot();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // If the platform service cannot be found or its reboot throws, the whole process exits with
      // status -1.
      System.exit(-1);
    }
  }

  /**
   * With a 30 minute period and a maximum of 3: a failure more than 30 minutes after the window
   * start opens a new window with count 1; a second failure inside the window makes the count 2
   * and logs a warning; a third makes it 3, which disables the network and returns true.
   */
  private boolean exceededRebootLimit()
  {
    BAbsTime now = BAbsTime.now();
    BRelTime delta = getRebootPeriodStart().delta(now);
    
    if (delta.getSeconds() > getRebootPeriod().getSeconds())
    {
      // Start a new reboot period
      
      setRebootPeriodStart(now);
      setRebootPeriodCount(1);
    }
    else
    {
      setRebootPeriodCount(getRebootPeriodCount() + 1);
      // A negative delta means the clock moved back past the window start; the count still goes
      // up, but the window restarts at now.
      if (delta.getSeconds() < 0)
        setRebootPeriodStart(now);
      else if (getRebootPeriodCount() >= getMaxRebootPeriodCount())
      {
        log.error("maximum number of ndio reboots reached, disabling ndio");
        
        // The counter restarts at zero so that, after the network is re-enabled, a fresh window
        // begins.
        setRebootPeriodStart(now);
        setRebootPeriodCount(0);
        
        try
        {
          BSystemPlatformService sys = (BSystemPlatformService) Sys.getService(BSystemPlatformService.TYPE);
          sys.checkPropertiesLoaded();
          sys.systemLog(3, "maximum number of ndio reboots reached, disabling ndio");
        }
        catch (Throwable t) { }

        BNdioNetwork network = (BNdioNetwork)getParent();
        // Disabling the parent network is how ndio is switched off, and the true result adds the
        // disabled note to the alert text.
        network.setEnabled(false);
        return true;
      }
      else
        log.warning("ndio has rebooted " + getRebootPeriodCount() + " times since " + getRebootPeriodStart());
    }
    
    return false;
  }

  class RebootThread extends Thread
  {
    public RebootThread()
    {
      super("NdioRebootThread");
    }
    
    //////////////////////////////////////////////////////////////
    // RebootThread
    //////////////////////////////////////////////////////////////

    public void run()
    {
      reboot();
    }
  }

  /**
   * Set once, when the first reboot starts, and read by both pingFail and alertWithReboot as a
   * guard.
   */
  private Thread           rebootThread    = null;
  
  static Lexicon	ndioLex	= Lexicon.make("ndio");
}
