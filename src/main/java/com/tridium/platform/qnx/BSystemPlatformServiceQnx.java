/*
 * Monitors and manages a QNX host for a station. It reads filesystem, memory, CPU, heap and file
 * descriptor figures from the platform provider and a native library into properties, raises
 * resource faults from them, and handles restart, reboot and station rename through the local
 * daemon. loadPlatformServiceProperties builds the filesystem slots and the parallel arrays that
 * doPoll refreshes every 15 seconds and that the fault checks read. Failure reboot limits flow
 * both ways: an edit caught in changed() is sent to the daemon on save, and doPoll pulls edits
 * made to the daemon properties file. The allowRebootLimitUpdate flag keeps each direction from
 * echoing back into the other.
 */
package com.tridium.platform.qnx;

import com.tridium.nre.platform.IPlatformProvider;
import com.tridium.nre.platform.OperatingSystemEnum;
import com.tridium.nre.platform.PlatformUtil;
import com.tridium.platform.BFilesystemAttributes;
import com.tridium.platform.BPlatform;
import com.tridium.platform.BSystemPlatformService;
import com.tridium.platform.SystemFilePaths;
import com.tridium.platform.archive.FileArchive;
import com.tridium.platform.archive.NullFileArchive;
import com.tridium.platform.archive.ZipArchive;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.LocalSessionUtil;
import com.tridium.platform.daemon.message.StartAppMessage;
import com.tridium.platform.daemon.message.UpdateRebootLimitsMessage;
import com.tridium.platform.daemon.message.UpdateStationMessage;
import com.tridium.platform.daemon.message.XmlResponseMessage;
import com.tridium.platform.timezone.BDstSupportLevel;
import com.tridium.sys.resource.ResourceReport;
import com.tridium.sys.station.Station;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import javax.baja.agent.AgentList;
import javax.baja.data.BIDataValue;
import javax.baja.file.BFileSystem;
import javax.baja.file.FilePath;
import javax.baja.naming.SlotPath;
import javax.baja.spy.Spy;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;

/**
 * BSystemPlatformServiceQnx provides access to system level services
 * specific to the QNX platforms.
 */
