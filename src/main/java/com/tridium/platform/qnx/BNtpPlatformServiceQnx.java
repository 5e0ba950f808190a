package com.tridium.platform.qnx;

import com.tridium.nre.platform.OperatingSystemEnum;
import com.tridium.nre.platform.PlatformUtil;
import com.tridium.platform.BSystemPlatformService;
import com.tridium.platform.ntp.BNtpPlatformService;
import com.tridium.platform.ntp.BNtpServerVector;
import com.tridium.platform.posix.BNtpHostMode;
import com.tridium.platform.posix.NtpConfUtil;
import com.tridium.sys.station.Station;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.file.BajaFileUtil;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * NTP platform service for Tridium platforms running QNX.
 */
public class BNtpPlatformServiceQnx
  extends BNtpPlatformService
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "timeServers"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code timeServers} property.
   */
  public static final Property timeServers = newProperty(Flags.READONLY | Flags.TRANSIENT, new BNtpServerVector(), BFacets.make("elementType", "platform:NtpServerQnx"));
  
////////////////////////////////////////////////////////////////
// Property "statistics"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code statistics} property.
   * @see #getStatistics
   * @see #setStatistics
   */
  public static final Property statistics = newProperty(Flags.READONLY | Flags.TRANSIENT, false, null);
  
  /**
   * Get the {@code statistics} property.
   * @see #statistics
   */
  public boolean getStatistics() { return getBoolean(statistics); }
  
  /**
   * Set the {@code statistics} property.
   * @see #statistics
   */
  public void setStatistics(boolean v) { setBoolean(statistics, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "ntp"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code ntp} property.
   * @see #getNtp
   * @see #setNtp
   */
  public static final Property ntp = newProperty(Flags.READONLY | Flags.TRANSIENT, true, null);
  
  /**
   * Get the {@code ntp} property.
   * @see #ntp
   */
  public boolean getNtp() { return getBoolean(ntp); }
  
  /**
   * Set the {@code ntp} property.
   * @see #ntp
   */
  public void setNtp(boolean v) { setBoolean(ntp, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "localBackup"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code localBackup} property.
   * @see #getLocalBackup
   * @see #setLocalBackup
   */
  public static final Property localBackup = newProperty(Flags.READONLY | Flags.TRANSIENT, true, null);
  
  /**
   * Get the {@code localBackup} property.
   * @see #localBackup
   */
  public boolean getLocalBackup() { return getBoolean(localBackup); }
  
  /**
   * Set the {@code localBackup} property.
   * @see #localBackup
   */
  public void setLocalBackup(boolean v) { setBoolean(localBackup, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "panic"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code panic} property.
   * @see #getPanic
   * @see #setPanic
   */
  public static final Property panic = newProperty(Flags.READONLY | Flags.TRANSIENT | Flags.HIDDEN, 0, null);
  
  /**
   * Get the {@code panic} property.
   * @see #panic
   */
  public int getPanic() { return getInt(panic); }
  
  /**
   * Set the {@code panic} property.
   * @see #panic
   */
  public void setPanic(int v) { setInt(panic, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "syncAtBoot"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code syncAtBoot} property.
   * @see #getSyncAtBoot
   * @see #setSyncAtBoot
   */
  public static final Property syncAtBoot = newProperty(Flags.READONLY | Flags.TRANSIENT, false, null);
  
  /**
   * Get the {@code syncAtBoot} property.
   * @see #syncAtBoot
   */
  public boolean getSyncAtBoot() { return getBoolean(syncAtBoot); }
  
  /**
   * Set the {@code syncAtBoot} property.
   * @see #syncAtBoot
   */
  public void setSyncAtBoot(boolean v) { setBoolean(syncAtBoot, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "hostMode"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code hostMode} property.
   * @see #getHostMode
   * @see #setHostMode
   */
  public static final Property hostMode = newProperty(Flags.READONLY | Flags.TRANSIENT, BNtpHostMode.server, null);
  
  /**
   * Get the {@code hostMode} property.
   * @see #hostMode
   */
  public BNtpHostMode getHostMode() { return (BNtpHostMode)get(hostMode); }
  
  /**
   * Set the {@code hostMode} property.
   * @see #hostMode
   */
  public void setHostMode(BNtpHostMode v) { set(hostMode, v, null); }
  
////////////////////////////////////////////////////////////////
// Action "syncRTC"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code syncRTC} action.
   * @see #syncRTC()
   */
  public static final Action syncRTC = newAction(Flags.HIDDEN, null);
  
  /**
   * Invoke the {@code syncRTC} action.
   * @see #syncRTC
   */
  public BInteger syncRTC() { return (BInteger)invoke(syncRTC, null, null); }
  
////////////////////////////////////////////////////////////////
// Action "syncNow"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code syncNow} action.
   * @see #syncNow(BString args)
   */
  public static final Action syncNow = newAction(0, BString.DEFAULT, null);
  
  /**
   * Invoke the {@code syncNow} action.
   * @see #syncNow
   */
  public BInteger syncNow(BString args) { return (BInteger)invoke(syncNow, args, null); }
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  /**
   * Every property on this service is read-only and transient, so values come from the ntp.conf
   * file through NtpConfUtil rather than from the station database.
   */
  public static final Type TYPE = Sys.loadType(BNtpPlatformServiceQnx.class);
  
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/  
  
  ////////////////////////////////////////////////////////////////
  // Lifecycle 
  ////////////////////////////////////////////////////////////////
  
  public final void stationStarted() throws Exception
  {
    // The listener is added even when the service is not started, so the drift file is copied and
    // the RTC synced on every station save; serviceStopped removes it.
    Station.addSaveListener(saveListener);
    // The six-hour RTC sync is scheduled only when the service has already started by station
    // start; a service started later gets no periodic sync from here.
    if (isServiceStarted())
      Clock.schedulePeriodically(this, BRelTime.makeHours(6), syncRTC, null);    
  }
  
  @Override
  public final void serviceStopped() throws Exception
  {
    // The base class stops first, then the save listener is removed, so a save during shutdown can
    // still reach the listener.
    super.serviceStopped();
    Station.removeSaveListener(saveListener);
  }    
  
  /**
   * Valid only on Tridium platforms running QNX
   */
  @Override
  public boolean isValidPlatform()
  {
    // Both checks must hold: a Tridium platform running another OS, or QNX on another platform, is
    // not valid.
    return PlatformUtil.isTridiumPlatform() && OperatingSystemEnum.isOS(OperatingSystemEnum.qnx);
  }
  
  @Override
  public int getSlotFlags()
  {
    // Returning 0 clears any slot flags the base class would apply to this service.
    return 0;
  }

  @Override
  public void loadPlatformServiceProperties()
  {
    super.loadPlatformServiceProperties();
    // Reads ntp.conf after the base properties load, so the file's values overwrite whatever the
    // base class set.
    refreshProperties();
  }
  
  @Override
  public void doPoll(Context cx)
  {
    super.doPoll(cx);

    // Polling after the service stops must not reload the config file.
    if (!isRunning()) return;
    
    checkPropertiesLoaded();
  }

  private synchronized void refreshProperties()
  {
    // Synchronized so two refreshes never load ntp.conf into the same properties at once.
    NtpConfUtil.loadFromFile(this, _NTP_CONF_PATH);
  }

  @Override
  public void doSavePlatformServiceProperties() throws Exception
  {
    // Without this check a stopped service would still write ntp.conf.
    if (!isRunning()) return;

    super.doSavePlatformServiceProperties();
    // The base properties are saved first; ntp.conf is written last from the current property
    // values.
    NtpConfUtil.saveToFile(this, _NTP_CONF_PATH);
  }

  @Override
  public void spy(SpyWriter out) throws Exception
  {
    super.spy(out);
    NtpConfUtil.spyHelper(this, out);
  }
  
  //////////////////////////////////////////////////////////
  // Actions
  //////////////////////////////////////////////////////////  
  
  /**
   * Synchronize the ntp service with a given server.
   * If the default is not given or 0 length, the preferred server will 
   * be used if there is one, otherwise the first server or peer;
   * if there is none, fail (return 1).
   */
  public BInteger doSyncNow( BString defaultServer )
  {
    // An argument of only whitespace counts as empty and falls back to the configured servers.
    final String targetServer;
    String preferredServer = null;
    String firstServerOrPeer = null;
    
    if (defaultServer == null || defaultServer.toString().trim().length() <= 0)
    {
      // A preferred server wins over order; the first one found with the flag set is used even if
      // it is not in server or peer mode.
      SlotCursor<Property> cursor = getTimeServers().getProperties();
      while(cursor.next())
      {
        if (((BNtpServerQnx)cursor.get()).getServerPreferred())
        {
          preferredServer = ((BNtpServerQnx)cursor.get()).getAddress().trim();
          break;
        }
      }
      
      if (preferredServer == null)
      {
        // A second pass runs only when no server is preferred; broadcast and manycastclient
        // entries are skipped.
        SlotCursor<Property> peerCursor = getTimeServers().getProperties();
        while(peerCursor.next())
        {
          // ordinal 2 is server mode, 1 is peer mode
          if (((BNtpServerQnx)peerCursor.get()).getPeerMode().getOrdinal() == 2 ||
              ((BNtpServerQnx)peerCursor.get()).getPeerMode().getOrdinal() == 1) 
          {
            firstServerOrPeer = ((BNtpServerQnx)peerCursor.get()).getAddress().trim(); 
            break;
          }
        }
      }
      
      // Returns 1 when no server is preferred and none is in server or peer mode, and also when
      // there are no servers at all.
      if (preferredServer != null)
        targetServer = preferredServer;
      else if (firstServerOrPeer != null)
        targetServer = firstServerOrPeer;
      else
        return BInteger.make(1);
      
    }
    else 
    {
      targetServer = defaultServer.toString().trim();
    }
    
    // a server address never begins with '-', which ntpdate would read as an option
    if (targetServer.startsWith("-"))
      return BInteger.make(1);
    //////////////////////////////////////////////////////////////////
    // Carry out an update to the system by running a posix command
    // run in the bkgnd so we return immediately.
    //////////////////////////////////////////////////////////////////
    Thread doSyncThread = new DoSyncThread(targetServer);
    // The target is also kept in the static field; this thread runs with its own copy.
    DoSyncThread.targetServer = targetServer;
    doSyncThread.setDaemon(true);
    doSyncThread.start();
    // 0 means only that the sync thread started; the result of ntpdate is never reported.
    return BInteger.make(0);
  }
  
  public static class DoSyncThread extends Thread
  {
    public DoSyncThread()
    {
      super("NtpPlatformService:DoSyncThread");
    }    
    
    private DoSyncThread(String server)
    {
      this();
      this.server = server;
    }
    
    public static String targetServer;
    
    private String server;
    
    @Override
    public void run()
    {
      // The address is passed as one argument array element, so its spaces are not split by a
      // shell.
      final String[] command = { "/proc/boot/ntpdate", "-u", "-s", server != null ? server : targetServer };
      
      AccessController.doPrivileged((PrivilegedAction<Void>)() -> {
        try
        {
          // The process is neither waited on nor read from, and an IOException from exec is
          // ignored.
          Runtime.getRuntime().exec(command);
        }
        catch (IOException e)
        {
        }
        return null;
      });
    }
  }
  
  public BInteger doSyncRTC()
  {
    // When the service is disabled the RTC is left alone and 0 is still returned.
    if (getEnabled())
    {
      try
      {
        // The cast assumes the registered system platform service is the QNX one; another type
        // throws ClassCastException, which is not caught here.
        final BSystemPlatformServiceQnx service = (BSystemPlatformServiceQnx)Sys.getService(BSystemPlatformService.TYPE);
        service.setPlatformSystemTime(0L);
      } 
      catch(ServiceNotFoundException e)
      {
        e.printStackTrace();
        // -1 means no system platform service is registered; 0 means success or a disabled
        // service.
        return BInteger.make(-1);
      }
    }
    
    return BInteger.make(0);
  }
  
  /////////////////////////////////////////////////////////////
  // Access
  // These are special files and directories 
  /////////////////////////////////////////////////////////////  
  
  public static final String _NTP_CONF_PATH = Sys.getNiagaraUserHome() + "/etc/ntp.conf";
  /**
   * Under /var/run this file is lost on a reboot; see _PERSISTENT_NTP_DRIFT_PATH.
   */
  public static final String _NTP_DRIFT_PATH = "/var/run/ntp.drift";
  public static final String _NTP_STATS_PATH = "/var/run/ntpdstats";
  
  /**
   * The drift file under /var/run is lost on a reboot, so a copy is kept here
   */
  public static final String _PERSISTENT_NTP_DRIFT_PATH = "/var/cookies/ntp.drift";
  
  /////////////////////////////////////////////////////////////
  // Internals
  /////////////////////////////////////////////////////////////

  private final NtpServiceSaveListener saveListener = new NtpServiceSaveListener();

  private final class NtpServiceSaveListener
    implements Station.SaveListener
  {
    public final void stationSave()
    {
      AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
        try
        {
          // These paths match _PERSISTENT_NTP_DRIFT_PATH and _NTP_DRIFT_PATH; keep them in step if
          // either changes.
          File etcNtpDrift = new File("/var/cookies/ntp.drift");
          File ntpDriftTEMP= new File("/var/run/ntp.drift.TEMP");
          File ntpDrift = new File("/var/run/ntp.drift");
          
          // The old persistent copy is deleted first, so if neither source exists afterwards, no
          // persistent drift file is left.
          if ( etcNtpDrift.exists()) 
            BajaFileUtil.delete(etcNtpDrift);
          
          // The .TEMP file is preferred over the main drift file whenever it exists.
          if (ntpDriftTEMP.exists()) 
            BajaFileUtil.copy(ntpDriftTEMP,etcNtpDrift);
          else if (ntpDrift.exists())
            BajaFileUtil.copy(ntpDrift,etcNtpDrift);
          
          // Called directly, so the RTC sync runs on every station save, not just on the six-hour
          // schedule.
          syncRTC();
        }
        catch(Exception e)
        {
          // Any failure, even after the delete, is only printed, so the station save goes on.
          e.printStackTrace();
        }
        return null;
      });
    }

    public final void stationSaveOk() {}
    public final void stationSaveFail(String msg) {}

    @Override
    public final String toString()
    {
      return "NtpServiceSaveListener " + BNtpPlatformServiceQnx.this.getNavOrd();
    }
  }
}
