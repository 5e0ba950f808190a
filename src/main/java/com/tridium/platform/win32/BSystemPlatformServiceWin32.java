package com.tridium.platform.win32;

import com.tridium.nre.platform.IPlatformProvider;
import com.tridium.nre.platform.PlatformUtil;
import com.tridium.platform.BFilesystemAttributes;
import com.tridium.platform.BSystemPlatformService;
import com.tridium.platform.timezone.BDstSupportLevel;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.naming.SlotPath;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSystemPlatformServiceWin32 is an Windows implementation of
 * the abstract class BSystemPlatformService. It provides support for the
 * Windows platform.
 */
public class BSystemPlatformServiceWin32 extends BSystemPlatformService 
{
  /**
   * Constructor
   */
  public BSystemPlatformServiceWin32()
  {
    super();
    // Local time zones are only described to the service with the day-of-week-in-month DST rule
    // level.
    setTimezoneDayModeSupport(BDstSupportLevel.nthWeekday);
  }

  public boolean isValidPlatform()
  {
    // Always reports false, so this class never claims the host platform as valid.
    return false;
  }

  /**
   * Return the Type for this class.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSystemPlatformServiceWin32.class);

  /**
   * Convenience method for initializing any persistent properties 
   * from the PlatformService upon service startup.  Specific platform 
   * services should override this method but make sure to call
   * super.loadPlatformServiceProperties().
   */
  public void loadPlatformServiceProperties()
  {
    super.loadPlatformServiceProperties();

    // populate filesystem attributes with the current filesystem info 
    // from the platform provider
    IPlatformProvider provider = AccessController.doPrivileged((PrivilegedAction<IPlatformProvider>) PlatformUtil::getPlatformProvider);
    // The array sizes below come from this list; doPoll later walks the same list and assumes its
    // length has not changed since startup.
    fileSystems = provider.getAllFileSystemNames();
    filesystemProps = new Property[fileSystems.length];
    // Clearing first keeps entries from an earlier load from staying beside the new ones.
    getFilesystemAttributes().removeAll();
    for(int i=0; i<fileSystems.length; i++)
    {
      // Sizes are kept in kilobytes; 2,147,483,648 total bytes becomes 2,097,152.
      BFilesystemAttributes attrs = new BFilesystemAttributes(provider.getTotalBytes(fileSystems[i])/1024L, provider.getFreeBytes(fileSystems[i])/1024L);
      // Names are slot-path escaped because file system names such as "C:" hold characters not
      // allowed in a slot name.
      filesystemProps[i] = getFilesystemAttributes().add(SlotPath.escape(fileSystems[i]), attrs, 3);
    }

    // The kilobyte value is cast to int, so it wraps once memory exceeds about 2 TB.
    setTotalPhysicalMemory((int)(provider.getTotalPhysicalMemoryBytes()/1024L));
    setFreePhysicalMemory((int)(provider.getFreePhysicalMemoryBytes()/1024L));
    setCurrentCpuUsage(provider.getCurrentCPUUtilization());
    setOverallCpuUsage(provider.getOverallCPUUtilization());
    setNumCpus(Runtime.getRuntime().availableProcessors());
  }

  public String makeRootName(String rootDirName)
  {
    StringBuilder root = new StringBuilder();
    // Appends a backslash, so "C:" becomes "C:\".
    root.append(rootDirName).append("\\");

    return root.toString();
  }

  /**
   * Invoked to initiate a computation in a worker thread.  This
   * subclass additionally retrieves and sets CPU and real memory
   * usage.
   *
   * @see BAbstractService
   */
  public void doPoll(Context cx)
  {
    // Does nothing unless the service is running.
    if (!isRunning()) return;

    IPlatformProvider provider = AccessController.doPrivileged((PrivilegedAction<IPlatformProvider>) PlatformUtil::getPlatformProvider);
    setFreePhysicalMemory((int)(provider.getFreePhysicalMemoryBytes()/1024L));
    setCurrentCpuUsage(provider.getCurrentCPUUtilization());
    setOverallCpuUsage(provider.getOverallCPUUtilization());
    
    // A "resourceOnly" facet limits the poll to memory and CPU, skipping the base poll and the
    // disk check.
    if( (cx != null) && cx.getFacets().getb("resourceOnly",false) == true ) return;

    super.doPoll(cx);

    long fileCheck = Clock.ticks();
    // Free space is refreshed at most once per 15,000 clock ticks.
    if ((fileCheck - lastFileCheck) > 15000L)
    {
      lastFileCheck = fileCheck;
      // assume that the number of file systems won't change
      for(int i=0; i<fileSystems.length; i++)
      {
        // Relies on filesystemProps lining up index for index with fileSystems as set at startup.
        BFilesystemAttributes attrs = (BFilesystemAttributes) getFilesystemAttributes().get(filesystemProps[i]);
        attrs.setFreeSpace(provider.getFreeBytes(fileSystems[i])/1024L);
      }
    }
  }

  protected String[] fileSystems;
  protected Property[] filesystemProps;

  /**
   * Static, so all instances share one disk-check timer.
   */
  private static long lastFileCheck = 0;
}