public class BSystemPlatformServiceQnx
    extends BSystemPlatformService
{
  /**
   * Overrides the inherited auto-save frequency so it defaults to one day, reusing the base
   * property's facets so its editing limits stay the same.
   */
  public static final Property stationAutoSaveFrequency = newProperty(1, BRelTime.DAY, BSystemPlatformService.stationAutoSaveFrequency.getFacets());
  /**
   * Default of zero saved backups for this platform.
   */
  public static final Property stationSaveBackupCount = newProperty(1, 0, null);
  /**
   * Filled at load from the first line of a system info file, or "N/A" when that file cannot be
   * read.
   */
  public static final Property serialNumber = newProperty(3, "", null);
  public String getSerialNumber() { return getString(serialNumber); }
  public void setSerialNumber(String v) { setString(serialNumber, v, null); }
  public static final Property hardwareRevision = newProperty(3, "", null);
  public String getHardwareRevision() { return getString(hardwareRevision); }
  public void setHardwareRevision(String v) { setString(hardwareRevision, v, null); }
  /**
   * Size in MB, derived at load as RAM disk KB / 1024 + 1. It stays at -1 until a filesystem
   * containing "/aram0" is found, so the zero checks in createFileArchive and extractArchive do
   * not match before load.
   */
  public static final Property ramDiskSize = newProperty(3, -1, null);
  public int getRamDiskSize() { return getInt(ramDiskSize); }
  public void setRamDiskSize(int v) { setInt(ramDiskSize, v, null); }
  /**
   * Percentage threshold read by isLowRamDisk; its facets limit it to 0 through 100.
   */
  public static final Property minFreeRamDiskPercentage = newProperty(0, 5, BFacets.make("units", BUnit.getUnit("percent"), "min", BInteger.make(0), "max", BInteger.make(100)));
  public int getMinFreeRamDiskPercentage() { return getInt(minFreeRamDiskPercentage); }
  public void setMinFreeRamDiskPercentage(int v) { setInt(minFreeRamDiskPercentage, v, null); }
  public static final Property lowRamDiskSpace = newProperty(3, false, null);
  public boolean getLowRamDiskSpace() { return getBoolean(lowRamDiskSpace); }
  public void setLowRamDiskSpace(boolean v) { setBoolean(lowRamDiskSpace, v, null); }
  /**
   * Threshold in MB. isLowJavaHeap multiplies it by 1024 * 1024, so the default 8 becomes 8388608
   * bytes, and a value of 0 turns the heap check off.
   */
  public static final Property minFreeHeap = newProperty(1, 8, null);
  public int getMinFreeHeap() { return getInt(minFreeHeap); }
  public void setMinFreeHeap(int v) { setInt(minFreeHeap, v, null); }
  public static final Property lowHeap = newProperty(3, false, null);
  public boolean getLowHeap() { return getBoolean(lowHeap); }
  public void setLowHeap(boolean v) { setBoolean(lowHeap, v, null); }
  /**
   * Free heap in MB from Runtime.freeMemory(). It is refreshed on every poll, including
   * resource-only polls.
   */
  public static final Property freeHeap = newProperty(3, 0, null);
  public int getFreeHeap() { return getInt(freeHeap); }
  public void setFreeHeap(int v) { setInt(freeHeap, v, null); }
  /**
   * Max heap in MB, set once at load. isLowJavaHeap compares the current total heap against it to
   * decide whether the heap has finished growing.
   */
  public static final Property maxHeap = newProperty(3, 0, null);
  public int getMaxHeap() { return getInt(maxHeap); }
  public void setMaxHeap(int v) { setInt(maxHeap, v, null); }
  /**
   * Percentage threshold for the first filesystem in the list, which isLowDisk treats as the main
   * disk.
   */
  public static final Property minFreeDiskPercentage = newProperty(0, 10, BFacets.make("units", BUnit.getUnit("percent"), "min", BInteger.make(0), "max", BInteger.make(100)));
  public int getMinFreeDiskPercentage() { return getInt(minFreeDiskPercentage); }
  public void setMinFreeDiskPercentage(int v) { setInt(minFreeDiskPercentage, v, null); }
  public static final Property lowDiskSpace = newProperty(3, false, null);
  public boolean getLowDiskSpace() { return getBoolean(lowDiskSpace); }
  public void setLowDiskSpace(boolean v) { setBoolean(lowDiskSpace, v, null); }
  /**
   * isFdUsageHigh flags a fault when fewer than this many descriptors remain below the maximum;
   * its facets set a floor of 50.
   */
  public static final Property minFreeFileDescriptors = newProperty(0, 50, BFacets.make("min", BInteger.make(50)));
  public int getMinFreeFileDescriptors() { return getInt(minFreeFileDescriptors); }
  public void setMinFreeFileDescriptors(int v) { setInt(minFreeFileDescriptors, v, null); }
  /**
   * Descriptor count from the native library, refreshed at load and on the 15 second file check in
   * doPoll.
   */
  public static final Property openFileDescriptors = newProperty(3, 0, null);
  public int getOpenFileDescriptors() { return getInt(openFileDescriptors); }
  public void setOpenFileDescriptors(int v) { setInt(openFileDescriptors, v, null); }
  /**
   * Defaults to 1000 until load replaces it with the native maximum.
   */
  public static final Property maxOpenFileDescriptors = newProperty(3, 1000, null);
  public int getMaxOpenFileDescriptors() { return getInt(maxOpenFileDescriptors); }
  public void setMaxOpenFileDescriptors(int v) { setInt(maxOpenFileDescriptors, v, null); }
  public static final Property tooManyOpenFiles = newProperty(3, false, null);
  public boolean getTooManyOpenFiles() { return getBoolean(tooManyOpenFiles); }
  public void setTooManyOpenFiles(boolean v) { setBoolean(tooManyOpenFiles, v, null); }
  public static final Property lowAvailableFiles = newProperty(3, false, null);
  public boolean getLowAvailableFiles() { return getBoolean(lowAvailableFiles); }
  public void setLowAvailableFiles(boolean v) { setBoolean(lowAvailableFiles, v, null); }
  /**
   * Minimum headroom in file count on the first filesystem, used by isFileCountHigh.
   */
  public static final Property minAvailableFiles = newProperty(3, 50, BFacets.make("min", BInteger.make(50)));
  public int getMinAvailableFiles() { return getInt(minAvailableFiles); }
  public void setMinAvailableFiles(int v) { setInt(minAvailableFiles, v, null); }
  /**
   * Threshold in KB, the same unit as freePhysicalMemory, which is stored as bytes / 1024.
   */
  public static final Property minFreePhysicalMemory = newProperty(0, 1024, BFacets.make("min", BInteger.make(512)));
  public int getMinFreePhysicalMemory() { return getInt(minFreePhysicalMemory); }
  public void setMinFreePhysicalMemory(int v) { setInt(minFreePhysicalMemory, v, null); }
  public static final Property lowMemory = newProperty(3, false, null);
  public boolean getLowMemory() { return getBoolean(lowMemory); }
  public void setLowMemory(boolean v) { setBoolean(lowMemory, v, null); }
  public static final Property lowMetaSpace = newProperty(3, false, null);
  public boolean getLowMetaSpace() { return getBoolean(lowMetaSpace); }
  public void setLowMetaSpace(boolean v) { setBoolean(lowMetaSpace, v, null); }
  /**
   * Station failure count sent to the local daemon. Its facets require at least 1, and it defaults
   * to 3.
   */
  public static final Property failureRebootLimit = newProperty(3, 3, BFacets.make(new String[]{"min"}, new BIDataValue[]{BInteger.make(1)}));
  public int getFailureRebootLimit() { return getInt(failureRebootLimit); }
  public void setFailureRebootLimit(int v) { setInt(failureRebootLimit, v, null); }
  /**
   * Period paired with failureRebootLimit, defaulting to 10 minutes. The daemon properties file
   * holds it as milliseconds, and doPoll converts it back with BRelTime.make.
   */
  public static final Property failureRebootLimitPeriod = newProperty(3, BRelTime.makeMinutes(10), BFacets.make(new String[]{"units", "min", "showSeconds"}, new BIDataValue[]{BUnit.getUnit("minute"), BRelTime.make(0L), BBoolean.FALSE}));
  public BRelTime getFailureRebootLimitPeriod() { return (BRelTime)get(failureRebootLimitPeriod); }
  public void setFailureRebootLimitPeriod(BRelTime v) { set(failureRebootLimitPeriod, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSystemPlatformServiceQnx.class);
  
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////
  public BSystemPlatformServiceQnx()
  {    
    // QNX has full DST support
    setTimezoneDayModeSupport(BDstSupportLevel.full);
  }

////////////////////////////////////////////////////////////////
// BAbstractService
////////////////////////////////////////////////////////////////

  /**
   * @see com.tridium.platform.BSystemPlatformService#serviceStarted()
   */
  public void serviceStarted() throws Exception
  {
    super.serviceStarted();
  }
  
  /**
   * @see com.tridium.platform.BSystemPlatformService#serviceStopped()
   */
  public void serviceStopped() throws Exception
  {
    super.serviceStopped();
  }  
  
  /**
   * @return true if this BPlatformService is valid on the current platform
   */
  public boolean isValidPlatform() 
  { 
  	return false;  
  }

////////////////////////////////////////////////////////////////
// BSystemPlatformService
////////////////////////////////////////////////////////////////

  /** 
   * Load the System Platform Service properties from the platform provider.
   */
  public void loadPlatformServiceProperties() 
  {
    // The base load runs first, so the QNX-specific values below overwrite or add to what it sets.
    super.loadPlatformServiceProperties();
    
    // Every step after this depends on the platform provider and the native descriptor calls. When
    // the native library cannot load, all of them are skipped and the defaults stay in place.
    if (!loadLibraries()) return;

    final IPlatformProvider platformProvider = AccessController.doPrivileged((PrivilegedAction<IPlatformProvider>) PlatformUtil::getPlatformProvider);
 
    // fileSystems and filesystemProps are parallel arrays: index i in one matches slot i in the
    // other. Index 0 is the disk used by isLowDisk and isFileCountHigh, and the existing slots are
    // cleared first so repeated loads do not pile up entries.
    fileSystems = platformProvider.getAllFileSystemNames();
    filesystemProps = new Property[fileSystems.length];
    getFilesystemAttributes().removeAll();
    for (int i = 0; i < fileSystems.length; i++)
    {
      // The provider's byte counts are stored as KB. For example, 104857600 total bytes becomes
      // 102400.
      BFilesystemAttributes attrs =
        new BFilesystemAttributes(platformProvider.getTotalBytes(fileSystems[i]) / 1024,
                                  platformProvider.getFreeBytes(fileSystems[i]) / 1024,
                                  platformProvider.getMaxFileCount(fileSystems[i]),
                                  platformProvider.getCurrentFileCount(fileSystems[i]));
      // Any filesystem name containing "/aram0" is marked as the RAM disk. If several names match,
      // the last one sets ramFsNdx.
      if (fileSystems[i].contains("/aram0")) // RAM disk filesystem
      {
        attrs.setIsRamDisk(true);    
        ramFsNdx = i;
        // Total space is in KB, so 65536 KB gives 65536 / 1024 + 1 = 65 MB.
        setRamDiskSize((int)(attrs.getTotalSpace() / 1024) + 1);     
      }
      // Names are escaped with SlotPath.escape because filesystem paths contain characters that
      // are not allowed in slot names.
      filesystemProps[i] = 
        getFilesystemAttributes().add(SlotPath.escape(fileSystems[i]),
                                      attrs,
                                      3);
    }
    setTotalPhysicalMemory((int)(platformProvider.getTotalPhysicalMemoryBytes() / 1024));
    setFreePhysicalMemory((int)(platformProvider.getFreePhysicalMemoryBytes() / 1024));
    setCurrentCpuUsage(platformProvider.getCurrentCPUUtilization());
    setOverallCpuUsage(platformProvider.getOverallCPUUtilization());
    setNumCpus(Runtime.getRuntime().availableProcessors());
    // Heap figures are whole MB, so integer division drops any remainder below 1 MB.
    setFreeHeap((int)(Runtime.getRuntime().freeMemory() / (1024 * 1024)));
    setMaxHeap((int)(Runtime.getRuntime().maxMemory() / (1024 * 1024)));
    setHardwareRevision(getQNXSystemInfo("/sys/info/sysrev", "N/A"));
    setSerialNumber(getQNXSystemInfo("/sys/info/serialnum", "N/A"));
    // The maximum is read before the current count, so isFdUsageHigh never sees a count without
    // its limit.
    setMaxOpenFileDescriptors(getMaxOpenFds()); 
    setOpenFileDescriptors(getFdUsageCount());
    // doPoll reads the daemon properties file only when this was true at load time.
    localDaemonSessionAvailable = LocalSessionUtil.localDaemonIsAvailable();
  }

  /** 
   * Save the System Platform Service properties, sending changed
   * failure reboot limits to the local daemon.
   */
  public void doSavePlatformServiceProperties()
    throws Exception
  {
    // Saves made before the service is running are ignored, so a pending reboot limit change stays
    // flagged until a later save.
    if (!isRunning()) return;
    
    super.doSavePlatformServiceProperties();
    checkPropertiesLoaded();
    // Set only by changed() after a user edit, so limits that doPoll copied from the daemon are
    // not sent back.
    if (rebootLimitUpdated)
    {
      // Keeps changed() from setting rebootLimitUpdated again while this save is in progress.
      allowRebootLimitUpdate = false;
      BDaemonSession daemonSession = LocalSessionUtil.getLocalSession();
      RebootLimits limits = new RebootLimits(getFailureRebootLimit(), getFailureRebootLimitPeriod());
      // getErrorText returns null on success. Any text it returns is raised as an exception, and
      // the pending flag is left unchanged.
      String msg = daemonSession.getErrorText(new UpdateRebootLimitsMessage(limits.limit, limits.period));
      if (msg != null) throw new BajaRuntimeException(msg);

      allowRebootLimitUpdate = true;
      try
      {
        // Records the daemon file's current modification time, so the next poll does not read this
        // time as a new external change to the limits.
        lastDaemonPropertiesReload = AccessController.doPrivileged((PrivilegedExceptionAction<Long>) () -> daemonPropertiesFile.lastModified());
      } 
      catch (PrivilegedActionException pae)
      {
        throw new BajaRuntimeException(pae);
      }      
      rebootLimitUpdated = false;
    }
  }

  /**
   * Poll the System Platform Service for changes.
   *
   * @param cx Current context
   */
  public void doPoll(Context cx)
  {
    // Polls before start are ignored, and a failed native load stops the rest of the poll.
    if (!isRunning()) return;

    if (!loadLibraries()) return;

    final IPlatformProvider platformProvider = AccessController.doPrivileged((PrivilegedAction<IPlatformProvider>) PlatformUtil::getPlatformProvider);

    setFreePhysicalMemory((int)(platformProvider.getFreePhysicalMemoryBytes() / 1024));
    setCurrentCpuUsage(platformProvider.getCurrentCPUUtilization());
    setOverallCpuUsage(platformProvider.getOverallCPUUtilization());
    setFreeHeap((int)(Runtime.getRuntime().freeMemory() / (1024 * 1024)));

    // A context with the "resourceOnly" facet set to true gets only the memory, CPU and heap
    // refresh above; base polling, file checks and reboot limit syncing are all skipped.
    if (cx != null && cx.getFacets().getb("resourceOnly", false)) return;

    super.doPoll(cx);

    // lastFileCheck is static, so every instance of this class shares one 15 second schedule.
    long fileCheck = Clock.ticks();
    if (fileCheck - lastFileCheck > 15000)  // file system and fd checks every 15s
    {
      lastFileCheck = fileCheck;
      // fileSystems is null until a load succeeds, and then the loop has nothing to refresh.
      if (fileSystems != null)
      {
        for (int i = 0; i < fileSystems.length; i++) 
        {
          // Updates the existing attribute objects in place through the slot handles saved at
          // load, so the fault checks read the new values.
          BFilesystemAttributes attrs = (BFilesystemAttributes)getFilesystemAttributes().get(filesystemProps[i]);
          attrs.setFreeSpace(platformProvider.getFreeBytes(fileSystems[i]) / 1024);
          attrs.setCurrentFileCount((int)platformProvider.getCurrentFileCount(fileSystems[i]));
        }
      }   
      setOpenFileDescriptors(getFdUsageCount());
    }
    
    // Skipped while a local edit is waiting to be saved, so the file's values cannot overwrite a
    // change the user has not yet sent to the daemon.
    if (localDaemonSessionAvailable && !rebootLimitUpdated)
    {
      long lastDaemonPropertiesModifiedTime;
      try
      {
        lastDaemonPropertiesModifiedTime = AccessController.doPrivileged((PrivilegedExceptionAction<Long>) () -> daemonPropertiesFile.lastModified());
      } 
      catch (PrivilegedActionException pae)
      {
        throw new BajaRuntimeException(pae);
      }
      // The file is read only when its modification time differs from the last one seen. Since
      // lastDaemonPropertiesReload starts at -1, the first poll always reads it.
      if (lastDaemonPropertiesReload != lastDaemonPropertiesModifiedTime)
      {
        // The current values serve as defaults, so a key missing from the file leaves that limit
        // unchanged.
        int failureRebootLimit = getFailureRebootLimit();
        long failureRebootLimitPeriod = getFailureRebootLimitPeriod().getMillis();
        Properties daemonProperties;
        try
        {
          daemonProperties = AccessController.doPrivileged((PrivilegedExceptionAction<Properties>) () ->
          {
            Properties properties = new Properties();
            // A file that is missing or unreadable produces an empty Properties object, which
            // keeps both current values.
            try (FileInputStream daemonPropertiesInput = new FileInputStream(daemonPropertiesFile))
            {
              properties.load(daemonPropertiesInput);
            } catch (Exception e)
            {
            }
            return properties;
          });
        } catch (PrivilegedActionException pae)
        {
          throw new BajaRuntimeException(pae);
        }
        try
        {
          // A value that is not a number also falls back to the current limit.
          failureRebootLimit = Integer.valueOf(daemonProperties.getProperty("failureRebootLimit", String.valueOf(failureRebootLimit)));
        }
        catch (NumberFormatException nfe) { /* use current value */ }
        try
        {
          failureRebootLimitPeriod = Long.valueOf(daemonProperties.getProperty("failureRebootLimitPeriod", String.valueOf(failureRebootLimitPeriod)));
        }
        catch (NumberFormatException nfe) { /* use current value */ }
        // The values are written back only when one of them actually differs, so an unchanged file
        // causes no property change events.
        if (failureRebootLimit != getFailureRebootLimit() || failureRebootLimitPeriod != getFailureRebootLimitPeriod().getMillis())
        {
          if (BPlatform.log.isLoggable(Level.FINE))
          {
            BPlatform.log.log(Level.FINE, "daemon.properties modification found, updating Station failure reboot limits");
          }
          // Turning the flag off means changed() does not mark these values as user edits to be
          // sent back to the daemon.
          allowRebootLimitUpdate = false;
          setFailureRebootLimit(failureRebootLimit);
          setFailureRebootLimitPeriod(BRelTime.make(failureRebootLimitPeriod));
          allowRebootLimitUpdate = true;
        }
        // Stored even when nothing changed, so the same file version is not parsed again on the
        // next poll.
        lastDaemonPropertiesReload = lastDaemonPropertiesModifiedTime;
      }
    }
  }

  /**
   * Make the name of a platform root directory based on the name.
   *
   * @param rootDirName Name of the directory
   * @return String Name for the Platform system root directory
   */
  public String makeRootName(String rootDirName)
  {
    // Roots sit directly under "/", so "stations" becomes "/stations".
    return "/" + rootDirName;
  }

  /**
   * Restart this station, or reboot if station restart is not allowed.
   */
  public final void doRestartStation() throws Exception
  {
    // When station restart is not allowed, the whole host is rebooted instead, and that reboot
    // runs asynchronously.
    if ( getAllowStationRestart() )
    {
      super.doRestartStation();
    }
    else
    {
      doReboot();
    }
  }

  public final void doReboot() throws Exception
  {     
    // The work runs on its own thread, so the caller is answered before the station goes down.
    Thread thread = new Thread("BSystemPlatformService::doReboot")
    {
      public void run()
      {
        boolean manualReboot = false;

        // sleep for a few seconds before shutting down
        try { Thread.sleep(3000); } catch (InterruptedException e) {}
      
        try
        {
          // shutdown the Station
          AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {
            // Shuts down gracefully with a restart flag of true and a code of -99, inside a
            // privileged block because this thread runs with the caller's permissions.
            Station.shutdown(true, -99);
            return null;
          });
        }
        catch (PrivilegedActionException e)
        {
          // Only a failure raised through the privileged call leads to the forced path below.
          manualReboot = true;
          BPlatform.log.log(Level.SEVERE, "Station shutdown failed, rebooting manually", e.getException());
        }
        if (manualReboot)  
        {
          rebootManually();
        }
      }
    };
    thread.start();  // doReboot() returns immediately
  }
  
  // If the Station could not be shutdown gracefully, call the
  // Station shutdown method, then the PlatformProvider's reboot method.
  // Whether the Station shuts down or not, the OS is rebooted.
  private void rebootManually()
  {
    try
    {
      // Each step has its own try block, so the OS reboot is still attempted when the station
      // shutdown throws.
      Station.shutdown(false);
    }
    catch (Exception e)
    {
      BPlatform.log.log(Level.SEVERE, "Failed to shutdown station", e);
    }
    try
    {
      AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
        // Asks the platform provider to reboot the host, with privileges, after the station
        // shutdown attempt.
        PlatformUtil.getPlatformProvider().reboot();
        return null;
      });
    }
    catch (Exception e)
    {
      BPlatform.log.log(Level.SEVERE, "Failed to execute QNX shutdown command", e);
    }
  }

