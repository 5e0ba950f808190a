package com.tridium.aapup;

import com.tridium.aapup.comm.BPupUnsolicitedReceive;
import com.tridium.aapup.comm.PupCommReceiver;
import com.tridium.aapup.datatypes.BPupDeviceDiscoveryConfig;
import com.tridium.aapup.datatypes.BPupTokenPassConfig;
import com.tridium.aapup.job.BPupDiscoverDevicesJob;
import com.tridium.aapup.messages.PupPassTokenMessage;
import com.tridium.aapup.messages.PupTimeSyncMessage;
import com.tridium.basicdriver.BBasicNetwork;
import com.tridium.basicdriver.comm.Comm;
import com.tridium.basicdriver.message.Message;
import com.tridium.basicdriver.serial.BSerialNetwork;
import com.tridium.basicdriver.serial.SerialComm;

import java.util.logging.Logger;

import javax.baja.file.BIFile;
import javax.baja.license.Feature;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.IntHashMap;
import javax.baja.status.BStatusBoolean;
import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * BPupNetwork is a driver network that supports communications with a PUP bus.
 * It extends BSerialNetwork and passes a token among the peers in its peer list.
 */
public class BPupNetwork extends BSerialNetwork
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/


  /** Slot for the {@code unitNumber} property. */
  public static final Property unitNumber = newProperty(0, 0, BFacets.makeInt(1, 65535));
  
  /**
   * Get the {@code unitNumber} property.
   * @see com.tridium.aapup.BPupNetwork#unitNumber
   */
  public int getUnitNumber() { return getInt(unitNumber); }
  
  /**
   * Set the {@code unitNumber} property.
   * @see com.tridium.aapup.BPupNetwork#unitNumber
   */
  public void setUnitNumber(int v) { setInt(unitNumber, v, null); }

  /** Slot for the {@code tokenPassConfig} property. */
  public static final Property tokenPassConfig = newProperty(0, new BPupTokenPassConfig(), null);
  
  /**
   * Get the {@code tokenPassConfig} property.
   * @see com.tridium.aapup.BPupNetwork#tokenPassConfig
   */
  public BPupTokenPassConfig getTokenPassConfig() { return (BPupTokenPassConfig)get(tokenPassConfig); }
  
  /**
   * Set the {@code tokenPassConfig} property.
   * @see com.tridium.aapup.BPupNetwork#tokenPassConfig
   */
  public void setTokenPassConfig(BPupTokenPassConfig v) { set(tokenPassConfig, v, null); }

  /** Slot for the {@code peerList} property. */
  public static final Property peerList = newProperty(2, new BPupPeerListFolder(), null);
  
  /**
   * Get the {@code peerList} property.
   * @see com.tridium.aapup.BPupNetwork#peerList
   */
  public BPupPeerListFolder getPeerList() { return (BPupPeerListFolder)get(peerList); }
  
  /**
   * Set the {@code peerList} property.
   * @see com.tridium.aapup.BPupNetwork#peerList
   */
  public void setPeerList(BPupPeerListFolder v) { set(peerList, v, null); }

  /** Slot for the {@code unsolicitedReceiveHandler} property. */
  public static final Property unsolicitedReceiveHandler = newProperty(4, new BPupUnsolicitedReceive(), null);
  
  /**
   * Get the {@code unsolicitedReceiveHandler} property.
   * @see com.tridium.aapup.BPupNetwork#unsolicitedReceiveHandler
   */
  public BPupUnsolicitedReceive getUnsolicitedReceiveHandler() { return (BPupUnsolicitedReceive)get(unsolicitedReceiveHandler); }
  
  /**
   * Set the {@code unsolicitedReceiveHandler} property.
   * @see com.tridium.aapup.BPupNetwork#unsolicitedReceiveHandler
   */
  public void setUnsolicitedReceiveHandler(BPupUnsolicitedReceive v) { set(unsolicitedReceiveHandler, v, null); }

  /** Slot for the {@code allowTimeSyncBroadcast} property. */
  public static final Property allowTimeSyncBroadcast = newProperty(0, true, null);
  
  /**
   * Get the {@code allowTimeSyncBroadcast} property.
   * @see com.tridium.aapup.BPupNetwork#allowTimeSyncBroadcast
   */
  public boolean getAllowTimeSyncBroadcast() { return getBoolean(allowTimeSyncBroadcast); }
  
  /**
   * Set the {@code allowTimeSyncBroadcast} property.
   * @see com.tridium.aapup.BPupNetwork#allowTimeSyncBroadcast
   */
  public void setAllowTimeSyncBroadcast(boolean v) { setBoolean(allowTimeSyncBroadcast, v, null); }

  /** Slot for the {@code timeSyncFrequency} property. */
  public static final Property timeSyncFrequency = newProperty(0, BRelTime.makeMinutes(1), null);
  
  /**
   * Get the {@code timeSyncFrequency} property.
   * @see com.tridium.aapup.BPupNetwork#timeSyncFrequency
   */
  public BRelTime getTimeSyncFrequency() { return (BRelTime)get(timeSyncFrequency); }
  
  /**
   * Set the {@code timeSyncFrequency} property.
   * @see com.tridium.aapup.BPupNetwork#timeSyncFrequency
   */
  public void setTimeSyncFrequency(BRelTime v) { set(timeSyncFrequency, v, null); }

  /** Slot for the {@code holiday} property. */
  public static final Property holiday = newProperty(0, new BStatusBoolean(false), null);
  
  /**
   * Get the {@code holiday} property.
   * @see com.tridium.aapup.BPupNetwork#holiday
   */
  public BStatusBoolean getHoliday() { return (BStatusBoolean)get(holiday); }
  
  /**
   * Set the {@code holiday} property.
   * @see com.tridium.aapup.BPupNetwork#holiday
   */
  public void setHoliday(BStatusBoolean v) { set(holiday, v, null); }

  /** Slot for the {@code deviceTypesFile} property. */
  public static final Property deviceTypesFile = newProperty(0, BOrd.make("module://aapup/com/tridium/aapup/deviceTypes.xml"), null);
  
  /**
   * Get the {@code deviceTypesFile} property.
   * @see com.tridium.aapup.BPupNetwork#deviceTypesFile
   */
  public BOrd getDeviceTypesFile() { return (BOrd)get(deviceTypesFile); }
  
  /**
   * Set the {@code deviceTypesFile} property.
   * @see com.tridium.aapup.BPupNetwork#deviceTypesFile
   */
  public void setDeviceTypesFile(BOrd v) { set(deviceTypesFile, v, null); }

  /** Slot for the {@code submitDeviceDiscoveryJob} action. */
  public static final Action submitDeviceDiscoveryJob = newAction(4, new BPupDeviceDiscoveryConfig(), null);
  
  /**
   * Invoke the {@code submitDeviceDiscoveryJob} action.
   * @see com.tridium.aapup.BPupNetwork#submitDeviceDiscoveryJob
   */
  public BOrd submitDeviceDiscoveryJob(BPupDeviceDiscoveryConfig v) { return (BOrd)invoke(submitDeviceDiscoveryJob, v, null); }

  /** Slot for the {@code syncTime} action. */
  public static final Action syncTime = newAction(0, null);
  
  /**
   * Invoke the {@code syncTime} action.
   * @see com.tridium.aapup.BPupNetwork#syncTime
   */
  public void syncTime() { invoke(syncTime, null, null); }

  /** Slot for the {@code expireToken} action. */
  public static final Action expireToken = newAction(4, null);
  
  /**
   * Invoke the {@code expireToken} action.
   * @see com.tridium.aapup.BPupNetwork#expireToken
   */
  public void expireToken() { invoke(expireToken, null, null); }

  /** Slot for the {@code recoverToken} action. */
  public static final Action recoverToken = newAction(4, null);
  
  /**
   * Invoke the {@code recoverToken} action.
   * @see com.tridium.aapup.BPupNetwork#recoverToken
   */
  public void recoverToken() { invoke(recoverToken, null, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPupNetwork.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public final Feature getLicenseFeature()
  {
    return Sys.getLicenseManager().getFeature("tridium", "aapup");
  }

  ////////////////////////////////////////////////
  // Life Cycle
  ////////////////////////////////////////////////
  public BPupNetwork() {

    // hide the inherited slots
    setFlags(upload, 4);
    setFlags(download, 4);
    // Flag value 4 hides each inherited slot in the same way as the generated slots above.
    setFlags(ping, 4);
    setFlags(alarmSourceInfo, 4);

    // Health is hidden here too.
    setFlags(health, 4);

  }

  //////////////////////////////////////////////////////////////
  // Component Callbacks
  //////////////////////////////////////////////////////////////
  @Override
  public void started()
    throws Exception
  {
    super.started();
    // Timers are only started after super.started(), so the comm exists before any token or time
    // sync work is scheduled.
    initializeTimerTickets();
  }

  //////////////////////////////////////////////////////////////
  // Property Callbacks
  //////////////////////////////////////////////////////////////
  @Override
  public void changed(Property property, Context context)
  {
    super.changed(property, context);

    // Property edits made while the component is not running (such as during decoding) must not
    // start timers; started() does that.
    if (!isRunning()) return;
    
    // supervision of timers
    if (property == enabled) {
      // Disabling the network cancels the time sync and token timers; re-enabling makes a new
      // token and starts them again.
      if (getEnabled()) initializeTimerTickets();
      else cancelTimerTickets();
    }
    if (property == allowTimeSyncBroadcast || property == timeSyncFrequency)
    {
      // Any change to either time sync property drops the old periodic ticket first, so there is
      // never more than one schedule at a time.
      if (timeSyncTicket != null) timeSyncTicket.cancel();
      if (getAllowTimeSyncBroadcast())
        timeSyncTicket = Clock.schedulePeriodically(this, getTimeSyncFrequency(), syncTime, null);
    }
  }

  @Override
  public void stopped()
    throws Exception
  {
    super.stopped();
    // After super.stopped() no timer may fire the actions again.
    cancelTimerTickets();
  }

  //////////////////////////////////////////////////////////////
  // Token Handling
  //////////////////////////////////////////////////////////////
  /**
   * Creates a fresh token and starts the time sync and token timers.
   * When token passing is disabled this station keeps the token.
   */  
  public void initializeTimerTickets()
  {
    // A new token starts with hasToken true and a zero sent count, so this station may transmit
    // right away after a restart.
    token = new PupToken();

    if (getAllowTimeSyncBroadcast())
      timeSyncTicket = Clock.schedulePeriodically(this, getTimeSyncFrequency(), syncTime, null);

    if (getTokenPassConfig().getTokenPassingEnabled()) {
      initializeTokenTimer();
    }
    else {
      // With token passing off the station hands the token to itself, which also bumps its own
      // peer record time and cancels any recovery timer.
      receivedToken(getUnitNumber());   // just give myself the (static) token
    }
  }

  /**
   * Cancels the time sync and token timers.
   */
  public void cancelTimerTickets()
  {
    if (timeSyncTicket != null) timeSyncTicket.cancel();
    // The tickets are nulled so a later cancel or reschedule does not touch a dead ticket.
    timeSyncTicket = null;

    if (tokenTimerTicket != null) tokenTimerTicket.cancel();
    tokenTimerTicket = null;
    cancelTokenRecoveryTimer();
  }

  public Type getDeviceType() { return BPupDevice.TYPE; }

  public Type getDeviceFolderType() { return BPupDeviceFolder.TYPE; }

  /**
   * Make the comm object.
   */
  protected Comm makeComm() { return new SerialComm(this, new PupCommReceiver()); }

  /**
   * Send a message once this station holds the token.
   * Waits for the response if one is expected, otherwise returns null.
   */
  public Message sendSync(Message req, BRelTime responseTimeout, int retryCount)
  {
    // A timeout of 0 makes getResponse wait with no limit until execute() sets complete.
    int timeout = 0;

    // With comm not active or no request, nothing is dispatched and the result is null.
    if (!isCommActive() || (req == null)) return null;
    boolean responseExpected = req.getResponseExpected();
    TokenManagedDispatchRequest tdr = new TokenManagedDispatchRequest(this, req, responseTimeout, retryCount);
    if (responseExpected)
    {
      dispatch(tdr);
      // The caller blocks here until the request has run on the dispatch thread, and may get null
      // if the transmit failed.
      return (tdr.getResponse(timeout));
    }
    else
    {
      dispatch(tdr);
      return null;
    }
  }

  /////////////////////////////////////////////////////////////////
  // Discovery methods that are exposed for the user to use
  /////////////////////////////////////////////////////////////////
  public BOrd doSubmitDeviceDiscoveryJob(BPupDeviceDiscoveryConfig config, Context cx)
  {
    return new BPupDiscoverDevicesJob(this, config).submit(cx);
  }
  
  ////////////////////////////////////////////////////////////////
  // Action Implementations
  ////////////////////////////////////////////////////////////////
  public void doExpireToken()
  {
    token.setTimerExpired(true);                // mark the token expired
    // Unit 0 is passed as the target, with this station as sender, when the timer expires.
    sendSync(new PupPassTokenMessage(0, getUnitNumber()),BRelTime.DEFAULT, 0);
    // If no one answers the token, the recovery timer later runs recoverToken and takes it back.
    initializeTokenRecoveryTimer();
  }

  public void doRecoverToken()
  {
    // Recovery counts each time this station had to take the token back.
    getTokenPassConfig().incrementTokenRecoveryCount();
    receivedToken(getUnitNumber());
    getPupLog().info("recovered token");

    if (getTokenPassConfig().getLogTokenSnoopOnTokenRecovery())
      getTokenPassConfig().doLogTokenSnoop();
    getTokenPassConfig().appendTokenSnoop("\n*recover*");

    // The peer the token was last passed to gets its time bumped, so getOldest moves on to another
    // peer instead of failing on the same one again.
    getPeerList().lastTokenFailed();
  }

  /**
   * Pass the token to the next peer.
   * If token passing is disabled, this station keeps the token.
   */
  public void doPassToken() 
  { 
    if (getTokenPassConfig().getTokenPassingEnabled()) {
      // The next peer is the one whose last token time is oldest; -1 means no peer qualifies.
      int nextPeer = getNextPeer();
      if (nextPeer != -1)
      {
        getTokenPassConfig().appendTokenSnoop("[" + getUnitNumber() + ">" + nextPeer + "]");
        // Clearing hasToken also resets the sent count and expired flag, so send requests block
        // until receivedToken.
        token.setHasToken(false);

        PupPassTokenMessage req = new PupPassTokenMessage(nextPeer,getUnitNumber());
        // The pass message goes straight to comm, not through sendSync, because sendSync would
        // block waiting for the token this station just gave away.
        getComm().transmit(req);
      }
      else {
        getTokenPassConfig().appendTokenSnoop("\n[no peers]");
        // With no peers the station keeps the token and restarts the token timer for a full cycle.
        initializeTokenTimer();          // extend for another full cycle...
        cancelTokenRecoveryTimer();
      }
    }
    else
    {
      token.setHasToken(true);
      cancelTokenRecoveryTimer();
    }
  }

  public void doSyncTime()
  {
    PupTimeSyncMessage req = new PupTimeSyncMessage(getHoliday().getBoolean());
    // A zero response timeout is used because the time sync broadcast is not answered.
    sendSync(req, BRelTime.make(0L),0);
  }

  ////////////////////////////////////////////////////////////////
  // Convenience Methods
  ////////////////////////////////////////////////////////////////
    public String getControllerDescription(int manufacturer, int deviceCode) {
      // The device types file is read and parsed again on every call.
      populateControllerMap();
      // The key packs manufacturer into the high 16 bits and device code into the low 16; for
      // example manufacturer 2 with code 5 gives 0x20005.
      String desc = (String)controllerMap.get((manufacturer << 16) | deviceCode);
      if (desc == null)
        desc = "Unknown, manuf:" + manufacturer + " code:" + deviceCode;
      return desc;
    }

    public void populateControllerMap() {
      try
      {
        BOrd fileOrd = getDeviceTypesFile();
        BIFile file = (BIFile)fileOrd.resolve().get();
        XElem root = XParser.make(file.getInputStream()).parse();

        XElem [] deviceType = root.elems("device");
        for (int i=0; i<deviceType.length; i++) {
	        int cm = deviceType[i].geti("cm", 0);
          int ct = deviceType[i].geti("ct", 0);
	        String controllerType = deviceType[i].get("controllerType", "unknown");
	        // The same key layout as the lookup; adding and or-ing give the same result while ct
	        // fits in 16 bits.
	        controllerMap.put((cm << 16) + ct, controllerType);
        }
      }
    
      catch (Exception e)
      {
        // A load failure is only printed; lookups then return the "Unknown" text.
        System.out.println("Error Loading PUP Device Types!");
        e.printStackTrace();
      }
    }

  /**
   * Called when the token arrives from the given unit.
   */
  public void receivedToken(int fromWho) 
  { 
    // Logged when, with passing off, any unit other than this one gives the token.
    if (!getTokenPassConfig().getTokenPassingEnabled() && fromWho != getUnitNumber())
      getPupLog().severe("received token from " + fromWho + " while token passing is disabled");

    synchronized(tokenMonitor) {
      token.setHasToken(true);
      // The token timer restarts on every arrival, so the time-per-token limit counts from when
      // the token was last received.
      initializeTokenTimer();     // keep/bump timer while having token...
      cancelTokenRecoveryTimer(); // if we had it & weren't paying attn
      // Wakes send requests blocked in TokenManagedDispatchRequest.execute() waiting for the
      // token.
      tokenMonitor.notifyAll(); // wake up those asking us for it...
      // The sender's record is stamped now, which pushes it to the back of the getOldest order.
      getPeerList().setLastTokenTime(fromWho);
    }
  }

  public void initializeTokenTimer()
  {
    // The timer runs only when passing on timeout and token passing are both on; otherwise an old
    // ticket stays as it is.
    if (getTokenPassConfig().getPassTokenOnTimeout()
      && getTokenPassConfig().getTokenPassingEnabled()) {

      // cancel existing ticket (if exists) & start a timer
      if (tokenTimerTicket != null) tokenTimerTicket.cancel();
      if (getTokenPassConfig().getPassTokenOnTimeout())
        tokenTimerTicket = Clock.schedule(this, getTokenPassConfig().getTimePerToken(), expireToken, null);
    }
  }

  public void cancelTokenTimer()
  {
    if (tokenTimerTicket != null) tokenTimerTicket.cancel();
    tokenTimerTicket = null;
  }

  public void initializeTokenRecoveryTimer()
  {
    if (getTokenPassConfig().getTokenRecovery()
      && getTokenPassConfig().getTokenPassingEnabled()) {

      // cancel existing ticket (if exists) & start a timer
      if (tokenRecoveryTicket != null) tokenRecoveryTicket.cancel();
      // Only one recovery ticket exists at a time; the old one is cancelled first.
      tokenRecoveryTicket = Clock.schedule(this, getTokenPassConfig().getTokenRecoveryTimeout(), recoverToken, null);
    }
  }

  public void cancelTokenRecoveryTimer()
  {
    if (tokenRecoveryTicket != null) tokenRecoveryTicket.cancel();
    tokenRecoveryTicket = null;
  }

  /** @return the address of the next PUP controller to handle the token.
   *          -1 means that none found.
   */
  public int getNextPeer() {
    // Whether down devices may take the token comes from the token pass config.
    return getPeerList().getOldest(getTokenPassConfig().getPassToDownDevices());
  }

  public Logger getPupLog()
  {
    // The log is the network's own logger.
    return getNetwork().getLogger();
  }

  public boolean hasToken() 
  { 
    return token.hasToken();
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////
  private class TokenManagedDispatchRequest implements Runnable
  {
    /**
     * Runs on the network's dispatch thread, holding a message until this station has the token.
     */
    public TokenManagedDispatchRequest(BBasicNetwork basicNet, Message msg,
      BRelTime responseTimeout, int retryCount)
    {
      this.basicNet = basicNet;
      this.msg = msg;
      this.responseTimeout = responseTimeout;
      this.retryCount = retryCount;
    }

    public void run() { execute(); }

    void execute()
    {
      synchronized (tokenMonitor)
      {
        // A token that is used up by count or time is passed on before sending, so this send then
        // waits for the token to return.
        if (token.isExpired())         // ensure we have the token
          doPassToken();

        // Token pass requests return without sending here, since holding the token is not required
        // for them.
        if (msg instanceof PupPassTokenMessage) { return; }
        while (!token.hasToken()) {
          // wait only if we don't have the token
          try {
              // Waits on tokenMonitor, which receivedToken wakes with notifyAll.
              tokenMonitor.wait();
          }
          catch(InterruptedException ex) {
              System.out.println("interrupted while waiting for token");
              Thread.currentThread().interrupt();
              synchronized (responseMonitor)
              {
                complete = true;
                responseMonitor.notifyAll();
              }
              return;
          }
        }
      } // end synchronized verify token
      synchronized (responseMonitor)
      {
        // Response is cleared so a failed transmit leaves null for getResponse.
        response = null;
        try
        {
          // A null message still does not set complete, so a waiter in getResponse keeps waiting.
          if (msg == null) return;
          token.incrementSentMessageCount(); // increment outgoing message count
          if (msg.getResponseExpected())
          {
            response = basicNet.getComm().transmit(msg, responseTimeout, retryCount);
          }
          else basicNet.getComm().transmitNoResponse(msg);
        }
        catch (Exception e)
        {
          basicNet.getLog().error("DispatchRequest caught exception in execute(): ", e);
        }
        // Complete is set even after an exception, so getResponse callers are released.
        complete = true;
        responseMonitor.notifyAll();
      } // end synchronized response
    } // end execute()

    Message getResponse(int timeout)
    {
      synchronized (responseMonitor)
      {
        // The loop guards against spurious wakeups; a timeout of 0 waits until notified.
        while (!complete)
        {
          try
          {
            responseMonitor.wait(timeout);
          }
          catch (Exception e)
          {
            basicNet.getLog().error("exception waiting in getResponse from TokenManagedDispatchRequest: ", e);
          }
        }
      }
      return response;
    }

    Message response = null;
    boolean complete = false;

    BBasicNetwork basicNet;
    Message msg;
    BRelTime responseTimeout;
    int retryCount;
  }

  // The pup token maintains token info
  private class PupToken
  {
    public PupToken()
    {
      hasToken = true;
    }

    public boolean hasToken() { return hasToken; }

    public void setHasToken(boolean token) {
      hasToken = token;
      // Taking or giving up the token starts a fresh cycle: count zero and not expired.
      sentMessageCount = 0;
      timerExpired = false;
    }

    public void incrementSentMessageCount() {
      // The count wraps at 32767 back to 1, staying within a 16-bit signed range.
      if (sentMessageCount == 32767)
        sentMessageCount = 0;
      sentMessageCount++;
    }

    public int getSentMessageCount() {
      return sentMessageCount;
    }

    public boolean isExpired() {
      // With transaction counting on, the token expires on whichever comes first, count or timer.
      if (getTokenPassConfig().getPassTokenOnTransactionCount())
        return (sentMessageCount >= getTokenPassConfig().getTransactionsPerToken())
          || timerExpired;
      else
        return timerExpired;
    }

    public void setTimerExpired(boolean b) {
      timerExpired = b;
    }

    public String toString()
    {
      StringBuffer sb = new StringBuffer();
      sb.append(" hasToken=" + hasToken).
        append(" sentCnt =" + sentMessageCount).
        append(" expired =" + timerExpired);
      return sb.toString();
    }

    private boolean hasToken = true;
    private int sentMessageCount = 0;
    private boolean timerExpired;
  }

  /**
   * tokenMonitor guards the token's hasToken change and wakes waiters; responseMonitor guards each
   * request's response.
   */
  private Object tokenMonitor             = new Object();
  Object responseMonitor                = new Object();
  private Clock.Ticket   timeSyncTicket;
  private Clock.Ticket   tokenTimerTicket;
  private Clock.Ticket   tokenRecoveryTicket;
  private PupToken       token;
  private IntHashMap     controllerMap = new IntHashMap();
}
