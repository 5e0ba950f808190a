/*
 * Reports NPSDK platform resources (filesystems, memory, CPU) from an IPlatformProvider obtained
 * in a privileged block, and handles station restart and reboot. loadPlatformServiceProperties
 * creates one read-only attribute child per filesystem and records the names and property handles
 * in two parallel arrays. doPoll depends on those arrays, so loading must happen before polling.
 * Each poll refreshes memory and CPU, and refreshes filesystem free space and file counts at most
 * once per 15,000 clock ticks. A reboot runs on a background thread after a delay and falls back
 * to a manual shutdown and provider reboot if the station shutdown call fails.
 */
package com.tridium.platform.npsdk;

import com.tridium.nre.platform.IPlatformProvider;
import com.tridium.nre.platform.PlatformUtil;
import com.tridium.platform.BFilesystemAttributes;
import com.tridium.platform.BPlatform;
import com.tridium.platform.BSystemPlatformService;
import com.tridium.platform.timezone.BDstSupportLevel;
import com.tridium.sys.station.Station;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.logging.Level;

import javax.baja.naming.SlotPath;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSystemPlatformServiceNpsdk implements NPSDK 
 * version of the BSystemPlatformService.
 * 
 */
public class BSystemPlatformServiceNpsdk
  extends BSystemPlatformService
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

//region Type

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSystemPlatformServiceNpsdk.class);

//endregion Type
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
///////////////////////////////////////////////////////////////////////
// Public interface
///////////////////////////////////////////////////////////////////////

  public BSystemPlatformServiceNpsdk()
  {
    // The NPSDK service declares full daylight-saving support for timezone day modes.
    setTimezoneDayModeSupport(BDstSupportLevel.full);
  }

  public boolean isValidPlatform() { return false; }
  
  public void loadPlatformServiceProperties()
  {
    super.loadPlatformServiceProperties();
  
    // get list of filesystem info
    IPlatformProvider pp = AccessController.doPrivileged((PrivilegedAction<IPlatformProvider>) PlatformUtil::getPlatformProvider);
    // fileSystems and filesystemProps share indexes. removeAll clears children from any earlier
    // load so reloading does not duplicate them.
    fileSystems = pp.getAllFileSystemNames();
    filesystemProps = new Property[fileSystems.length];
    BFilesystemAttributes attr;
    getFilesystemAttributes().removeAll();
    for (int i = 0; i < fileSystems.length; i++)
    {
      // Byte counts are divided by 1024 to give kilobytes. For example, 2,097,152 bytes is stored
      // as 2048.
      attr = new BFilesystemAttributes(
        pp.getTotalBytes(fileSystems[i])/1024,
        pp.getFreeBytes(fileSystems[i])/1024,
        pp.getMaxFileCount(fileSystems[i]),
        pp.getCurrentFileCount(fileSystems[i]));
      // The returned property is kept so doPoll can find each child by index.
      filesystemProps[i] = getFilesystemAttributes().add(SlotPath.escape(fileSystems[i]),attr, Flags.READONLY|Flags.TRANSIENT);
    }
    setTotalPhysicalMemory((int)(pp.getTotalPhysicalMemoryBytes() / 1024L));
    setFreePhysicalMemory((int)(pp.getFreePhysicalMemoryBytes() / 1024L));
    setCurrentCpuUsage(pp.getCurrentCPUUtilization());
    setOverallCpuUsage(pp.getOverallCPUUtilization());
    // The CPU count comes from the JVM, not from the platform provider.
    setNumCpus(Runtime.getRuntime().availableProcessors());
  }  
    
  public void doPoll(Context context)
  {
    if(!isRunning())
      return;
  
    IPlatformProvider pp = AccessController.doPrivileged((PrivilegedAction<IPlatformProvider>) PlatformUtil::getPlatformProvider);
    setFreePhysicalMemory((int)(pp.getFreePhysicalMemoryBytes() / 1024L));
    setCurrentCpuUsage(pp.getCurrentCPUUtilization());
    setOverallCpuUsage(pp.getOverallCPUUtilization());
  
    // stop here when only the resource values are requested
    if (context != null)
    {
      // With the "resourceOnly" facet set to true, the poll stops after the memory and CPU
      // refresh, skipping super.doPoll and the filesystem update.
      if (context.getFacets().getb("resourceOnly", false))
        return;
    }

    super.doPoll(context);
    // lastFileCheck starts at 0, so the first poll after more than 15,000 ticks of uptime
    // refreshes the filesystems. Because the field is static, every instance shares one timer.
    long check0 = Clock.ticks();
    if (check0 - lastFileCheck > 15000)
    {
      lastFileCheck = check0;
  
      // update free space and file counts of all filesystems
      BFilesystemAttributes attr;
      for (int i = 0; i < fileSystems.length; i++)
      {
        // Total space and maximum file count keep the values set at load time.
        attr = (BFilesystemAttributes)getFilesystemAttributes().get(filesystemProps[i]);
        // total space and max file count are left unchanged
        attr.setFreeSpace(pp.getFreeBytes(fileSystems[i])/1024);
        attr.setCurrentFileCount((int)pp.getCurrentFileCount(fileSystems[i]));
      }
    }
  }

  public String makeRootName(String rootDirName)
  {
    return "/"+rootDirName+"/";
  }