////////////////////////////////////////////////////////////////
// Resources Update
////////////////////////////////////////////////////////////////
  /**
   * @return Returns true if java heap is low
   */
  protected boolean isLowJavaHeap()
  {
    // Thresholds in MB are converted to bytes with long arithmetic, so large values do not
    // overflow int.
    long minFreeBytes = getMinFreeHeap() * 1024L * 1024L;
    long maxHeapBytes = getMaxHeap() * 1024L * 1024L;
    boolean lowHeap = false;
    
    boolean wasLowHeap = getLowHeap();
   
    long total = Runtime.getRuntime().totalMemory();

    // While the heap is still below its maximum the JVM can grow it, so free memory inside it is
    // not yet meaningful. A threshold of 0 disables the check.
    if ((minFreeBytes == 0) || (total < maxHeapBytes))
    {
      lowHeap = false;    // check off, or heap has not grown to its maximum
    }
    else
    {
      // check to see if heap is too low
      long heapFree = Runtime.getRuntime().freeMemory();
      
      // A garbage collection is forced before the heap is declared low, so collectable garbage
      // does not raise a false fault.
      if (heapFree < minFreeBytes)
      {
        if (BPlatform.log.isLoggable(Level.FINE))
        {
           BPlatform.log.fine("Low Heap Monitor forcing GC, heapFree " + heapFree + " < minFree " + minFreeBytes);
        }
        // try and free up some heap
        System.gc();
        // check again
        heapFree = Runtime.getRuntime().freeMemory();
        if (heapFree < minFreeBytes)
        {
          lowHeap = true;
          // Warns only on the change from not low to low, so a heap that stays low logs once.
          if (!wasLowHeap) 
          {
            BPlatform.log.warning("Low Heap: heapFree " + heapFree + " < minFree " + minFreeBytes);
          }
        }
      }
    }
    setLowHeap(lowHeap);
    return lowHeap;
  }
  
  /**
   * @return Returns true if the RAM disk is low.
   */
  protected boolean isLowRamDisk()
  {
    // Runs only when load found a RAM disk. Otherwise it returns false and leaves lowRamDiskSpace
    // as it is.
    if (filesystemProps != null && ramFsNdx >= 0)
    {
      int minFreePercent = getMinFreeRamDiskPercentage();
      BFilesystemAttributes attrs = (BFilesystemAttributes)getFilesystemAttributes().get(filesystemProps[ramFsNdx]);
      // Both values are KB. For example, 2048 free of 51200 total gives 2048 * 100 / 51200 = 4,
      // which is below the default 5 and so low.
      int percentFree = (int)(attrs.getFreeSpace() * 100 / attrs.getTotalSpace());
      boolean lowDisk;
      // A free space reading of 0 is not flagged as low by this test.
      if ((attrs.getFreeSpace() > 0) &&
          (percentFree < minFreePercent))
      {
        lowDisk = true;
        // Logs only when the flag first turns on.
        if (!getLowRamDiskSpace()) 
        {
          BPlatform.log.warning("Low RAM Disk Space: " + percentFree + "% free, minimum " + minFreePercent + "%"); 
        }
      }
      else
      {
        lowDisk = false;
      }
      
      setLowRamDiskSpace(lowDisk);
      return lowDisk;
    }
    else
    {
      return false;
    }   
  }

  /**
   * @return Returns true if the disk is low.
   */
  protected boolean isLowDisk()
  {
    // Returns false before any successful load, since no filesystem slots exist yet.
    if (filesystemProps == null) return false;
    int minFreePercent = getMinFreeDiskPercentage();
    BFilesystemAttributes attrs = (BFilesystemAttributes)getFilesystemAttributes().get(filesystemProps[0]);     
    // For example, 5000 KB free of 100000 KB gives 5, which is below the default 10 and so low.
    int percentFree = (int)(attrs.getFreeSpace() * 100 / attrs.getTotalSpace());
    boolean lowDisk;
    if ((attrs.getFreeSpace() > 0) &&
        (percentFree < minFreePercent))
    {
      lowDisk = true;
      if (!getLowDiskSpace()) 
      {
        BPlatform.log.warning("Low Disk Space " + percentFree + "% free, minimum " + minFreePercent + "%"); 
      }
    }
    else
    {
      lowDisk = false;
    }      
    setLowDiskSpace(lowDisk);
    return lowDisk;
  }

  /**
   * @return Returns true if file descriptor usage is high.
   */
  private boolean isFdUsageHigh()
  {
    // A negative count from the native call fails the used >= 0 test and is never flagged.
    int  used     = getOpenFileDescriptors();
    int  max      = getMaxOpenFileDescriptors();
    int  min      = getMinFreeFileDescriptors();
    boolean tooMany;
    
    // For example, a max of 1000 with 960 in use leaves 40, which is below the default minimum of
    // 50 and so too many.
    if (used >= 0 && ((max - used) < min))
    {
        tooMany = true;
        if (!getTooManyOpenFiles())
        {
          BPlatform.log.warning("Too many open files or sockets: "+used+" in use, maximum available is "+max);
        }
    }
    else
    {
      tooMany = false;
    }
    
    // The flag is set on every call, so it clears as soon as usage drops.
    setTooManyOpenFiles(tooMany);
    
    return tooMany;    
  }

  /**
   * @return Returns true if file count is high on file system 0.
   */
  private boolean isFileCountHigh()
  {
    if (filesystemProps == null) return false;
    
    int    minFiles = getMinAvailableFiles();
    
    // Checks only the first filesystem in the provider's list.
    BFilesystemAttributes attrs = (BFilesystemAttributes)getFilesystemAttributes().get(filesystemProps[0]);
    
    long maxFiles = attrs.getMaxFileCount();
    long currentFiles = attrs.getCurrentFileCount();
    boolean tooManyFiles;
    
    // A negative current count is ignored. For example, a max of 10000 with 9980 in use leaves 20,
    // which is below 50 and so flagged.
    if (currentFiles >= 0 && ((maxFiles - currentFiles) < minFiles))
    {
        tooManyFiles = true;
        if (!getLowAvailableFiles())
        {
          BPlatform.log.warning("Too many files: " + currentFiles + " on file system: " + fileSystems[0] + 
              ", maximum available is " + maxFiles);
        }
    }
    else
    {
      tooManyFiles = false;
    }
    
    setLowAvailableFiles(tooManyFiles);
    
    return tooManyFiles;    
  }
  
  /**
   * @return Returns true if system memory is low.
   */
  private boolean isLowMemory()
  {
    // Both values are KB. A free value of 0 or less is not flagged, and 800 against the default
    // 1024 is.
    int    free    = getFreePhysicalMemory();
    int    min     = getMinFreePhysicalMemory();
    boolean lowMem;
    
    if (free > 0 &&  free < min)
    {
      lowMem = true;
      if (!getLowMemory()) 
      {
        BPlatform.log.warning("Low System Memory " + free + "KB available"); 
      }
    }
    else
    {
      lowMem = false;
    }
    
    setLowMemory(lowMem);
    
    return lowMem;
  }
  
  /**
   * @return Returns true if JVM meta space memory is low.
   */
  private boolean isLowMetaSpace()
  {
    // The threshold comes from the system property "niagara.minMetaSpacePercentage" and defaults
    // to 5.
    int minPercentage = AccessController.doPrivileged((PrivilegedAction<Integer>) () -> Integer.getInteger("niagara.minMetaSpacePercentage", 5));
    // Starts at 100, so when no Metaspace pool with a defined maximum exists, the check never
    // flags.
    int freePercentage = 100;
    long freeMetaspaceKB = 0;

    // Ensure minPercentage is between 0-100 and reset to default 5% if not
    if (minPercentage < 0 || minPercentage > 100)
    {
      minPercentage = 5;
    }
    
    // Loop through to get the MXBean of name "Metaspace" used to manage the metaspace;
    // a pool without a defined maximum is skipped
    List<MemoryPoolMXBean> poolList = ManagementFactory.getMemoryPoolMXBeans();
    for (MemoryPoolMXBean pool : poolList)
    {
      // Pools without a set maximum report a max of -1 and are skipped, which also avoids dividing
      // by it below.
      if (pool.getName().equalsIgnoreCase("Metaspace") && pool.getUsage().getMax() > 0)
      {
        long maxMetaspaceBytes = pool.getUsage().getMax();
        long currentMetaspaceBytes = pool.getUsage().getUsed();
        long freeMetaspaceBytes = maxMetaspaceBytes - currentMetaspaceBytes;
        // For example, a max of 100 MB with 96 MB used leaves 4 MB, which is 4 percent and below
        // the default 5.
        freePercentage = (int)(freeMetaspaceBytes * 100L / maxMetaspaceBytes);
        freeMetaspaceKB = freeMetaspaceBytes / 1024L;
      }
    }
    
    // If the free percentage is lower than the minimum, flag low meta space
    final boolean lowMeta;
    if (freePercentage < minPercentage)
    {
      lowMeta = true;
      if (!getLowMetaSpace())
      {
        BPlatform.log.warning("Low Meta Space " + freeMetaspaceKB + " KB available");
      }    
    }
    else
    {
      lowMeta = false;
    }
    
    setLowMetaSpace(lowMeta);
    
    return lowMeta;
  }
  
  /**
   * Determine if there is a fault under which to shutdown the Station
   *
   * @return A String representing the fault, or null if there is none.
   */
  public String checkForStationFault() 
  {
    // The checks run in order and the first fault found is returned. Checks after it do not run on
    // that call, so their flags keep their earlier values.
    if (isLowMemory()) return "stationFault.lowSystemMemory";
    if (isLowJavaHeap()) return "stationFault.lowHeap";
    if (isLowDisk()) return "stationFault.diskSpace";
    if (isLowRamDisk()) return "stationFault.ramDiskSpace";
    if (isFdUsageHigh()) return "stationFault.fdUsage";
    if (isFileCountHigh()) return "stationFault.fileUsage";
    if (isLowMetaSpace()) return "stationFault.lowMetaSpace";
    
    // A null result means no fault was found on this pass.
    return null;
  }
  
  /**
   * Add QNX-specific token/value pairs to the Resource Report.
   */
  public void queryResources(ResourceReport rr)
  {
    // These are the property values from the last load or poll, not fresh native readings.
    rr.put("fd.open", ""+getOpenFileDescriptors());
    rr.put("fd.max", ""+getMaxOpenFileDescriptors());
  }
  
  /**
   * Override createFileArchive() to return a NullFileArchive object
   * if the RAM disk size is 0.
   */
  public FileArchive createFileArchive(String archiveId)
  {   
    // The default -1 does not match, so before load the base archive is used.
    if (getRamDiskSize() == 0)
    {
      if (ZipArchive.log.isLoggable(Level.FINEST))
      {
        ZipArchive.log.finest("QNX System Platform Service RAM disk size is 0, returning NullFileArchive for archive identifier \"" + archiveId + "\"");
      }
      return new NullFileArchive();
    }
    // A null archive lets callers continue with a RAM disk size of 0 without writing anything.
    return super.createFileArchive(archiveId);
  }
  
  /**
   * Override extractArchive() to return immediately if the RAM disk 
   * size is 0.
   */
  public synchronized void extractArchive(String archiveId)
  {
    // Synchronized, and mirrors createFileArchive: a size of 0 skips extraction entirely.
    if (getRamDiskSize() == 0)
    {
      if (ZipArchive.log.isLoggable(Level.FINEST))
      {
        ZipArchive.log.finest("QNX System Platform Service RAM disk size is 0, skipping archive extraction for archive identifier \"" + archiveId + "\"");
      }
      return;
    }
    super.extractArchive(archiveId);
  }

