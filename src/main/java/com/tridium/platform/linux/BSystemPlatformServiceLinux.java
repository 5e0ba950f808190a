/*
 * Reports the host's memory, CPU and filesystem usage through a platform provider that is fetched
 * under a privileged action. loadPlatformServiceProperties rebuilds the filesystem child entries
 * along with two parallel arrays, fileSystems and filesystemProps, which doPoll later reads by
 * index. It must therefore run before any poll reaches the filesystem loop. doPoll refreshes
 * memory and CPU on every call, and refreshes filesystem free space at most every 15 seconds.
 */
package com.tridium.platform.linux;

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
 * BSystemPlatformServiceLinux is used on all Linux-like platforms as a
 * resource monitor for memory, CPU and filesystem space.
 */
public class BSystemPlatformServiceLinux
  extends BSystemPlatformService
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

/**
 * @return the <code>Type</code> for this object.
 */
@Override
public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BSystemPlatformServiceLinux.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

/**
 * No-arg constructor.
 */
public BSystemPlatformServiceLinux()
{
  super();
  // Marks time zone day-mode rules as fully supported on this platform.
  setTimezoneDayModeSupport(BDstSupportLevel.full);
}

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

@Override
public boolean isValidPlatform() { return false; }

@Override
public void loadPlatformServiceProperties()
{
  super.loadPlatformServiceProperties();

  // The provider is fetched inside doPrivileged, so the lookup runs with this code's own
  // permissions rather than those of its callers.
  IPlatformProvider platformProvider = AccessController.doPrivileged((PrivilegedAction<IPlatformProvider>)PlatformUtil::getPlatformProvider);

  fileSystems = platformProvider.getAllFileSystemNames();
  filesystemProps = new Property[fileSystems.length];
  // Clearing first means a reload starts from an empty list, so the child indexes line up with the
  // fileSystems array.
  getFilesystemAttributes().removeAll();
  for (int i=0; i < fileSystems.length; i++)
  {
    // The raw name is escaped to form a slot name, while the array keeps the raw name for later
    // provider calls.
    String fsName = SlotPath.escape(fileSystems[i]);
    // Byte counts are divided by 1024 to store kilobytes; for example, 2048000 bytes becomes 2000.
    BFilesystemAttributes a = new BFilesystemAttributes(
      platformProvider.getTotalBytes(fileSystems[i]) / 1024,
      platformProvider.getFreeBytes(fileSystems[i]) / 1024);
    // The returned Property is kept at the same index as its raw name, so doPoll can update it
    // directly.
    filesystemProps[i] = getFilesystemAttributes().add(fsName, a, 3);
  }

  setTotalPhysicalMemory((int)(platformProvider.getTotalPhysicalMemoryBytes() / 1024));
  setFreePhysicalMemory((int)(platformProvider.getFreePhysicalMemoryBytes() / 1024));
  setCurrentCpuUsage(platformProvider.getCurrentCPUUtilization());
  setOverallCpuUsage(platformProvider.getOverallCPUUtilization());
  setNumCpus(Runtime.getRuntime().availableProcessors());
}

@Override
public String makeRootName(String rootDirName)
{
  // For example, "opt" becomes "/opt/".
  return "/" + rootDirName + "/";
}

////////////////////////////////////////////////////////////////
// Poll
////////////////////////////////////////////////////////////////

/**
 * Updates memory and CPU usage; unless the context asks for resources only,
 * also polls the base service and refreshes filesystem free space at most
 * every 15 seconds.
 */
@Override
public void doPoll(Context cx)
{
  if (!isRunning()) { return; }

  IPlatformProvider platformProvider = AccessController.doPrivileged((PrivilegedAction<IPlatformProvider>)PlatformUtil::getPlatformProvider);
  setFreePhysicalMemory((int)(platformProvider.getFreePhysicalMemoryBytes() / 1024));
  setCurrentCpuUsage(platformProvider.getCurrentCPUUtilization());
  setOverallCpuUsage(platformProvider.getOverallCPUUtilization());

  // A context facet resourceOnly set to true stops here, which skips both the base poll and the
  // filesystem refresh.
  if (cx != null && cx.getFacets().getb("resourceOnly", false)) { return; }

  super.doPoll(cx);

  long fileCheck = Clock.ticks();
  // Clock.ticks counts milliseconds, so 15000 is 15 seconds; with a last check at 10000, a poll at
  // 20000 skips and one at 25001 refreshes.
  if (fileCheck - lastFileCheck > 15000)
  {
    lastFileCheck = fileCheck;
    for (int i=0; i < fileSystems.length; i++)
    {
      BFilesystemAttributes a = (BFilesystemAttributes)getFilesystemAttributes().get(filesystemProps[i]);
      a.setFreeSpace(platformProvider.getFreeBytes(fileSystems[i]) / 1024);
    }
  }
}

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

private static long lastFileCheck = 0;
/**
 * Holds the raw filesystem names, index-aligned with filesystemProps; only
 * loadPlatformServiceProperties sets it.
 */
private String[] fileSystems;
private Property[] filesystemProps;
}
