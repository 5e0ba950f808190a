package com.tridium.ace;

import com.tridium.ace.comm.AceListener;
import com.tridium.ace.comm.BAceIpcCommConfig;
import com.tridium.ace.datatypes.BAcePrimitive;
import com.tridium.ace.message.AceHeartBeat;
import com.tridium.ace.message.AceMessage;
import com.tridium.ace.message.AceWrite;
import com.tridium.ndriver.datatypes.BAddress;
import com.tridium.platAceIpc.BAceIpcPlatformService;
import com.tridium.sys.Nre;
import com.tridium.util.ArrayUtil;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.logging.Level;

import javax.baja.nav.BINavNode;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconText;

/**
 * BAceIpcNetwork is the local IPC network. It talks over IPC with the ace executable
 * instead of over a network. Only one of these may run per station.
 *
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(name = "commConfig", type = "BCommConfig", defaultValue = "new BAceIpcCommConfig()", override = true),
  @NiagaraProperty(name = "local", type = "BAceDevice", defaultValue = "new BAceDevice()")
})
@NiagaraAction(name = "heartBeatTmo", flags = Flags.HIDDEN)
public abstract class BAceIpcNetwork  extends BAceNetwork
{
/*-  class BAceIpcNetwork definition  -*/
////////////////////////////////////////////////////////////////
// Property "commConfig"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code commConfig} property.
   * @see #getCommConfig
   * @see #setCommConfig
   */
  public static final Property commConfig = newProperty(0, new BAceIpcCommConfig(), null);

////////////////////////////////////////////////////////////////
// Property "local"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code local} property.
   * The local device within the station.
   * @see #getLocal
   * @see #setLocal
   */
  public static final Property local = newProperty(0, new BAceDevice(), null);

  /**
   * Get the {@code local} property.
   * The local device within the station.
   * @see #local
   */
  public BAceDevice getLocal() { return (BAceDevice)get(local); }

  /**
   * Set the {@code local} property.
   * The local device within the station.
   * @see #local
   */
  public void setLocal(BAceDevice v) { set(local, v, null); }