////////////////////////////////////////////////////////////////
// Agent methods
////////////////////////////////////////////////////////////////
  
  public AgentList getAgents(Context cx)
  {
    // The list is built on the first call and cached. Later calls return the same list whatever
    // context they pass.
    if (agentList == null)
    {
      agentList = super.getAgents(cx);
      // remove the SystemPlatformServicePlugin agent
      agentList.remove("platform:SystemPlatformServicePlugin");
    }
    return agentList;
  }

  /**
   * Override changed() to flag a change to failureRebootLimit or 
   * failureRebootLimitPeriod that must be sent to the daemon on save.
   */
  public void changed(Property prop, Context cx)
  {
    super.changed(prop, cx);
    
    // platformServicePropertiesLoaded keeps changes made during load from being treated as edits.
    // allowRebootLimitUpdate keeps changes made by doPoll or doSave from being flagged.
    if (allowRebootLimitUpdate && platformServicePropertiesLoaded &&
        (prop == failureRebootLimit || prop == failureRebootLimitPeriod))
    {
      rebootLimitUpdated = true;
    }
  }

  protected void doRenameAndRestart(BDaemonSession daemon, String oldStationName, String newStationName) throws Exception
  {
    try
    {
      AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {
        // The station is stopped before its directory is moved, so no files are in use during the
        // move.
        Station.shutdown(false);
  
        FilePath stationsDir = SystemFilePaths.getStationsDirPath(daemon.getFileSpace());
        // Any existing directory with the new name is deleted first, so the move below does not
        // collide with it.
        BFileSystem.INSTANCE.delete(stationsDir.merge(newStationName));
        BFileSystem.INSTANCE.move(stationsDir.merge(oldStationName), stationsDir.merge(newStationName));
        XmlResponseMessage restartMessage = null;
        // Restart when allowed; otherwise a force reboot request goes to the daemon, matching
        // doRestartStation.
        if (getAllowStationRestart())
        {
          restartMessage = new StartAppMessage("station", newStationName);
        }
        else
        {
          restartMessage = new XmlResponseMessage()
          {
            public String getMessageString()
            {
              return "reboot?force=true";
            }
  
            public boolean isStateChangeMessage()
            {
              return true;
            }
  
            public int getConnectionFlags()
            {
              return 4;
            }
          };
        }
        // Sent as one ordered batch: the two station updates go before the restart or reboot
        // message, so the daemon knows the new name before it acts.
        XmlResponseMessage messages[] = { new UpdateStationMessage(), new UpdateStationMessage(newStationName, false, true, true, true),
            restartMessage };
  
        daemon.sendMessages(messages, BDaemonSession.DEFAULT_TIMEOUT);
        return null;
      });
    }
    catch (PrivilegedActionException pae)
    {
      // Unwraps the privileged wrapper so callers see the exception that the file operations or
      // daemon messages actually threw.
      throw pae.getException();
    }
  }
  