///////////////////////////////////////////////////////////////////////
// Public overrides
///////////////////////////////////////////////////////////////////////

  /**
   * Do nothing if the service is readonly; reboot instead
   * if station restart is not allowed.
   */
  public final void doRestartStation() throws Exception
  {
    // The readonly check comes first, so a readonly service ignores the request even when station
    // restart is allowed.
    if (getIsServiceReadonly())
    {
      BPlatform.log.log(Level.SEVERE, "Ignoring Restart Station request, System Platform Service is readonly");
    }
    else if(getAllowStationRestart())
    {
      super.doRestartStation();
    }
    else
    {
      // If station restart is not allowed, the request becomes a full reboot.
      doReboot();
    }
  }  
  
  /**
   * Spin off a thread to perform a delayed reboot.  
   */
  public final void doReboot() throws Exception
  {
    // Unsupported platforms get a localizable error before any thread is started.
    if(!isRebootSupported())
      throw new LocalizableRuntimeException("platform", "system.error.rebootNotSupported");

    // The work runs on its own thread so this action returns before the station goes down.
    new Thread("BSystemPlatformService::doReboot")
    {
      public void run()
      {
        boolean manualReboot = false;

        // The 3-second wait still ends early on interrupt, and the reboot proceeds anyway.
        try { Thread.sleep(3000); }
        catch (InterruptedException ex){}
        
        try
        {
          AccessController.doPrivileged((PrivilegedExceptionAction<Void>)() ->
          {
            Station.shutdown(true, -99);
            return null;
          });
        }
        catch (PrivilegedActionException e)
        {
          // Only a checked exception, wrapped by doPrivileged, reaches this path and triggers the
          // manual reboot.
          manualReboot = true;
          BPlatform.log.log(Level.SEVERE, "Station shutdown failed, rebooting manually", e.getException());
        }

        if (manualReboot)
          rebootManually();
      }
    }.start();
  }

  private void rebootManually()
  {
    try
    {
      Station.shutdown(false);
    }
    catch (Exception e)
    {
      // A failed shutdown is only logged, and the reboot below is still attempted.
      BPlatform.log.log(Level.SEVERE, "Failed to shutdown station", e);
    }
    
    // Reboot the system
    try
    {
      AccessController.doPrivileged((PrivilegedAction<Void>)() -> {
        IPlatformProvider provider = PlatformUtil.getPlatformProvider();
        provider.reboot();
        return null;
      });
    }
    catch (Exception e)
    {
      BPlatform.log.log(Level.SEVERE, "Failed to execute NPSDK shutdown command", e);
    }
  }
  
  /**
   * Static, so all instances share the last check time.
   */
  private static long lastFileCheck = 0;
  private String[] fileSystems;
  private Property[] filesystemProps;
}