////////////////////////////////////////////////////////////////
// Action "heartBeatTmo"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code heartBeatTmo} action.
   * @see #heartBeatTmo()
   */
  public static final Action heartBeatTmo = newAction(Flags.HIDDEN, null);

  /**
   * Invoke the {@code heartBeatTmo} action.
   * @see #heartBeatTmo
   */
  public void heartBeatTmo() { invoke(heartBeatTmo, null, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAceIpcNetwork.class);

/*+  class BAceIpcNetwork definition  +*/
   @Override
  public void serviceStarted()
    throws Exception
  {
    // Runs first so the base startup completes before the duplicate check can mark this network
    // fatal.
    super.serviceStarted();

    // Dont allow more than one AceIpcNetwork component to be running in a station
    int cnt = 0;
    for (BComponent c : Nre.getServiceManager().getAllServices())
    {
      // The service list includes this network itself, so a count of 1 means it is alone. Type.is
      // also matches every subtype of BAceIpcNetwork.
      if (c.getType().is(TYPE))
      {
        cnt++;
      }
    }
    if (cnt > 1)
    {
      String errString = LexiconText.make(TYPE, "ace.onlyOneInstance").getText(null);
      // A second instance is a fatal configuration error, not a recoverable fault.
      configFatal(errString);
    }
  }

  /**
   * The AceIpcNetwork has started.
   */
  public void aceNetworkStarted()
    throws Exception
  {
    super.aceNetworkStarted();
    // The listener is installed before the ace is verified and before the heartbeat starts
    // sending.
    getCommConfig().setDefaultListener(new AceListener(getCommConfig()));
    // When disabled, this checks that the ace is stopped rather than started; that failure is only
    // logged.
    verifyAce(getEnabled());  // verify they are running
    if (getEnabled())
    {
      getLocal().unregisterAllCov();
    }
    startHeartBeat();
  }

  /**
   * The driver is being is stopped/disabled.
   * All resources must be returned to the system
   */
  @Override
  public void stopped()
    throws Exception
  {
    super.stopped();
    if (getEnabled())
    {
      getLocal().unregisterAllCov();
    }
    stopHeartBeat();
    // During station shutdown the ace is neither stopped nor has its directory removed from here;
    // that only happens when just this network stops.
    if (Sys.getStation().isRunning())
    {
      verifyAce(false);
      removeAceDir();
    }
  }

  /**
   * <p>The {@code changed} callback is called when a property changes.</p>
   * This callback implements the following behaviours.
   *
   * <ul>
   * <li>When the status property changes, call statusUpdate and restart the heartbeat timer</li>
   * </ul>
   * @see javax.baja.sys.BComponent#changed
   */
  public void changed(Property property, Context cx)
  {
    super.changed(property, cx);

    // Changes made before start or after stop are ignored.
    if (!isRunning())
    {
      return;
    }

    if (property.equals(status))
    {
      statusUpdate();
      // Restarting the heartbeat on every status change reschedules the timer, or only stops it if
      // the network is now disabled.
      startHeartBeat();
    }
  }

  /**
   * Start the heartbeat. If one is already running it is cancelled and a new one scheduled.
   *
   */
  private void startHeartBeat()
  {
    // Cancelling first ensures at most one periodic heartbeat is ever scheduled.
    stopHeartBeat();

    // do not start the heartbeat if disabled
    if (!getEnabled())
    {
      return;
    }

    // Fires the hidden heartBeatTmo action every 15 seconds, which runs doHeartBeatTmo.
    hrtBtTicket = Clock.schedulePeriodically(this, BRelTime.makeSeconds(HEARTBEAT_INTERVAL), heartBeatTmo, null);
  }

  /**
   * Stop any heartbeat action that is currently running
   *
   */
  private void stopHeartBeat()
  {
    if (hrtBtTicket != null)
    {
      hrtBtTicket.cancel();
    }
    hrtBtTicket = null;
  }

  /** A handle back to the schedule */
  Clock.Ticket hrtBtTicket = null;

  /** Heart beat interval */
  private static final int HEARTBEAT_INTERVAL = 15;

  /** Periodically send a heartbeat message to the local device and push any utc offset change */
  public void doHeartBeatTmo()
  {
    if (!getLocal().isCommEnabled())
    {
      // Once stopped here, the heartbeat restarts only through startHeartBeat, on network start or
      // a status change.
      stopHeartBeat();
      return;
    }

    try
    {
          AceHeartBeat msg = AceHeartBeat.make();
      msg.setAddress(getLocal().getAddress());
      ncomm().sendMessage(msg);
    }
    catch (Exception e)
    {
      // A failed heartbeat is logged without its cause and does not prevent the offset check
      // below.
      log().severe("Process heartbeat exception!");
    }
    // The offset is in milliseconds. It is pushed only when it differs from the last value the APP
    // accepted.
    int offset = BAbsTime.now().getTimeZoneOffset();
    if (offset != appUtcOffset)
    {
      setAppUtcOffset(offset);
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // Componentization
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Update status.
   */
  private void statusUpdate()
  {
    // With no async thread running, the update runs inline. Otherwise it is queued so it runs on
    // that thread.
    if (!getAsync().isRunning())
    {
      implStatusUpdate();
    }
    else
    {
      Runnable r =
      new Runnable()
      {
        @Override
        public void run()
        {
          implStatusUpdate();
        }
      };
      postAsync(r);
    }
  }

  private void implStatusUpdate()
  {
    // Order matters: the ace is verified as started before the comm config updates, and verified
    // as stopped only after it.
    boolean enbld = getEnabled() && !(getStatus().isFault());
    if (enbld)
    {
      verifyAce(enbld);
    }

    getCommConfig().statusUpdate();

    if (!enbld)
    {
      verifyAce(enbld);
    }
  }

  /**
   * Verify that driver has started up/shutdown
   */
  private void verifyAce(boolean set)
  {
    try
    {
      BAceIpcPlatformService service = (BAceIpcPlatformService) Sys.getService(BAceIpcPlatformService.TYPE);
      // The subclass hook runs before the platform's own enable/disable check.
      verifyAce(service, set);
      try
      {
        // doPrivileged makes the platform call run with this code's permissions, not those of the
        // calling code.
        AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {
          service.verifyEnable(set);
          return null;
        });
      }
      catch (PrivilegedActionException e)
      {
        // Unwraps so the catch below logs the original exception's message.
        throw e.getException();
      }
    }
    catch (Exception e)
    {
      // Only a failed start marks the network as config-failed. A failed stop is just logged.
      if (set)
      {
        log().severe("Unable to verify initialization of ace executable:" + e.getMessage());
        configFail("Unable to verify initialization of ace executable.");
      }
      else
      {
        log().severe("Unable to verify slay of ace executable:" + e.getMessage());
      }
    }
  }

  private void removeAceDir()
  {
    try
    {
      BAceIpcPlatformService service = (BAceIpcPlatformService) Sys.getService(BAceIpcPlatformService.TYPE);
      // A failure here is only logged, and stopping the network still completes.
      service.removeAce();
    }
    catch (Exception e)
    {
      log().severe("failed to delete ace directory:" + e.getMessage());
    }
  }

  /**
   * Perform additional verification on what the platform did.
   *
   * @param srv The AceIpcPlatformService
   * @param set Were we verifying the startup or shutdown?
   */
  protected void verifyAce(BAceIpcPlatformService srv, boolean set)
  {

  }

  @Override
  public BAceDevice getDevice(BAddress adr)
  {
    // Every address maps to the single local device.
    return  getLocal();
  }

  @Override
  public BINavNode[] getNavChildren()
  {
    BINavNode[] kids = super.getNavChildren();
    // The local device is listed after the inherited nav children.
    return (BINavNode[]) ArrayUtil.addOne(kids, getLocal());
  }

  /**
   * Set the appUtcOffset property of the APP
   */
  public void setAppUtcOffset(int offset)
  {
    try
    {
      // Milliseconds are converted to minutes: 3600000 gives 60, and -18000000 gives -300.
      AceWrite wr = AceWrite.make(0, 26, BAcePrimitive.makeS32(offset / (60 * 1000)));
      wr.setAddress(getLocal().getAddress());
      AceMessage rsp = (AceMessage) ncomm().sendRequest(wr);
      if (rsp.isError())
      {
        log().severe("Send utcOffset message error!");
      }
      else
      {
        // Recorded only after a non-error response. A failed write leaves the old value, so the
        // next heartbeat retries it.
        appUtcOffset = offset;
      }
    }
    catch (Exception e)
    {
      log().log(Level.SEVERE, "Set appOsUtcOffset exception!", e);
    }
  }

  /** the last utc offset that we pushed to the APP */
  private int appUtcOffset = 0;
}