////////////////////////////////////////////////////////////////
// Local statics
////////////////////////////////////////////////////////////////

  private static class RebootLimits
  {
    /**
     * Holds the limit and period read together at save time, so the message gets one consistent
     * pair.
     */
    public RebootLimits(int limit, BRelTime period)
    {
      this.limit   = limit;
      this.period  = period;
    }
    
    int        limit;
    BRelTime   period;
  }

  /**
   * Returns the first line of the file at path. The default is returned when the file is missing,
   * empty or unreadable.
   */
  private static String getQNXSystemInfo(String path, String defaultValue)
  {
    return AccessController.doPrivileged((PrivilegedAction<String>) () ->
    {
      String returnValue = defaultValue;
  
      try
      {
        BufferedReader reader = new BufferedReader(new FileReader(new File(path)));
        try
        {
          returnValue = reader.readLine();
          if (returnValue == null)
          {
            returnValue = defaultValue;
          }
        }
        finally
        {
          reader.close();
        }
      }
      catch (Exception e)
      {
        //No OP...
      }
      return returnValue;
    });
  }

  /**
   * A successful load is cached in nativesLoaded. A failure is not cached, so each later call
   * retries the load and logs the error again.
   */
  protected boolean loadLibraries()
  {
    if (nativesLoaded) return true;   // only load once

    return AccessController.doPrivileged((PrivilegedAction<Boolean>) () ->
    {
      try
      {
        BPlatform.log.fine("Loading platform native library");
        // Must succeed before the native descriptor methods run, because Java raises
        // UnsatisfiedLinkError on a native call whose library is not loaded.
        System.loadLibrary("platform");
        nativesLoaded = true;
      }
      catch (Throwable e)
      {
        BPlatform.log.log(Level.SEVERE, "Cannot load platform native library", e);
      }
      return nativesLoaded;
    });

  }

  /**
   * Wrappers over the native calls that subclasses can override; callers here reach them only
   * after loadLibraries has returned true.
   */
  protected int getFdUsageCount() { return getFdUsageCount0(); }
  protected int getMaxOpenFds() { return getMaxOpenFds0(); }

  private static native int getFdUsageCount0();
  private static native int getMaxOpenFds0();
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private   AgentList   agentList      = null;

  private boolean nativesLoaded = false;
  
  /**
   * Static, so all instances share the last check time used by doPoll.
   */
  private static long        lastFileCheck;

  private String[]           fileSystems;
  private Property[]         filesystemProps;
  /**
   * -1 means no RAM disk was found, which turns off isLowRamDisk.
   */
  private int                ramFsNdx = -1;
  
  protected boolean localDaemonSessionAvailable = false;
  /**
   * Cleared while this class itself sets the reboot limit properties, so changed() does not flag
   * those values for sending to the daemon.
   */
  private boolean allowRebootLimitUpdate = true;
  private boolean rebootLimitUpdated     = false;
  /**
   * The daemon's properties file, under the Niagara user home, that doPoll watches for failure
   * reboot limit changes.
   */
  private File daemonPropertiesFile      = new File(Sys.getNiagaraUserHome(), "daemon" + File.separatorChar + "daemon.properties");
  private long lastDaemonPropertiesReload = -1;
  
  static
  {
    // The diagnostics page is registered only on a Tridium platform running QNX.
    if (PlatformUtil.isTridiumPlatform() && OperatingSystemEnum.isOS(OperatingSystemEnum.qnx))
    {
      Spy.ROOT.add("platform diagnostics", new QnxDiagnosticsPage());
    }
    lastFileCheck = 0;
  }
}
