package com.tridium.platform;

import com.tridium.fox.sys.BFoxChannelRegistry;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.nre.platform.IPlatformProvider;
import com.tridium.nre.platform.PlatformUtil;
import com.tridium.nre.security.NiagaraBasicPermission;
import com.tridium.nre.security.SecurityInitializer;
import com.tridium.nre.util.SystemPropertiesUtil;
import com.tridium.platform.alarm.BIAlarmablePlatformService;
import com.tridium.platform.alarm.BPlatformAlarmProxy;
import com.tridium.platform.alarm.BPlatformAlarmSupport;
import com.tridium.platform.alarm.BPlatformServiceAlarmRecord;
import com.tridium.platform.alarm.PlatformServiceAlarmListener;
import com.tridium.platform.archive.FileArchive;
import com.tridium.platform.archive.NullFileArchive;
import com.tridium.platform.archive.ZipArchive;
import com.tridium.platform.daemon.BDaemonAccessLevel;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BStationSurrogate;
import com.tridium.platform.daemon.LocalSessionUtil;
import com.tridium.platform.daemon.NiagaraPlatformDaemon;
import com.tridium.platform.daemon.message.ReloadTimeZoneMessage;
import com.tridium.platform.daemon.message.UpdateRequestStateMessage;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.platform.fox.BTimeChannel;
import com.tridium.platform.timezone.BDstSupportLevel;
import com.tridium.platform.timezone.TimeZoneUtil;
import com.tridium.sys.Nre;
import com.tridium.sys.NreLib;
import com.tridium.sys.engine.EngineManager;
import com.tridium.sys.resource.ResourceReport;
import com.tridium.sys.service.BServiceEvent;
import com.tridium.sys.service.ServiceListener;
import com.tridium.sys.service.ServiceManager;
import com.tridium.sys.station.Station;
import com.tridium.timezone.TzJarUtil;

import java.io.File;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.data.BIDataValue;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.job.BJobState;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.FileUtil;
import javax.baja.platform.RemoteStation;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BVector;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeNotFoundException;
import javax.baja.timezone.BTimeZone;
import javax.baja.timezone.TimeZoneDatabase;
import javax.baja.units.BUnit;
import javax.baja.util.BFormat;
import javax.baja.util.BStationNameValidator;
import javax.baja.util.BTypeSpec;
import javax.baja.util.CannotValidateException;
import javax.baja.util.Version;
import javax.baja.web.BWebServer;
import javax.baja.web.BWebService;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * BSystemPlatformService exposes operating system and JVM information
 * of the host and controls the system time, time zone, locale and the
 * engine watchdog of the station.
 */
@NiagaraType
@NiagaraProperty(name = "javaVmName", type = "String", defaultValue = "", flags = 3)
@NiagaraProperty(name = "javaVmVendor", type = "String", defaultValue = "", flags = 3)
@NiagaraProperty(name = "javaVmVersion", type = "String", defaultValue = "", flags = 3)
@NiagaraProperty(name = "osArch", type = "String", defaultValue = "", flags = 3)
@NiagaraProperty(name = "osName", type = "String", defaultValue = "", flags = 3)
@NiagaraProperty(name = "osVersion", type = "String", defaultValue = "", flags = 3)
@NiagaraProperty(name = "hostId", type = "String", defaultValue = "", flags = 3)
@NiagaraProperty(name = "model", type = "String", defaultValue = "", flags = 3)
@NiagaraProperty(name = "product", type = "String", defaultValue = "", flags = 3)
@NiagaraProperty(name = "niagaraVersion", type = "String", defaultValue = "", flags = 3)
@NiagaraProperty(name = "locale", type = "String", defaultValue = "",
                    facets = @Facet("BFacets.make(new String[] { BFacets.MIN, BFacets.FIELD_WIDTH },\n"
                    + "new BInteger[] { BInteger.make(2), BInteger.make(8) })"),
        flags = 3)
@NiagaraProperty(name = "stationName", type = "String", defaultValue =
        "system", flags = 3)
@NiagaraProperty(name = "systemTime", type = "BAbsTime", defaultValue = "Clock.time(1000)",
        flags = 3)
@NiagaraProperty(name = "timeZone", type = "BTimeZone", defaultValue = "BTimeZone.DEFAULT",
        flags = 3)
@NiagaraProperty(name = "currentCpuUsage", type = "int", defaultValue = "-1",
        facets = @Facet("BFacets.make(BFacets.UNITS, BUnit.getUnit(\"percent\"))"),
        flags = 3)
@NiagaraProperty(name = "overallCpuUsage", type = "int", defaultValue = "-1",
        facets = @Facet("BFacets.make(BFacets.UNITS, BUnit.getUnit(\"percent\"))"),
        flags = 3)
@NiagaraProperty(name = "numCpus", type = "int", defaultValue = "1", flags = 3)
@NiagaraProperty(name = "totalPhysicalMemory", type = "int", defaultValue = "-1",
        flags = 3)
@NiagaraProperty(name = "freePhysicalMemory", type = "int", defaultValue = "-1",
        flags = 3)
@NiagaraProperty(name = "filesystemAttributes", type = "BVector", defaultValue = "new BVector()",
        flags = 3)
@NiagaraProperty(name = "isStation", type = "boolean", defaultValue = "false",
        flags = 3)
@NiagaraProperty(name = "engineWatchdogPolicy", type = "BEngineWatchdogPolicy",
        defaultValue = "BEngineWatchdogPolicy.terminate", flags = 1)
@NiagaraProperty(name = "engineWatchdogTimeout", type = "BRelTime",
        defaultValue = "BRelTime.makeMinutes(3)",
        facets = @Facet("BFacets.make(new String[] { BFacets.UNITS, BFacets.MIN,\n"
                                + "BFacets.SHOW_SECONDS },\n"
                                + "new BIDataValue[] { BUnit.getUnit(\"minute\"),\n"
                                + "BRelTime.make(0), BBoolean.FALSE })"),
        flags = 1)
@NiagaraProperty(name = "isStationAutoSaveEnabled", type = "boolean", defaultValue = "true",
        flags = 1)
@NiagaraProperty(name = "stationAutoSaveFrequency", type = "BRelTime",
        defaultValue = "BRelTime.HOUR",
        facets = @Facet("BFacets.make(new String[] { BFacets.UNITS, BFacets.MIN,\n"
                        + "BFacets.SHOW_SECONDS },\n"
                        + "new BIDataValue[] { BUnit.getUnit(\"minute\"),\n"
                        + "BRelTime.makeMinutes(1), BBoolean.FALSE })"),
        flags = 1)
@NiagaraProperty(name = "stationSaveBackupCount", type = "int", defaultValue = "3",
                 facets = @Facet("BFacets.make(new String[] { BFacets.MIN, BFacets.MAX }, new BInteger[] { BInteger.make(1), BInteger.make(10) })"),
                 flags = 1)
@NiagaraProperty(name = "timezoneDayModeSupport", type = "BDstSupportLevel",
        defaultValue = "BDstSupportLevel.none", flags = 3)
@NiagaraProperty(name = "localDaemonAccess", type = "BDaemonAccessLevel",
    defaultValue = "BDaemonAccessLevel.none", flags = 3)
@NiagaraProperty(name = "localDaemonPort", type = "int", defaultValue = "-1",
    flags = 3)
@NiagaraProperty(name = "localDaemonSslPort", type = "int", defaultValue = "-1",
    flags = 3)
@NiagaraProperty(name = "stationSaveAlarmSupport", type = "BPlatformAlarmSupport",
                 defaultValue = "initStationSaveAlarmSupport()")
@NiagaraProperty(name = "stationSaveAlarmProxy", type = "BPlatformAlarmProxy",
                 defaultValue = "new BPlatformAlarmProxy()", flags = 6)
@NiagaraProperty(name = "bajaHome", type = "String", defaultValue = "unknown",
                 flags = 6)
@NiagaraProperty(name = "niagaraUserHome", type = "String", defaultValue = "unknown",
                flags = 6)
@NiagaraProperty(name = "allowStationRestart", type = "boolean", defaultValue = "false",
                 flags = 3)
@NiagaraProperty(name = "fipsStatus", type = "String", defaultValue = "",
                 flags = 3)
@NiagaraProperty(name = "isServiceReadonly", type = "boolean", defaultValue = "false",
                 flags = 3)
@NiagaraProperty(name = "allowBrandChange", type = "boolean",
        defaultValue = "false", flags = 1)
@NiagaraProperty(name = "isLicenseReadonly", type = "boolean",
        defaultValue = "false", flags = 1)

@NiagaraAction(name = "getFilesystemForPath",
    parameterType = "BString",
    defaultValue = "BString.DEFAULT",
    returnType = "BString",
    flags = 4)
@NiagaraAction(name = "getAllTimeZones", returnType = "BVector", flags = 4)
@NiagaraAction(name = "reboot", flags = 4)
@NiagaraAction(name = "requestGarbageCollection")
@NiagaraAction(name = "sendThreadDumpToConsole")
@NiagaraAction(name = "getEngineWatchdogPolicyFacets", returnType = "BFacets", flags = 4)
@NiagaraAction(name = "restartStation", flags = 128)
public class BSystemPlatformService
    extends BPlatformService
    implements BIAlarmablePlatformService
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "javaVmName"
////////////////////////////////////////////////////////////////
  
  /**
   * This agent controls the Java Vm name.
   *
   * @return the Java Vm name
   */
  public String getJavaVmName() { return getString(javaVmName); }
  
  /**
   * This agent controls the Java Vm name.
   */
  public void setJavaVmName(String v) { setString(javaVmName, v, null); }
  
  public static final Property javaVmName = newProperty(3, "", null);
  
////////////////////////////////////////////////////////////////
// Property "javaVmVendor"
////////////////////////////////////////////////////////////////
  
  /**
   * This agent controls the Java Vm vendor.
   *
   * @return the Java Vm vendor
   */
  public String getJavaVmVendor() { return getString(javaVmVendor); }
  
  /**
   * This agent controls the Java Vm vendor
   */
  public void setJavaVmVendor(String v) { setString(javaVmVendor, v, null); }
  
  public static final Property javaVmVendor = newProperty(3, "", null);
  
////////////////////////////////////////////////////////////////
// Property "javaVmVersion"
////////////////////////////////////////////////////////////////
  
  /**
   * This agent controls the Java Vm version.
   *
   * @return the Java Vm version
   */
  public String getJavaVmVersion() { return getString(javaVmVersion); }
  
  /**
   * This agent controls the Java Vm version.
   */
  public void setJavaVmVersion(String v) { setString(javaVmVersion, v, null); }
  
  public static final Property javaVmVersion = newProperty(3, "", null);
  
////////////////////////////////////////////////////////////////
// Property "osArch"
////////////////////////////////////////////////////////////////
  
  /**
   * This agent controls the platform operating system architecture.
   *
   * @return the Operating System architecture.
   */
  public String getOsArch() { return getString(osArch); }
  
  /**
   * This agent controls the platform operating system architecture.
   */
  public void setOsArch(String v) { setString(osArch, v, null); }
  
  public static final Property osArch = newProperty(3, "", null);
  
////////////////////////////////////////////////////////////////
// Property "osName"
////////////////////////////////////////////////////////////////
  
  /**
   * This agent controls the OS Name.
   *
   * @return the OS name
   */
  public String getOsName() { return getString(osName); }
  
  /**
   * This agent controls the OS Name.
   */
  public void setOsName(String v) { setString(osName, v, null); }
  
  public static final Property osName = newProperty(3, "", null);
  
////////////////////////////////////////////////////////////////
// Property "osVersion"
////////////////////////////////////////////////////////////////
  
  /**
   * This agent controls the OS version.
   *
   * @return the OS version
   */
  public String getOsVersion() { return getString(osVersion); }
  
  /**
   * This agent controls the OS version.
   */
  public void setOsVersion(String v) { setString(osVersion, v, null); }
  
  public static final Property osVersion = newProperty(3, "", null);
  
////////////////////////////////////////////////////////////////
// Property "hostId"
////////////////////////////////////////////////////////////////
  
  /**
   * This agent controls the hostId.
   *
   * @return the host ID
   */
  public String getHostId() { return getString(hostId); }
  
  /**
   * This agent controls the hostId.
   */
  public void setHostId(String v) { setString(hostId, v, null); }
  
  public static final Property hostId = newProperty(3, "", null);
  
////////////////////////////////////////////////////////////////
// Property "model"
////////////////////////////////////////////////////////////////
  
  /**
   * This agent controls the model.
   *
   * @return the model
   */
  public String getModel() { return getString(model); }
  
  /**
   * This agent controls the model.
   */
  public void setModel(String v) { setString(model, v, null); }
  
  public static final Property model = newProperty(3, "", null);
  
////////////////////////////////////////////////////////////////
// Property "product"
////////////////////////////////////////////////////////////////
  
  /**
   * This agent controls the product.
   *
   * @return the product
   */
  public String getProduct() { return getString(product); }
  
  /**
   * This agent controls the product.
   */
  public void setProduct(String v) { setString(product, v, null); }
  
  public static final Property product = newProperty(3, "", null);
  
////////////////////////////////////////////////////////////////
// Property "niagaraVersion"
////////////////////////////////////////////////////////////////
  
  /**
   * This agent controls the Niagara version.
   *
   * @return the Niagara version 
   */
  public String getNiagaraVersion() { return getString(niagaraVersion); }
  
  /**
   * This agent controls the Niagara version.
   */
  public void setNiagaraVersion(String v) { setString(niagaraVersion, v, null); }
  
  public static final Property niagaraVersion = newProperty(3, "", null);
  
////////////////////////////////////////////////////////////////
// Property "locale"
////////////////////////////////////////////////////////////////
  
  /**
   * This agent controls the current locale of the
   * system platform.
   *
   * @return the Niagara locale id
   */
  public String getLocale() { return getString(locale); }
  
  /**
   * This agent controls the current locale of the
   * system platform.
   */
  public void setLocale(String v) { setString(locale, v, null); }
  
  public static final Property locale = newProperty(3, "",
    BFacets.make(new String[] { BFacets.MIN, BFacets.FIELD_WIDTH }, new BInteger[] { 
    BInteger.make(2), BInteger.make(8) }));
  
////////////////////////////////////////////////////////////////
// Property "stationName"
////////////////////////////////////////////////////////////////
  
  /**
   * This agent controls the station name.
   *
   * @return station name
   */
  public String getStationName() { return getString(stationName); }
  
  /**
   * This agent controls the station name.
   */
  public void setStationName(String v) { setString(stationName, v, null); }
  
  public static final Property stationName = newProperty(3, "system", null);
  
////////////////////////////////////////////////////////////////
// Property "systemTime"
////////////////////////////////////////////////////////////////
  
  /**
   * This agent controls the system time.
   *
   * @return the system time
   */
  public BAbsTime getSystemTime() { return (BAbsTime)get(systemTime); }
  
  /**
   * This agent controls the system time.
   */
  public void setSystemTime(BAbsTime v) { set(systemTime, v, null); }
  
  public static final Property systemTime = newProperty(3, Clock.time(1000), null);
  
////////////////////////////////////////////////////////////////
// Property "timeZone"
////////////////////////////////////////////////////////////////
  
  /**
   * This agent controls the current system time zone.
   *
   * @return the time zone
   */
  public BTimeZone getTimeZone() { return (BTimeZone)get(timeZone); }
  
  /**
   * This agent controls the current system time zone.
   */
  public void setTimeZone(BTimeZone v) { set(timeZone, v, null); }
  
  public static final Property timeZone = newProperty(3, BTimeZone.DEFAULT, null);
  
////////////////////////////////////////////////////////////////
// Property "currentCpuUsage"
////////////////////////////////////////////////////////////////
  
  /**
   * This agent handles the display of current CPU usage.
   *
   * @return current CPU usage
   */
  public int getCurrentCpuUsage() { return getInt(currentCpuUsage); }
  
  /**
   * This agent handles the display of current CPU usage.
   */
  public void setCurrentCpuUsage(int v) { setInt(currentCpuUsage, v, null); }
  
  public static final Property currentCpuUsage = newProperty(3, -1, BFacets.make(BFacets.UNITS, BUnit.getUnit("percent")));
  
////////////////////////////////////////////////////////////////
// Property "overallCpuUsage"
////////////////////////////////////////////////////////////////
  
  /**
   * This agent handles the display of total CPU usage.
   *
   * @return the total CPU usage
   */
  public int getOverallCpuUsage() { return getInt(overallCpuUsage); }
  
  /**
   * This agent handles the display of total CPU usage.
   */
  public void setOverallCpuUsage(int v) { setInt(overallCpuUsage, v, null); }
  
  public static final Property overallCpuUsage = newProperty(3, -1, BFacets.make(BFacets.UNITS, BUnit.getUnit("percent")));
  
////////////////////////////////////////////////////////////////
// Property "numCpus"
////////////////////////////////////////////////////////////////
  
  /**
   * This is the number of CPUs available on the current system.
   *
   * @return the number of CPUs
   */
  public int getNumCpus() { return getInt(numCpus); }
  
  /**
   * This is the number of CPUs available on the current system.
   */
  public void setNumCpus(int v) { setInt(numCpus, v, null); }
  
  public static final Property numCpus = newProperty(3, 1, null);
  
////////////////////////////////////////////////////////////////
// Property "totalPhysicalMemory"
////////////////////////////////////////////////////////////////
  
  /**
   * This is the total amount of physical memory on the current system.
   *
   * @return the total physical memory
   */
  public int getTotalPhysicalMemory() { return getInt(totalPhysicalMemory); }
  
  /**
   * This is the total amount of physical memory on the current system.
   */
  public void setTotalPhysicalMemory(int v) { setInt(totalPhysicalMemory, v, null); }
  
  public static final Property totalPhysicalMemory = newProperty(3, -1, null);
  
////////////////////////////////////////////////////////////////
// Property "freePhysicalMemory"
////////////////////////////////////////////////////////////////
  
  /**
   * This is the total amount of free physical memory on the current system.
   *
   * @return the free physical memory
   */
  public int getFreePhysicalMemory() { return getInt(freePhysicalMemory); }
  
  /**
   * This is the total amount of free physical memory on the current system.
   */
  public void setFreePhysicalMemory(int v) { setInt(freePhysicalMemory, v, null); }
  
  public static final Property freePhysicalMemory = newProperty(3, -1, null);
  
////////////////////////////////////////////////////////////////
// Property "filesystemAttributes"
////////////////////////////////////////////////////////////////
  
  /**
   * The dynamic file system attributes.
   *
   * @return dynamic file system attributes
   */
  public BVector getFilesystemAttributes() { return (BVector)get(filesystemAttributes); }
  
  /**
   * The dynamic file system attributes.
   */
  public void setFilesystemAttributes(BVector v) { set(filesystemAttributes, v, null); }
  
  public static final Property filesystemAttributes = newProperty(3, new BVector(), null);
  
////////////////////////////////////////////////////////////////
// Property "isStation"
////////////////////////////////////////////////////////////////
  
  /**
   * Returns true if running an instance of the
   * baja station.  False if simply using the utilities
   * and tools side of the Baja Framework.
   *
   * @return 
   * <code>true</code>
   * If this is running an instance of the baja station
   *<br>
   * <code>false</code>
   * If this is simply using the utility and tools side of the Baja Framework.
   */
  public boolean getIsStation() { return getBoolean(isStation); }
  
  /**
   * Returns true if running an instance of the
   * baja station.  False if simply using the utilities
   * and tools side of the Baja Framework.
   */
  public void setIsStation(boolean v) { setBoolean(isStation, v, null); }
  
  public static final Property isStation = newProperty(3, false, null);
  
////////////////////////////////////////////////////////////////
// Property "engineWatchdogPolicy"
////////////////////////////////////////////////////////////////
  
  /**
   * EngineWatchdog policy.
   */
   public BEngineWatchdogPolicy getEngineWatchdogPolicy() { return (BEngineWatchdogPolicy)get(engineWatchdogPolicy); }
  
  /**
   * EngineWatchdog policy.
   */
   public void setEngineWatchdogPolicy(BEngineWatchdogPolicy v) { set(engineWatchdogPolicy, v, null); }
  
  public static final Property engineWatchdogPolicy = newProperty(1, BEngineWatchdogPolicy.terminate, null);
  
////////////////////////////////////////////////////////////////
// Property "engineWatchdogTimeout"
////////////////////////////////////////////////////////////////
  
  /**
   * The amount of time a station engine may go without updating engine
   * cycle activity before a timeout event is triggered.
   */
   public BRelTime getEngineWatchdogTimeout() { return (BRelTime)get(engineWatchdogTimeout); }
  
  /**
   * The amount of time a station engine may go without updating engine
   * cycle activity before a timeout event is triggered.
   */
   public void setEngineWatchdogTimeout(BRelTime v) { set(engineWatchdogTimeout, v, null); }
  
  public static final Property engineWatchdogTimeout = newProperty(1, BRelTime.makeMinutes(3), BFacets.make(new String[] { BFacets.UNITS, BFacets.MIN, 
    BFacets.SHOW_SECONDS }, new BIDataValue[] { 
    BUnit.getUnit("minute"), BRelTime.make(0), BBoolean.FALSE }));
  
////////////////////////////////////////////////////////////////
// Property "isStationAutoSaveEnabled"
////////////////////////////////////////////////////////////////
  
  /**
   * The station save auto-save status.
   */
   public boolean getIsStationAutoSaveEnabled() { return getBoolean(isStationAutoSaveEnabled); }
  
  /**
   * The station save auto-save status.
   */
   public void setIsStationAutoSaveEnabled(boolean v) { setBoolean(isStationAutoSaveEnabled, v, null); }
  
  public static final Property isStationAutoSaveEnabled = newProperty(1, true, null);
  
////////////////////////////////////////////////////////////////
// Property "stationAutoSaveFrequency"
////////////////////////////////////////////////////////////////
  
  /**
   * The station save auto-save frequency.
   */
   public BRelTime getStationAutoSaveFrequency() { return (BRelTime)get(stationAutoSaveFrequency); }
  
  /**
   * The station save auto-save frequency.
   */
   public void setStationAutoSaveFrequency(BRelTime v) { set(stationAutoSaveFrequency, v, null); }
  
  public static final Property stationAutoSaveFrequency = newProperty(1, BRelTime.HOUR, BFacets.make(new String[] { BFacets.UNITS, BFacets.MIN, 
    BFacets.SHOW_SECONDS }, new BIDataValue[] { 
    BUnit.getUnit("minute"), BRelTime.makeMinutes(1), BBoolean.FALSE }));
  
////////////////////////////////////////////////////////////////
// Property "stationSaveBackupCount"
////////////////////////////////////////////////////////////////
  
  /**
   * The number of backups to keep during a station save.
   */
   public int getStationSaveBackupCount() { return getInt(stationSaveBackupCount); }
  
  /**
   * The number of backups to keep during a station save.
   */
   public void setStationSaveBackupCount(int v) { setInt(stationSaveBackupCount, v, null); }
  
  public static final Property stationSaveBackupCount = newProperty(1, 3, BFacets.make(new String[] { BFacets.MIN, BFacets.MAX }, new BInteger[] { BInteger.make(1), BInteger.make(10) }));
  
////////////////////////////////////////////////////////////////
// Property "timezoneDayModeSupport"
////////////////////////////////////////////////////////////////
  
  /**
   * Identifies the level of time zone's daylight saving time support for the platform service.
   *
   * @return enumerated value identifying the platform service’s level of daylight saving time support.
   */
  public BDstSupportLevel getTimezoneDayModeSupport() { return (BDstSupportLevel)get(timezoneDayModeSupport); }
  
  /**
   * Identifies the level of time zone's daylight saving time support for the platform service.
   */
  public void setTimezoneDayModeSupport(BDstSupportLevel v) { set(timezoneDayModeSupport, v, null); }
  
  public static final Property timezoneDayModeSupport = newProperty(3, BDstSupportLevel.none, null);
  
////////////////////////////////////////////////////////////////
// Property "localDaemonAccess"
////////////////////////////////////////////////////////////////
  
  /**
   * Defines the local Daemon access the platform daemon supports.
   */
   public BDaemonAccessLevel getLocalDaemonAccess() { return (BDaemonAccessLevel)get(localDaemonAccess); }
  
  /**
   * Defines the local Daemon access the platform daemon supports.
   */
   public void setLocalDaemonAccess(BDaemonAccessLevel v) { set(localDaemonAccess, v, null); }
  
  public static final Property localDaemonAccess = newProperty(3, BDaemonAccessLevel.none, null);
  
////////////////////////////////////////////////////////////////
// Property "localDaemonPort"
////////////////////////////////////////////////////////////////
  
  /**
   * Defines the local Daemon access port the platform daemon supports.
   */
   public int getLocalDaemonPort() { return getInt(localDaemonPort); }
  
  /**
   * Defines the local Daemon access port the platform daemon supports.
   */
   public void setLocalDaemonPort(int v) { setInt(localDaemonPort, v, null); }
  
  public static final Property localDaemonPort = newProperty(3, -1, null);
  
////////////////////////////////////////////////////////////////
// Property "localDaemonSslPort"
////////////////////////////////////////////////////////////////
  
  /**
   * Defines the local Daemon access SSL port the platform daemon supports.
   */
   public int getLocalDaemonSslPort() { return getInt(localDaemonSslPort); }
  
  /**
   * Defines the local Daemon access SSL port the platform daemon supports.
   */
   public void setLocalDaemonSslPort(int v) { setInt(localDaemonSslPort, v, null); }
  
  public static final Property localDaemonSslPort = newProperty(3, -1, null);
  
////////////////////////////////////////////////////////////////
// Property "stationSaveAlarmSupport"
////////////////////////////////////////////////////////////////
  
  /**
   * The alarm support properties for this platform service notification definition.
   */
   public BPlatformAlarmSupport getStationSaveAlarmSupport() { return (BPlatformAlarmSupport)get(stationSaveAlarmSupport); }
  
  /**
   * The alarm support properties for this platform service notification definition.
   */
   public void setStationSaveAlarmSupport(BPlatformAlarmSupport v) { set(stationSaveAlarmSupport, v, null); }
  
  public static final Property stationSaveAlarmSupport = newProperty(0, initStationSaveAlarmSupport(), null);
  
////////////////////////////////////////////////////////////////
// Property "stationSaveAlarmProxy"
////////////////////////////////////////////////////////////////
  
  /**
   * For internal use always available in the platform service container.
   */
   public BPlatformAlarmProxy getStationSaveAlarmProxy() { return (BPlatformAlarmProxy)get(stationSaveAlarmProxy); }
  
  /**
   * For internal use always available in the platform service container.
   */
   public void setStationSaveAlarmProxy(BPlatformAlarmProxy v) { set(stationSaveAlarmProxy, v, null); }
  
  public static final Property stationSaveAlarmProxy = newProperty(6, new BPlatformAlarmProxy(), null);
  
////////////////////////////////////////////////////////////////
// Property "bajaHome"
////////////////////////////////////////////////////////////////
  
  /**
   * The Niagara home directory.
   */
   public String getBajaHome() { return getString(bajaHome); }
  
  /**
   * The Niagara home directory.
   */
   public void setBajaHome(String v) { setString(bajaHome, v, null); }
  
  public static final Property bajaHome = newProperty(6, "unknown", null);
  
////////////////////////////////////////////////////////////////
// Property "niagaraUserHome"
////////////////////////////////////////////////////////////////
  
  /**
   * The home directory for the Niagara user home.
   */
   public String getNiagaraUserHome() { return getString(niagaraUserHome); }
  
  /**
   * The home directory for the Niagara user home.
   */
   public void setNiagaraUserHome(String v) { setString(niagaraUserHome, v, null); }
  
  public static final Property niagaraUserHome = newProperty(6, "unknown", null);
  
////////////////////////////////////////////////////////////////
// Property "allowStationRestart"
////////////////////////////////////////////////////////////////
  
  /**
   * True only if the daemon supports remote station restart.
   */
   public boolean getAllowStationRestart() { return getBoolean(allowStationRestart); }
  
  /**
   * True only if the daemon supports remote station restart.
   */
   public void setAllowStationRestart(boolean v) { setBoolean(allowStationRestart, v, null); }
  
  public static final Property allowStationRestart = newProperty(3, false, null);
  
////////////////////////////////////////////////////////////////
// Property "fipsStatus"
////////////////////////////////////////////////////////////////
  
  /**
   * Indicates whether FIPS 140-2 is licensed and enabled.
   */
   public String getFipsStatus() { return getString(fipsStatus); }
  
  /**
   * Indicates whether FIPS 140-2 is licensed and enabled.
   */
   public void setFipsStatus(String v) { setString(fipsStatus, v, null); }
  
  public static final Property fipsStatus = newProperty(3, "", null);
  
////////////////////////////////////////////////////////////////
// Property "isServiceReadonly"
////////////////////////////////////////////////////////////////
  
  /**
   * Whether this service can be updated from the daemon
   */
   public boolean getIsServiceReadonly() { return getBoolean(isServiceReadonly); }
  
  /**
   * Whether this service can be updated from the daemon
   */
   public void setIsServiceReadonly(boolean v) { setBoolean(isServiceReadonly, v, null); }
  
  public static final Property isServiceReadonly = newProperty(3, false, null);
  
////////////////////////////////////////////////////////////////
// Property "allowBrandChange"
////////////////////////////////////////////////////////////////
  
  /**
   * Whether the daemon supports changing the brand on the station
   */
   public boolean getAllowBrandChange() { return getBoolean(allowBrandChange); }
  
  /**
   * Whether the daemon supports changing the brand on the station
   */
   public void setAllowBrandChange(boolean v) { setBoolean(allowBrandChange, v, null); }
  
  public static final Property allowBrandChange = newProperty(1, false, null);
  
////////////////////////////////////////////////////////////////
// Property "isLicenseReadonly"
////////////////////////////////////////////////////////////////
  
  /**
   * Whether the license is read-only
   */
   public boolean getIsLicenseReadonly() { return getBoolean(isLicenseReadonly); }
  
  /**
   * Whether the license is read-only
   */
   public void setIsLicenseReadonly(boolean v) { setBoolean(isLicenseReadonly, v, null); }
  
  public static final Property isLicenseReadonly = newProperty(1, false, null);
  
////////////////////////////////////////////////////////////////
// Action "getFilesystemForPath"
////////////////////////////////////////////////////////////////
  
   public static final Action getFilesystemForPath = newAction(4, BString.DEFAULT, null);
  
   /** @see com.tridium.platform.BSystemPlatformService#getFilesystemForPath */
   public BString getFilesystemForPath(BString parameter) { return (BString)invoke(getFilesystemForPath, parameter, null); }
  
////////////////////////////////////////////////////////////////
// Action "getAllTimeZones"
////////////////////////////////////////////////////////////////
  
   public static final Action getAllTimeZones = newAction(4, null);
  
   /** @see com.tridium.platform.BSystemPlatformService#getAllTimeZones */
   public BVector getAllTimeZones() { return (BVector)invoke(getAllTimeZones, null, null); }
  
////////////////////////////////////////////////////////////////
// Action "reboot"
////////////////////////////////////////////////////////////////
  
   public static final Action reboot = newAction(4, null);
  
   /** @see com.tridium.platform.BSystemPlatformService#reboot */
   public void reboot() { invoke(reboot, null, null); }
  
////////////////////////////////////////////////////////////////
// Action "requestGarbageCollection"
////////////////////////////////////////////////////////////////
  
   public static final Action requestGarbageCollection = newAction(0, null);
  
   /** @see com.tridium.platform.BSystemPlatformService#requestGarbageCollection */
   public void requestGarbageCollection() { invoke(requestGarbageCollection, null, null); }
  
////////////////////////////////////////////////////////////////
// Action "sendThreadDumpToConsole"
////////////////////////////////////////////////////////////////
  
   public static final Action sendThreadDumpToConsole = newAction(0, null);
  
   /** @see com.tridium.platform.BSystemPlatformService#sendThreadDumpToConsole */
   public void sendThreadDumpToConsole() { invoke(sendThreadDumpToConsole, null, null); }
  
////////////////////////////////////////////////////////////////
// Action "getEngineWatchdogPolicyFacets"
////////////////////////////////////////////////////////////////
  
   public static final Action getEngineWatchdogPolicyFacets = newAction(4, null);
  
   /** @see com.tridium.platform.BSystemPlatformService#getEngineWatchdogPolicyFacets */
   public BFacets getEngineWatchdogPolicyFacets() { return (BFacets)invoke(getEngineWatchdogPolicyFacets, null, null); }
  
////////////////////////////////////////////////////////////////
// Action "restartStation"
////////////////////////////////////////////////////////////////
  
   public static final Action restartStation = newAction(128, null);
  
   /** @see com.tridium.platform.BSystemPlatformService#restartStation */
   public void restartStation() { invoke(restartStation, null, null); }
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSystemPlatformService.class);
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Constructor
   *
   */
  public BSystemPlatformService()
  {
    setPlatformServiceDescription(getLexicon().getText("SystemPlatformService.description"));
  }

  ////////////////////////////////////////////////////////////////
  // BPlatformService Support
  ////////////////////////////////////////////////////////////////

  /**
   * @see com.tridium.platform.BPlatformService#serviceStarted
   */
  public void serviceStarted() throws Exception
  {
    super.serviceStarted();

    //Update the system info.
    AccessController.doPrivileged((PrivilegedAction<Void>) () ->
    {
      setJavaVmName(System.getProperty("java.vm.name"));
      setJavaVmVendor(System.getProperty("java.vm.vendor"));
      setJavaVmVersion(System.getProperty("java.vm.version"));
      setOsArch(System.getProperty("os.arch"));
      setOsName(System.getProperty("os.name"));
      setOsVersion(System.getProperty("os.version"));
      return null;
    });
    setHostId(Nre.getHostId());
    setModel(Nre.getHostModel());
    setProduct(Nre.getHostProduct());

    setBajaHome(Sys.getNiagaraHome().getAbsolutePath());
    setNiagaraUserHome(Sys.getNiagaraUserHome().getAbsolutePath());

    setNiagaraVersion(Sys.getBajaVersion().toString());

    BFoxChannelRegistry reg = BFoxChannelRegistry.getPrototype();
    // The channel registry prototype is shared, so add the time channel only once.
    if (reg.get("time") == null)
    {
      reg.add("time", new BTimeChannel());
    }
  }

  /**
   * @see com.tridium.platform.BPlatformService#serviceStopped
   */
  public void serviceStopped() throws Exception
  {
    // The save listener is added by StationStartupWorker; removing it here stops saves from
    // writing platform settings after the service stops.
    Station.removeSaveListener(saveListener);
    BFoxChannelRegistry reg = BFoxChannelRegistry.getPrototype();
    // Removes the shared time channel whether or not this instance added it.
    if (reg.get("time") != null)
    {
      reg.remove("time");
    }
  }

  /**
   * This callback is invoked from the BStation once the station has started
   * up successfully.
   *
   * @see com.tridium.platform.BPlatformService#doStationStarted
   */
  public void doStationStarted(BStation station)
  {
    //Set the value of isStation to true and update the station name.
    setIsStation(true);

    //Update the station name.
    setStationName(station.getStationName());
    // Startup work talks to the daemon and may block, so it runs on its own thread instead of
    // delaying station start.
    new StationStartupWorker().start(); // don't block StationStarted() call
  }

  /**
   * Only children of type platform:StationOutputServlet are
   * legal.
   */
  public boolean isChildLegal(BComponent bc)
  {
    // Compares the exact type spec, so subtypes of StationOutputServlet are not accepted.
    return bc.getType().getTypeSpec().equals(STATION_OUTPUT_SERVLET);
  }

  /**
   * Return true if this service describes the local host.
   */
  public boolean isOnLocalHost()
  {
    // Compares the stored host id with the running host, so a proxy of another host returns false.
    return Nre.getHostId().equals(getHostId());
  }

  /**
   * @see com.tridium.platform.BPlatformService#isValidPlatform
   */
  public boolean isValidPlatform()
  {
    return false;
  }

  /**
   * @see com.tridium.platform.BPlatformService#getSlotFlags
   */
  public int getSlotFlags()
  {
    return 0;
  }

  /**
   * @see com.tridium.platform.BPlatformService#loadPlatformServiceProperties
   */
  public void loadPlatformServiceProperties()
  {
    super.loadPlatformServiceProperties();

    // Intialize the proxy support.  Properties already loaded.
    getStationSaveAlarmProxy().setAlarmSupport(getStationSaveAlarmSupport());

    // Initialize the local daemon session
    LocalSessionUtil.getLocalSession();

    // Check if this service is readonly
    final boolean stationPlatformReadonly = AccessController.doPrivileged((PrivilegedAction<Boolean>) () ->
    {
      final IPlatformProvider provider = PlatformUtil.getPlatformProvider();
      return provider.isStationPlatformReadonly();
    });
    // A read-only platform still accepts edits to time and zone, but
    // doSavePlatformServiceProperties will not apply them to the OS.
    setIsServiceReadonly(stationPlatformReadonly);

    // Runs once per VM; later calls return at once because the static flag is set.
    initAlternativeArchive();

    // The guards around these setters keep changed() from flagging them as user updates; without
    // them the next save would push the read value back to the OS.
    allowTimeUpdate = false;
    setSystemTime(Clock.time(1000));
    setTimeZone(BTimeZone.getLocal());
    allowTimeUpdate = true;

    allowLocaleUpdate = false;
    setLocale(Locale.getDefault().toString());
    allowLocaleUpdate = true;

    // Done after properties load, since a stored 'reboot' policy may not be valid on this host.
    assertValidEngineWatchdogPolicy();

    // The status stays at its previous value (empty by default) when FIPS is not licensed.
    boolean fipsLicensed = false;
    try
    {
      Sys.getLicenseManager().checkFeature("Tridium", "fips140-2");
      fipsLicensed = true;
    }
    catch(FeatureNotLicensedException ignore) {}


    // Read even when unlicensed; only the licensed combinations set a status text.
    boolean fipsEnabled = SecurityInitializer.getInstance().isFips();

    if (fipsLicensed && fipsEnabled)
    {
      setFipsStatus(getLexicon().getText("labels.system.fipsEnabled"));
    }
    if (fipsLicensed && !fipsEnabled)
    {
      setFipsStatus(getLexicon().getText("labels.system.fipsLicensedNotEnabled"));
    }
  }

  /**
   * Track which of time, time zone and locale have been changed.
   *
   * @see com.tridium.platform.BPlatformService#changed
   */
  public void changed(Property p, Context c)
  {
    super.changed(p, c);

    // Changes made while allowTimeUpdate is false come from this service's own refreshes, not from
    // the user, and must not mark the time as pending for the OS.
    if (allowTimeUpdate && platformServicePropertiesLoaded)
    {
      if (p == systemTime)
        timeUpdated = true;
      if (p == timeZone)
        timeZoneUpdated = true;
    }
    // The locale refresh during load sets allowLocaleUpdate false so the OS locale is not written
    // back to itself.
    if(allowLocaleUpdate && platformServicePropertiesLoaded && p == locale)
    {
      localeUpdated = true;
    }
    // Re-checked on every change so a 'reboot' policy is reset to 'terminate' where reboot is not
    // supported.
    if (platformServicePropertiesLoaded && p == engineWatchdogPolicy)
    {
      assertValidEngineWatchdogPolicy();
    }
  }

  /**
   * Start the poll timer if the service is subscribed to.
   *
   * @see com.tridium.platform.BPlatformService#startPollTimerOnSubscribe
   */
  protected boolean startPollTimerOnSubscribe() { return true; }

  /**
   * Poll every five seconds.
   *
   * @see com.tridium.platform.BPlatformService#getPollFrequency
   */
  public BRelTime getPollFrequency() { return BRelTime.makeSeconds(5); }

  /**
   * Refresh the system time unless it has been changed.
   *
   * @see com.tridium.platform.BPlatformService#doPoll
   */
  public void doPoll(Context c)
  {
    // Polling can fire after stop; a stopped service keeps its last values.
    if(!isRunning()) return;

    super.doPoll(c);

    // While a user change to the time is waiting to be saved, polling must not overwrite it with
    // the clock.
    if (!timeUpdated)
    {
      allowTimeUpdate = false;
      setSystemTime(Clock.time(1000));
      allowTimeUpdate = true;
    }
  }

  /**
   * If the time has been updated then update the
   * system time by leveraging the local OS interface.
   *
   * @see com.tridium.platform.BPlatformService#doSavePlatformServiceProperties
   */
  public void doSavePlatformServiceProperties() throws Exception
  {
    // Nothing is written to the OS while the service is not running.
    if(!isRunning()) return;

    super.doSavePlatformServiceProperties();

    // Throws when properties have not been loaded yet, so stale defaults are never pushed to the
    // OS.
    checkPropertiesLoaded();

    // A failed locale set throws on a direct save, but during a station save it only logs so the
    // station save still finishes.
    if(localeUpdated)
    {
      if(!setBajaLocaleId(getLocale()))
      {
        if( !stationSaveListenerActive )
          throw new BajaRuntimeException("Failed to setBajaLocaleId(" + getLocale() + ")");
        else BPlatform.log.warning("Failed to setBajaLocaleId("+getLocale()+") during station save");
      }
      // The flag is cleared even after a logged failure, so a failed locale is not retried on the
      // next save.
      localeUpdated = false;
    }

    // The zone is applied whenever the time changes too, since the new time is read in terms of
    // the chosen zone.
    if (timeZoneUpdated || timeUpdated)
    {
      //Determine resulting TimeZone to apply.
      BTimeZone tz = getTimeZone();
      if (!getIsServiceReadonly())
      {
        // The time being set, not the current clock, decides whether the zone's rules are
        // supported at that moment.
        final long rightNow = getSystemTime().getMillis();

        // Working w/ the current OS time zone rules, the tz could be not supported.  In this case we substitute with the UTC zone.
        final boolean isSupported = TimeZoneUtil.isSupported(rightNow, tz, getTimezoneDayModeSupport());
        if (!isSupported)
        {
          BPlatform.log.warning("Time zone '" + tz + "' is not supported by the operating system, using UTC as the OS time zone");
          // Only the OS zone falls back to UTC; the timeZone property keeps the user's choice.
          tz = BTimeZone.UTC;
        }

        //Set the timezone independent of system time.
        boolean timeZoneSuccess = setPlatformTimeZone(tz.getId());
        if (!timeZoneSuccess)
        {
          if( !stationSaveListenerActive ) 
            throw new BajaRuntimeException("Failed to setPlatformTimeZone(" + tz.getId() + ")");
          else BPlatform.log.warning("Failed to setPlatformTimeZone(" + tz.getId() + ") during station save");
        }

        // Ask the daemon to reload the time zone
        BDaemonSession session = LocalSessionUtil.getLocalSession();
        // The daemon is only told to reload after the OS zone really changed.
        if (session != null && timeZoneSuccess)
        {
          try
          {
            session.sendMessage(new ReloadTimeZoneMessage());
          }
          catch (Exception e)
          {
            BPlatform.log.log(Level.WARNING,
                "Failed to send Niagara Daemon reloadTz message, reboot is required to " +
                    "apply change to the Niagara Daemon", e);
          }
        }
      }
      // Cleared even when read-only or after a logged failure, so the same change is not retried.
      timeZoneUpdated = false;
    }

    if (timeUpdated)
    {
      //Update the system time.
      if (!getIsServiceReadonly())
      {
        // Time is set after the zone so the millis are applied under the new zone.
        if (!setPlatformSystemTime(getSystemTime().getMillis())) {
          if( !stationSaveListenerActive )
            throw new BajaRuntimeException("Failed to setPlatformSystemTime(" + getSystemTime().getMillis() + ")");
          else BPlatform.log.warning("Failed to setPlatformSystemTime(" + getSystemTime().getMillis() + ") during station save");
        }
      }

      //Reset the time updated flag.
      timeUpdated = false;
    }
  }

  ////////////////////////////////////////////////////////////////
  // Implementation
  ////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return icon; }

  private static final BIcon icon = BIcon.std("platform.png");
  
  private static boolean alternativeArchiveInitialized = false;

  public boolean hasNavChildren() { return false; }

  /**
   * Reboot is not supported by this service.
   */
  public void doReboot() throws Exception 
  {
    throw new LocalizableRuntimeException("platform", "system.error.rebootNotSupported");
  }

  /**
   * Sends a thread dump to the console for debugging.
   */
  public void doSendThreadDumpToConsole()
  {
    NreLib.dumpThreads();
  }

  /**
   * Restart this host's station through the local platform daemon.
   */
  public void doRestartStation() throws Exception
  {
    // Restart needs a running station and the local daemon; other hosts get a localized error.
    if (Sys.getStation() == null)
    {
      throw new LocalizableRuntimeException("platform", "system.error.notStation");
    }
    else if (LocalSessionUtil.localDaemonIsAvailable())
    {
      new Thread(() -> {
        try
        {
          // The 3 second delay lets the action reply reach the caller before the station goes
          // down.
          Thread.sleep(3000);  //allow client to give caller this response before restarting.
          sendRestartRequest(false);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }, "BSystemPlatformService::doRestartStation").start();
    }
    else
    {
      throw new LocalizableRuntimeException("platform", "system.error.localDaemonUnavailable");
    }
  }


  /**
   * Given a file path, return the filesystem for the path.
   */
  public BString doGetFilesystemForPath(BString filePathBody) throws Exception
  {
    //Look up the file system.
    File localFile = BFileSystem.INSTANCE.pathToLocalFile(new FilePath(filePathBody.toString()));
    // The canonical path resolves links and '..' so the first name is the real root of the file
    // system.
    FilePath canonicalFilePath = BFileSystem.INSTANCE.localFileToPath(new File(localFile.getCanonicalPath()));
    // The first path element names the file system root.
    return BString.make(makeRootName(canonicalFilePath.nameAt(0)));
  }
  
  /**
   * Request a garbage collection
   */
  public void doRequestGarbageCollection()
  {
    System.gc();
  }
  
  /**
   * Return a list of the name and value for all time zones on the station host
   * system.
   *
   * @return vector of name-value pairs, sorted by relative offset.
   *   Property name is time zone id and property value is a BTimeZone instance.
   */
  public BVector doGetAllTimeZones() { return getStationTimeZones(false); }

  /**
   * Rename this station and restart it through the local platform daemon.
   * The rename itself is performed by {@link #doRenameAndRestart} on a
   * separate thread.
   */
  public void renameAndRestartStation(String newStationName)
  {
    // check access permissions with the following alias
    NiagaraBasicPermission initPlatformPermission =
      new NiagaraBasicPermission("RENAME_AND_RESTART");
    // The permission is only checked when a SecurityManager is installed.
    SecurityManager sm = System.getSecurityManager();
    if (sm != null)
    {
      sm.checkPermission(initPlatformPermission);
    }
    
    if(Sys.getStation() == null)
    {
      BPlatform.log.log(Level.SEVERE,"No Station running in this environment to rename.");
      throw new BajaRuntimeException("No Station running in this environment to rename.");
    }

    final String oldStationName = Sys.getStation().getStationName();
 
    // The name is validated before any daemon work so bad names fail fast with the validator's
    // cause.
    if(oldStationName == null || newStationName == null)
    {
      BPlatform.log.log(Level.SEVERE,"Invalid Station name provided (null).");
      throw new BajaRuntimeException("Invalid Station name provided (null).");
    }

    try
    {
      BStationNameValidator.INSTANCE.validate(BString.make(newStationName), null);
    }
    catch (CannotValidateException ve)
    {
      BPlatform.log.log(Level.SEVERE,"Cannot rename Station, invalid new Station name '"+newStationName+"'",ve);
      throw new BajaRuntimeException("Cannot rename Station, invalid new Station name '"+newStationName+"'",ve);
    }

    // Renaming to the same name does nothing, even when no daemon is present.
    if(oldStationName.equals(newStationName))
      return;

    // Daemon checks and the thread start are wrapped, so failures from here on are logged and
    // passed on to the caller.
    try
    {
    final BDaemonSession daemon = LocalSessionUtil.getLocalSession();
    
    if(daemon == null)
    {
      BPlatform.log.log(Level.SEVERE,"No Local Daemon Session available. Please ensure Station is running from the Platform for Station rename.");
      throw new BajaRuntimeException("No Local Daemon Session available. Please ensure Station is running from the Platform for Station rename.");  
    }

    // check the daemon can support the rename
    NiagaraPlatformDaemon niagaraDaemon = NiagaraPlatformDaemon.make(daemon, DaemonSessionTaskListener.NULL_TASK_LISTENER);
    RemoteStation[] mgr_stations = niagaraDaemon.getStationManager().getAllStations();

    int maxAppLimit = daemon.getHostProperties().getMaxStations();
    // Fails only when the count already exceeds the limit; equal to the limit is allowed.
    if (mgr_stations.length > maxAppLimit)
    {
      BPlatform.log.log(Level.SEVERE, "Cannot rename Station, max app limit reached. There cannot be more than " + maxAppLimit + " Station(s) in Niagara's 'stations' directory.");
      throw new BajaRuntimeException("Cannot rename Station, max app limit reached. There cannot be more than " + maxAppLimit + " Station(s) in Niagara's 'stations' directory.");
    }

    // Name matches are exact and case-sensitive.
    for(RemoteStation station : mgr_stations)
    {
      if(station.getName().equals(newStationName))
      {
        BPlatform.log.log(Level.SEVERE,"Cannot rename Station to "+newStationName+", Station already exists.");
        throw new BajaRuntimeException("Cannot rename Station to "+newStationName+", Station already exists.");  
      }
    }

    RemoteStation oldStation = null;
    for(RemoteStation station : mgr_stations)
    {
      if(station.getName().equals(oldStationName))
      {
        oldStation = station;
        break;
      }
    }
    if(oldStation == null)
    {
      BPlatform.log.log(Level.SEVERE,"Cannot find Station to rename: "+oldStationName);
      throw new BajaRuntimeException("Cannot find Station to rename: "+oldStationName);  
    }

    if(BPlatform.log.isLoggable(Level.FINE))
      BPlatform.log.fine("Renaming Station "+oldStationName+" to "+newStationName);

      // The rename runs on its own thread because it restarts this station; an exception there
      // ends only that thread.
      new Thread( () -> {
        try
        {
          doRenameAndRestart(daemon,oldStationName,newStationName);
        }
        catch (Exception e)
        {
          BPlatform.log.log(Level.FINE,"Failure to rename Station "+oldStationName+" to "+newStationName,e);
          throw new BajaRuntimeException("Failure to rename Station "+oldStationName+" to "+newStationName,e);
        }
      },"RenameAndRestartStationThread").start();
    }
    catch(Exception ex)
    {
      BPlatform.log.log(Level.SEVERE,"Could not commit platform changes for Station rename",ex);
      if (ex instanceof RuntimeException) throw (RuntimeException)ex;
      throw new BajaRuntimeException("Could not commit platform changes for Station rename",ex);
    }
    
  }

  protected void doRenameAndRestart(BDaemonSession daemon, String oldStationName, String newStationName)
    throws Exception
  {
    throw new UnsupportedOperationException("Action not implemented");
  }

  ///////////////////////////////////////////////////////////////////////////
  // BIAlarmablePlatformService implementation
  ///////////////////////////////////////////////////////////////////////////

  public boolean archiveEnabled(final String archiveId)
  {
    // Archiving is on exactly when the provider defines an alternative archive path.
    IPlatformProvider platformProvider = AccessController.doPrivileged(
      (PrivilegedAction<IPlatformProvider>)PlatformUtil::getPlatformProvider);
    String alternativeArchivePath = platformProvider.getAltArchivePath();

    if (platformProvider.getAltArchivePath() != null)
    {
      if( ZipArchive.log.isLoggable(Level.FINEST) )
        ZipArchive.log.finest("Archiving enabled for archive identifier \""+archiveId+"\", archive runtime directory is \""+alternativeArchivePath+"\"");
      return true;
    }

    if( ZipArchive.log.isLoggable(Level.FINEST) )
      ZipArchive.log.finest("Archiving not enabled for archive identifier \""+archiveId+"\"");
    return false;
  }

  public FileArchive createFileArchive(final String archiveId)
  {
    try
    {
      return AccessController.doPrivileged(new PrivilegedExceptionAction<FileArchive>()
      {
        public FileArchive run() throws Exception
        {
          IPlatformProvider platformProvider = PlatformUtil.getPlatformProvider();
          String altArchiveZipPath = platformProvider.getAltArchiveZipPath();
          // The zip file is named after the archive id, for example "alarm" gives "alarm.zip".
          String archiveZipName = archiveId + ".zip";

          if(altArchiveZipPath != null)
          {
            if( ZipArchive.log.isLoggable(Level.FINEST) )
              ZipArchive.log.finest("Archive identifier \""+archiveId+"\" uses custom alternative archive zip path \""+altArchiveZipPath+"\"");
          }
          else
          {
            // Without a configured zip path, zips go under the protected station home.
            altArchiveZipPath = Sys.getProtectedStationHome().getPath();
            if( ZipArchive.log.isLoggable(Level.FINEST) )
              ZipArchive.log.finest("Archive identifier \""+archiveId+"\" uses standard alternative archive zip path \""+altArchiveZipPath+"\"");
          }

          // Validate the specified copy target path
          File altArchiveZipPathFile = new File(altArchiveZipPath);
          // Every failed path check returns a NullFileArchive, so callers always get an archive
          // object and never null.
          if (!altArchiveZipPathFile.exists())
          {
            ZipArchive.log.log(Level.SEVERE, "Failed to create zip archive for identifier \""+archiveId+"\", alternative archive zip path \""+altArchiveZipPath+"\" does not exist", new Throwable("Alternative archive zip path does not exist"));
            return new NullFileArchive();
          }
          if (!altArchiveZipPathFile.isDirectory())
          {
            ZipArchive.log.log(Level.SEVERE, "Failed to create zip archive for identifier \""+archiveId+"\", alternative archive zip path \""+altArchiveZipPath+"\" is not a directory", new Throwable("Alternative archive zip path is not a directory"));
            return new NullFileArchive();
          }

          // A separator is added only when missing, so "/data/" and "/data" both give
          // "/data/alarm" for id "alarm".
          String fullAltArchiveZipDirectoryPath =
            altArchiveZipPath.endsWith(File.separator) ? altArchiveZipPath + archiveId : altArchiveZipPath + File.separator + archiveId;
          File dir = new File(fullAltArchiveZipDirectoryPath);
          if (!dir.exists())
          {
            // Only the last directory is created; a missing parent makes mkdir fail and returns a
            // NullFileArchive.
            if (!dir.mkdir())
            {
              ZipArchive.log.log(Level.SEVERE, "Failed to create zip archive for identifier \""+archiveId+"\", could not create alternative archive zip directory \""+dir+"\"", new Throwable("Could not create archive zip directory"));
              return new NullFileArchive();
            }
          }

          if (dir.exists())
          {
            if (!dir.isDirectory())
            {
              ZipArchive.log.log(Level.SEVERE, "Failed to create zip archive for identifier \""+archiveId+"\", alternative archive zip directory \""+fullAltArchiveZipDirectoryPath+"\" is not a directory", new Throwable("Could not create archive zip directory"));
              return new NullFileArchive();
            }
          }

          if( ZipArchive.log.isLoggable(Level.FINEST) )
            ZipArchive.log.finest("Archive identifier \""+archiveId+"\" uses alternative archive zip directory \""+fullAltArchiveZipDirectoryPath+"\", creating archive...");

          // The kept backup count is the provider's value, raised to at least 1.
          return new ZipArchive(fullAltArchiveZipDirectoryPath, archiveZipName,
            getArchiveBackupCount());

        }
      });
    }
    catch (PrivilegedActionException pae)
    {
      ZipArchive.log.log(Level.SEVERE, "Failed to create zip archive for identifier \""+archiveId+"\"", pae);
      return new NullFileArchive();
    }
  }

  // Synchronized with initAlternativeArchive so the old runtime files are cleared before
  // extraction writes new ones.
  public synchronized void extractArchive(final String archiveId)
  {
    try
    {
      AccessController.doPrivileged(new PrivilegedExceptionAction<Void>()
      {
        public Void run() throws Exception
        {
          // Clears old runtime files on the first call so extraction starts from an empty area.
          initAlternativeArchive();

          IPlatformProvider platformProvider = PlatformUtil.getPlatformProvider();
          String altArchivePath = platformProvider.getAltArchivePath();
          String archiveName = archiveId + ".zip";

          // Validate the specified archive target path
          if (altArchivePath == null)
          {
            if( ZipArchive.log.isLoggable(Level.FINEST) )
              ZipArchive.log.finest("Archive identifier \""+archiveId+"\" does not use an alternative archive path, skipping archive extraction");
            return null;
          }

          if( ZipArchive.log.isLoggable(Level.FINEST) )
            ZipArchive.log.finest("Archive identifier \""+archiveId+"\" uses alternative archive runtime path \""+altArchivePath+"\"");

          File altArchivePathFile = new File(altArchivePath);
          if (!altArchivePathFile.exists())
          {
            ZipArchive.log.log(Level.SEVERE, "Failed to extract archive for identifier \""+archiveId+"\", alternative archive runtime path \""+altArchivePath+"\" does not exist", new Throwable("Alternative archive runtime path does not exist"));
            return null;
          }

          if (!altArchivePathFile.isDirectory())
          {
            ZipArchive.log.log(Level.SEVERE, "Failed to extract archive for identifier \""+archiveId+"\", alternative archive runtime path \""+altArchivePath+"\" is not a directory", new Throwable("Alternative archive runtime path is not a directory"));
            return null;
          }

          String fullAltArchivePath = altArchivePath.endsWith(File.separator) ? altArchivePath+archiveId : altArchivePath+File.separator+archiveId;
          if( ZipArchive.log.isLoggable(Level.FINEST) )
            ZipArchive.log.finest("Archive identifier \""+archiveId+"\" uses alternative archive runtime directory \""+fullAltArchivePath+"\"");

          String altArchiveZipPath = platformProvider.getAltArchiveZipPath();
          if(altArchiveZipPath != null)
          {
            if( ZipArchive.log.isLoggable(Level.FINEST) )
              ZipArchive.log.finest("Archive identifier \""+archiveId+"\" uses custom alternative archive zip path \""+altArchiveZipPath+"\"");
          }
          else
          {
            altArchiveZipPath = Sys.getProtectedStationHome().getPath();
            if( ZipArchive.log.isLoggable(Level.FINEST) )
              ZipArchive.log.finest("Archive identifier \""+archiveId+"\" uses standard alternative archive zip path \""+altArchiveZipPath+"\"");
          }

          // Validate the specified copy target path
          File altArchiveZipPathFile = new File(altArchiveZipPath);
          // A missing zip path is a warning here, unlike in createFileArchive, so a first start
          // with no saved archive is not treated as severe.
          if (!altArchiveZipPathFile.exists())
          {
            ZipArchive.log.log(Level.WARNING, "Failed to extract archive for identifier \""+archiveId+"\", alternative archive zip path \""+altArchiveZipPath+"\" does not exist");
            return null;
          }
          if (!altArchiveZipPathFile.isDirectory())
          {
            ZipArchive.log.log(Level.SEVERE, "Failed to extract archive for identifier  \""+archiveId+"\", alternative archive zip path \""+altArchiveZipPath+"\" is not a directory", new Throwable("Alternative archive zip path is not a directory"));
            return null;
          }

          String fullAltArchiveZipDirectoryPath =
            altArchiveZipPath.endsWith(File.separator) ? altArchiveZipPath + archiveId : altArchiveZipPath + File.separator + archiveId;
          File dir = new File(fullAltArchiveZipDirectoryPath);
          // A missing zip directory is not checked here; unzip is still called with it.
          if (dir.exists())
          {
            if (!dir.isDirectory()) {
              ZipArchive.log.log(Level.SEVERE, "Failed to extract archive for identifier  \""+archiveId+"\", alternative archive zip path \""+altArchiveZipPath+"\" is not a directory", new Throwable("Alternative archive zip path is not a directory"));
              return null;
            }
          }

          if( ZipArchive.log.isLoggable(Level.FINEST) )
            ZipArchive.log.finest("Archive identifier \""+archiveId+"\" uses alternative archive zip directory \""+fullAltArchiveZipDirectoryPath+"\", unzipping...");
          ZipArchive.unzip(fullAltArchiveZipDirectoryPath, archiveName, fullAltArchivePath);

          return null;
        }
      });
    }
    catch (PrivilegedActionException pae)
    {
      ZipArchive.log.log(Level.SEVERE, "Failed to extract archive for identifier \""+archiveId+"\"", pae);
    }
  }

  /**
   * Assemble the runtime directory path for the given archive.
   */
  public String getRuntimeDirectory(final String archiveId)
  {
    IPlatformProvider platformProvider = AccessController.doPrivileged(
      (PrivilegedAction<IPlatformProvider>)PlatformUtil::getPlatformProvider);

    if(platformProvider.getAltArchivePath() != null)
    {
      if (BPlatform.log.isLoggable(Level.FINE))
        BPlatform.log.fine("Archive '"+archiveId+"' uses alternative archive runtime directory");

      String archiveRuntimeDirectory = platformProvider.getAltArchivePath();
      if (!archiveRuntimeDirectory.endsWith(File.separator))
        archiveRuntimeDirectory += File.separator;

      // Windows paths are turned into forward-slash paths with a leading '/', for example
      // "C:\\data\\" becomes "/C:/data/" and then "/C:/data/alarm".
      if (archiveRuntimeDirectory.indexOf('\\') != -1)
      {
        archiveRuntimeDirectory = archiveRuntimeDirectory.replace('\\', '/');
        archiveRuntimeDirectory = '/' + archiveRuntimeDirectory;
      }

      String assembledRuntimeDirectory = archiveRuntimeDirectory+archiveId;
      if (BPlatform.log.isLoggable(Level.FINE))
        BPlatform.log.fine("Using alternative path '"+assembledRuntimeDirectory+"' for '"+archiveId+"' archive runtime directory");
      return assembledRuntimeDirectory;
    }
    else if(platformProvider.getAltDatabasePath() != null)
    {
      if (BPlatform.log.isLoggable(Level.FINE))
        BPlatform.log.fine("Archive '"+archiveId+"' uses alternative database directory");

      String databaseRuntimeDirectory = platformProvider.getAltDatabasePath();
      if (!databaseRuntimeDirectory.endsWith(File.separator))
        databaseRuntimeDirectory += File.separator;

      if (databaseRuntimeDirectory.indexOf('\\') != -1)
      {
        databaseRuntimeDirectory = databaseRuntimeDirectory.replace('\\', '/');
        databaseRuntimeDirectory = '/' + databaseRuntimeDirectory;
      }

      String assembledRuntimeDirectory = databaseRuntimeDirectory+archiveId;
      if (BPlatform.log.isLoggable(Level.FINE))
        BPlatform.log.fine("Using alternative path '"+assembledRuntimeDirectory+"' for '"+archiveId+"' database directory");
      return assembledRuntimeDirectory;
    }

    // Without alternative paths, "^^" plus the id is returned, for example "^^alarm".
    String assembledRuntimeDirectory = "^^"+archiveId;
    if (BPlatform.log.isLoggable(Level.FINE))
      BPlatform.log.fine("Using default path '"+assembledRuntimeDirectory+"' for '"+archiveId+"' database directory");
    return assembledRuntimeDirectory;
  }

  /**
   * Returns the number of archive files to keep on hand.
   */
  public int getArchiveBackupCount()
  {
    IPlatformProvider platformProvider = AccessController.doPrivileged(
      (PrivilegedAction<IPlatformProvider>)PlatformUtil::getPlatformProvider);
    int count = platformProvider.getArchiveBackupCount();
    // Zero or negative provider values become 1, so at least one backup is always kept.
    if( count <= 0 ) count = 1;
    return count;
  }

  // Runs only until one call succeeds, because the flag is static; a failed run is retried on the
  // next call.
  protected synchronized void initAlternativeArchive()
  {
    // Intialize the alternative archive.
    if (!alternativeArchiveInitialized)
    {
      try
      {
        AccessController.doPrivileged(new PrivilegedExceptionAction<Void>()
        {
          public Void run() throws Exception
          {
            String alternativeAlarmArchivePath = PlatformUtil.getPlatformProvider().getAltArchivePath();
            if (alternativeAlarmArchivePath == null)
            {
              if( ZipArchive.log.isLoggable(Level.FINEST) )
                ZipArchive.log.finest("Alternative runtime archive is not defined, no initialization required");
              alternativeArchiveInitialized = true;
              return null;
            }

            if( ZipArchive.log.isLoggable(Level.FINEST) )
              ZipArchive.log.finest("Initializing alternative runtime archive at '" + alternativeAlarmArchivePath + "'...");

            // Delete alternative history station
            File historyArchiveFile = new File(alternativeAlarmArchivePath + File.separator + "history" + File.separator + "station");
            if (historyArchiveFile.exists())
            {
              if( ZipArchive.log.isLoggable(Level.FINEST) )
                ZipArchive.log.finest("Removing previous history runtime archive at '" + historyArchiveFile + "'...");
              FileUtil.delete(historyArchiveFile);
            }

            // Delete alternative alarm archive
            File alarmArchiveFile = new File(alternativeAlarmArchivePath + File.separator + "alarm" + File.separator + "alarm.adb");
            if (alarmArchiveFile.exists())
            {
              if( ZipArchive.log.isLoggable(Level.FINEST) )
                ZipArchive.log.finest("Removing previous alarm runtime archive at '" + alarmArchiveFile + "'...");
              FileUtil.delete(alarmArchiveFile);
            }

            if( ZipArchive.log.isLoggable(Level.FINEST) )
              ZipArchive.log.finest("Alternative archive initialization complete");
            alternativeArchiveInitialized = true;

            return null;
          }
        });
      }
      catch(PrivilegedActionException pae)
      {
        ZipArchive.log.log(Level.SEVERE, "Unable to initialize alternative archive", pae.getException());
      }
    }
  }


  ////////////////////////////////////////////////////////////////
  // Engine Monitor
  ////////////////////////////////////////////////////////////////
  
  public void startEngineWatchdog()
  {
    if(LocalSessionUtil.localDaemonIsAvailable()) new EngineMonitor().start();
  }
  
  /**
   * Inner thread which periodically reports engine cycle activity to the
   * native engine watchdog through the platform provider.  While the engine
   * appears stalled, the web server is put into a panic (throttled) state.
   */
  private class EngineMonitor
    extends Thread
    implements ServiceListener
  {
    /**
     * Constructor for EngineMonitor.  Registers itself
     * as service listener to track the web server.
     */
    public EngineMonitor()
    {
      super("Plat:EngineMonitor");
      try
      {
        // If the web service is already running, take its server now; later starts and stops come
        // through serviceEvent.
        BWebService webService = (BWebService)Sys.getService(BWebService.TYPE);
        webServer = webService.getWebServer();
      }
      catch (ServiceNotFoundException e)
      {
        // the web server is picked up later by serviceEvent
      }
      AccessController.doPrivileged(
        (PrivilegedAction<ServiceManager>)Nre::getServiceManager).addServiceListener(this);
      // One above engine priority, so a busy engine thread cannot starve the monitor that reports
      // on it.
      setPriority(Nre.getEngineManager().getPriority() + 1);
      // Daemon thread, so it never keeps the VM alive on shutdown.
      setDaemon(true);
    }
  
    /**
     * Periodically reports the completed engine cycles, the configured
     * policy and the timeout to the watchdog.  When no engine activity is
     * seen for several consecutive checks, the web server is throttled, and
     * the monitor enters a fault state once the timeout has elapsed.
     */
    public void run()
    {
      // Cycle counts, pause count and panic/fault flags live only in this loop; once engineFault
      // is set, the enforcement block is skipped for good, but the watchdog keeps being updated.
      int completedCycles     = 0;
      int lastCompletedCycles = 0;
      int consecutiveCyclePauses   = 0;
      boolean enginePanic     = false;
      boolean lastEnginePanic = false;
      boolean engineFault     = false;
      long ticksAtLastUpdate  = 0;
      BWebServer currentWebServer = null;
      try
      {
        while (true)
        {
          // Timeout and policy are read each pass, so changes take effect on the next check
          // without restarting the thread.
          int timeoutSecs  = getEngineWatchdogTimeout().getSeconds();
          int policyOrdinal = getEngineWatchdogPolicy().getOrdinal();

          // use one reference to the web server for this cycle
          //   (it could be set to null in another thread)
          currentWebServer = this.webServer;

          //-- build sleep based on a 'normal activity' cycle refresh rate
          boolean enforcing = timeoutSecs > 0;

          final int refreshRate = 8;

          // With refreshRate 8 the sleep is an eighth of the timeout, so a 180 second timeout
          // gives 180 * 125 = 22500 ms per check; with enforcement off (timeout 0 or less) the
          // monitor still reports every 60000 ms.
          long targetSleepDuration = (enforcing ? timeoutSecs * (1000/refreshRate) : 60000);
          
          //-- shorten the sleep by the time elapsed since the last update
          long ticksSinceLastUpdate = Clock.ticks() - ticksAtLastUpdate;
          // Subtracting the time already spent since the last update keeps the reporting period
          // near the target even when an update call was slow; the min() caps the sleep at the
          // target, so a clock jump back cannot lengthen it.
          long actualSleepDuration = Math.min(targetSleepDuration - ticksSinceLastUpdate, targetSleepDuration);
          if (actualSleepDuration > 0)
          {
            try
            {
              sleep(actualSleepDuration);
            }
            catch (InterruptedException e){}
          }

          // The raw cycle count is sent to the watchdog every pass, even when not enforcing, so
          // the native side can apply its own timeout and policy.
          completedCycles = engineManager.getCycles();
          
          if (timeoutSecs >= 0 && log.isLoggable(Level.FINEST))
            log.finest("Updating engine watchdog shared memory with cycles " + completedCycles);
          
          // Any nonzero return ends the loop through the catch below, and the monitor stops
          // reporting; the finally block then lifts web server throttling if it was applied.
          int rc = platformProvider.updateWatchdog(
            watchdogName, completedCycles, policyOrdinal, timeoutSecs);
          
          // Throwing here stops the monitor thread; it is not restarted.
          if (rc != 0)
          {
            throw new BajaRuntimeException("Failed to update engine watchdog, timeout may occur");
          }
  
          // Ticks are taken after the update so the next sleep is measured from the moment the
          // watchdog last saw activity.
          ticksAtLastUpdate = Clock.ticks();
          
          if (enforcing && !engineFault)
          {
            // Any change in the cycle count, not only an increase, counts as engine activity and
            // clears the pause count and panic.
            if (lastCompletedCycles != completedCycles)
            {
              // engine cycles advanced
              consecutiveCyclePauses = 0;
              // Cleared here; the web server is told on the next state-change check below.
              enginePanic = false;
            }
            else if (++consecutiveCyclePauses < (refreshRate / 2)) // consecutive failures
            {
              if (log.isLoggable(Level.FINE))
              {
                log.fine("Engine monitor detected no engine activity in last " +
                  (targetSleepDuration * consecutiveCyclePauses) +
                  "ms, engine watchdog timeout will occur if condition " +
                  "continues");
              }
            }
            else if (consecutiveCyclePauses < (refreshRate + 4)) // consecutive failures
            {
              if (log.isLoggable(Level.FINE))
              {
                log.fine("Engine monitor detected no engine activity in last " +
                  (targetSleepDuration * consecutiveCyclePauses) +
                  "ms, engine watchdog timeout is imminent");
              }
              
              // With refreshRate 8, panic starts on the 4th unchanged check and lasts through the
              // 11th; at 22500 ms per check that is from about 90 s to about 247 s without
              // activity.
              enginePanic = true;
            }
            else
            {
              // timeout has elapsed with no engine activity
              log.severe("Engine watchdog timeout elapsed, engine " +
                "monitor entering fault state");
              
              // From the 12th unchanged check (about 1.5 timeouts) the monitor gives up and stays
              // in fault; panic is dropped so throttling is lifted on this pass.
              enginePanic = false;
              engineFault = true;
            }
            
            // The web server is only told about changes in panic state, and only while one is
            // known; a panic change seen with no web server is not replayed later.
            if(enginePanic != lastEnginePanic && currentWebServer != null)
            {
              if(enginePanic)
              {
                if (log.isLoggable(Level.FINE))
                  log.fine("Engine monitor panic state entered, applying throttled operating conditions");
              }
              else if (log.isLoggable(Level.FINE))
                log.fine("Engine monitor panic state cleared, restoring normal operating conditions");
              
              // Both entering and leaving panic go through this call, with the panic flag as the
              // argument.
              currentWebServer.fw(1003, enginePanic, null, null, null);
              
              if(log.isLoggable(Level.FINE))
                log.fine("Engine monitor panic state update complete");
            }
  
            // Updated only while enforcing and not faulted, so a policy switch to non-enforcing
            // leaves the last state in place.
            lastEnginePanic = enginePanic;
            lastCompletedCycles = completedCycles;
          }
        }
      }
      catch (Exception e)
      {
        // Reached on watchdog update failure or any runtime error; the loop has no other exit.
        log.log(Level.SEVERE, "Error updating engine watchdog, timeout my occur", e);
      }
      finally
      {
        // Makes sure a throttled web server is restored when the monitor ends.
        if(enginePanic && currentWebServer != null)
          currentWebServer.fw(1003, false, null, null, null);
      }
    }
  
    public void serviceEvent(BServiceEvent se)
    {
      if (se.getServiceType().is(BWebService.TYPE))
      {
        // Event id 0 is handled as service start and 1 as service stop; other ids are ignored.
        if (se.getId() == 0)
        {
          // web service started
          webServer = ((BWebService)se.getService()).getWebServer();
        }
        else if (se.getId() == 1)
        {
          // web service stopped
          webServer = null;
        }
      }
    }
    
    ////////////////////////////////////////////////////////////////
    // Attributes
    ////////////////////////////////////////////////////////////////
  
    private Logger log                      = Logger.getLogger(BPlatform.ENGINE_MONITOR_LOG_NAME);
    private IPlatformProvider platformProvider =
      AccessController.doPrivileged(
        (PrivilegedAction<IPlatformProvider>)PlatformUtil::getPlatformProvider);
    private EngineManager engineManager =
      AccessController.doPrivileged((PrivilegedAction<EngineManager>)Nre::getEngineManager);
    /**
     * The watchdog slot is keyed by the protected station home directory name.
     */
    private String watchdogName             = Sys.getProtectedStationHome().getName();
    /**
     * Volatile because it is written by service events and read by the monitor thread.
     */
    private volatile BWebServer webServer;
  }
  
  
  ////////////////////////////////////////////////////////////////
  // BIAlarmablePlatformService
  ////////////////////////////////////////////////////////////////

  public void addPlatformServiceAlarmListener(PlatformServiceAlarmListener listener)
  {
    getStationSaveAlarmProxy().addPlatformServiceAlarmListener(listener);
  }

  public void removePlatformServiceAlarmListener(PlatformServiceAlarmListener listener)
  {
    getStationSaveAlarmProxy().removePlatformServiceAlarmListener(listener);
  }

  public void firePlatformServiceAlarmEvent(BPlatformServiceAlarmRecord alarmData)
  {
    // Station save alarms go out through the proxy only; this entry point always throws.
    throw new IllegalStateException();  // this event is never emitted out.
  }

  public BBoolean ackAlarm(BPlatformServiceAlarmRecord alarmData)
  {
    // Station save alarms cannot be acknowledged through this service.
    throw new IllegalStateException();  // this support does not have acking.
  }

  ////////////////////////////////////////////////////////////////
  // BStationSaveListener
  ////////////////////////////////////////////////////////////////

  private class SaveListener implements Station.SaveListener
  {
    public void stationSave()
    {
      AccessController.doPrivileged(new StationSavePrivilegedAction());
    }

    private class StationSavePrivilegedAction implements PrivilegedAction<Void>
    {
      public Void run()
      {
        // Guards against a save that starts while this listener is already saving platform
        // properties; while the flag is set, OS failures during the save log instead of throwing.
        if(stationSaveListenerActive) return null; // skip re-entrant saves
        stationSaveListenerActive = true;
        try
        {
          savePlatformServiceProperties();
        }
        catch (Exception e)
        {
          BPlatform.log.log(Level.WARNING, "Error occurred in SystemPlatformService::savePlatformServiceProperties() during station save:", e);
        }
        // Reset outside a finally, but the catch above handles every Exception so the flag is
        // cleared in those cases.
        stationSaveListenerActive = false;
        return null;
      }
    }

    public void stationSaveOk()
    {
      // Alarms fire only on a change of state; the first result after startup (null) always fires.
      if (lastSaveSuccessful == null || !lastSaveSuccessful)
      {
        BPlatformServiceAlarmRecord alarm = getStationSaveAlarmSupport().makeToNormal();
        getStationSaveAlarmProxy().firePlatformServiceAlarmEvent(alarm);
        lastSaveSuccessful = true;
      }

      // The job state is sent on its own thread so the save callback does not wait on the daemon.
      if (LocalSessionUtil.localDaemonIsAvailable())
      {
        // update job status
        new UpdateJobState("baja:StationSaveJob@" + getStationName(),
          BJobState.success.getTag() + "@" + Clock.millis()).start();
      }
    }

    public void stationSaveFail(String cause)
    {
      // Only the first failure in a run raises an offnormal alarm; repeated failures are quiet
      // until a success.
      if (lastSaveSuccessful == null || lastSaveSuccessful)
      {
        BPlatformServiceAlarmRecord alarm = getStationSaveAlarmSupport().makeNewOffnormalAlarm();
        getStationSaveAlarmProxy().firePlatformServiceAlarmEvent(alarm);

        lastSaveSuccessful = false;
      }

      if (LocalSessionUtil.localDaemonIsAvailable())
      {
        // update job status
        new UpdateJobState("baja:StationSaveJob@" + getStationName(),
          BJobState.failed.getTag() + "@" + Clock.millis()).start();
      }
    }

    public String toString()
    {
      return "SystemPlatformService "+getNavOrd();
    }

    private Boolean lastSaveSuccessful = null;
  }

  private static class UpdateJobState
    extends Thread
  {
    public UpdateJobState(String pRequestId, String pStateTag)
    {
      super("SystemPlatformService::UpdateJobState");

      requestId = pRequestId;
      stateTag = pStateTag;
    }

    public void run()
    {
      try
      {
        // Only run after localDaemonIsAvailable() was true; a session lost since then ends in the
        // logged exception.
        LocalSessionUtil.getLocalSession().sendMessage(
          new UpdateRequestStateMessage(requestId, stateTag));
      }
      catch (Exception e)
      {
        BPlatform.log.log(Level.SEVERE, "Failed to update job state '" + requestId + ":" + stateTag + "'", e);
      }
    }

    private final String requestId;
    private final String stateTag;
  }

  ////////////////////////////////////////////////////////////////
  // Station Startup Worker
  ////////////////////////////////////////////////////////////////

  private class StationStartupWorker
          extends Thread
  {
    public StationStartupWorker()
    {
      super("SystemPlatformService:StationStartupWorker");
    }

    public void run()
    {
      // Without a daemon the save listener is still added, so station saves still apply platform
      // settings and raise save alarms.
      if(!LocalSessionUtil.localDaemonIsAvailable())
      {
        BPlatform.log.warning("Local daemon session not available, skipping engine monitor initialization");
        Station.addSaveListener(saveListener);
        return;
      }

      try
      {
        // add the station output servlet
        try
        {
          final BValue servlet =
              (BValue)Sys.getType("platform:StationOutputServlet").getInstance();
          // Added only when the servlet type is installed; a missing type is ignored on purpose.
          add("stationOutput", servlet, 7);
        }
        catch (TypeNotFoundException e){}

        // report platform summary fields
        long processId = AccessController.doPrivileged((PrivilegedAction<Long>)() ->
        {
          final IPlatformProvider provider = PlatformUtil.getPlatformProvider();
          return provider.getProcessId();
        });
        // A process id of -1 means the provider could not supply one, so nothing is reported.
        if (processId != -1)
          Nre.getPlatform().reportSummaryFields(new String[]{"process"},new String[]{String.valueOf(processId)});

        // Added last, so a failure above leaves the station without the save listener.
        Station.addSaveListener(saveListener);
      }
      catch (Exception e)
      {
        BPlatform.log.log(Level.SEVERE, "Error reporting status to platform daemon", e);
      }
    }
  }


  ////////////////////////////////////////////////////////////////
  // Spy
  ////////////////////////////////////////////////////////////////

  /**
   * @see javax.baja.sys.BComponent#spy
   */
  public void spy(SpyWriter out)
          throws Exception
  {
    super.spy(out);
    out.startProps();
    out.trTitle("SystemPlatformService", 2);
    out.prop("onLocalHost", isOnLocalHost());
    AccessController.doPrivileged((PrivilegedAction<Void>) () ->
    {
      final IPlatformProvider provider = PlatformUtil.getPlatformProvider();
      // Proxies and hosts with no provider show "remote" instead of a process id.
      if (isProxy() || provider == null)
      {
        out.prop("processId", "remote");
      }
      else
      {
        out.prop("processId", provider.getProcessId());
      }
      return null;
    });
    out.endProps();
  }

  ////////////////////////////////////////////////////////////////
  // BIPlatformService Implementation
  ////////////////////////////////////////////////////////////////

  /**
   * The platform service types this implementation can provide.
   */
  public Type[] getServiceTypes()
  {
    return new Type[] { TYPE };
  }

  ////////////////////////////////////////////////////////////////
  // TimeZone Operations
  ////////////////////////////////////////////////////////////////

  /**
   * Return time zones available on the station host.
   * Property name is time zone id and property value is a BTimeZone instance.
   */
  public BVector getStationTimeZones()
  {
    return getStationTimeZones(true);
  }

  /**
   * Implementation for {@link #getStationTimeZones()} and {@link #doGetAllTimeZones()}.
   *
   * @param considerTimezonesXml True if we should attempt to look at
   * &lt;niagara home&gt;/lib/timezones.xml on the remote station if we have
   * no other access to time zone data from the remote station.
   */
  private BVector getStationTimeZones(boolean considerTimezonesXml)
  {
    // The list is built once and cached for both callers; the first call decides whether
    // timezones.xml was considered.
    if (allTimeZones != null) return allTimeZones;

    Array<BTimeZone> results = null;
    boolean useLocalDefinitions = false;

    // can use local definitions if we're local or if the remote station is 4.0 or beyond
    if (getSession() instanceof BLocalHost)
    {
      useLocalDefinitions = true;
    }
    else
    {
      // Remote stations at 4.0 or later share the local time zone database, so no data is fetched.
      final Version remoteBajaVersion = (Version)((BFoxSession)getSession()).fw(404, "baja", "rt", null, null);
      if (remoteBajaVersion != null && remoteBajaVersion.compareTo(new Version("4.0")) != -1)
      {
        useLocalDefinitions = true;
      }
    }

    if (useLocalDefinitions)
    {
      BTimeZone[] zones = TimeZoneDatabase.get().getTimeZones();
      results = new Array<>(BTimeZone.class);
      results.addAll(zones);
    }
    else
    {
      // try time channel
      BTimeChannel channel = null;
      try
      {
        // only try the channel on stations new enough to provide it
        final Version remoteVersion = (Version)((BFoxSession)getSession()).fw(404, "platform", "rt", null, null);
        // Only platform 3.7.201 or later have the time channel; any failure falls through to the
        // jar lookup.
        if (remoteVersion != null && remoteVersion.compareTo(new Version("3.7.201")) != -1)
        {
          channel = (BTimeChannel)((BFoxSession)getSession()).getConnection().getChannels().get(
            "time", BTimeChannel.TYPE);
        }
      }
      catch (Exception e0) { channel = null; }
      if (channel != null)
      {
        try (InputStream in = channel.gettimezones())
        {
          // A failing channel read drops to the remote timezones.jar.
          results = TzJarUtil.getTimeZones(in);
        }
        catch (Exception e) { results = null; }
      }

      // try remote lib/timezones.jar
      if (results == null)
      {
        try
        {
          try
          {
            BIFile tzJar = (BIFile)BOrd.make("file:!lib/timezones.jar").get(this);
            try (InputStream in = tzJar.getInputStream())
            {
              results = TzJarUtil.getTimeZones(in);
            }
          }
          catch (UnresolvedException e0)
          {
            // timezones.xml is only read when asked for and when timezones.jar is missing; a
            // missing xml leaves the list empty.
            if (considerTimezonesXml)
            {
              // fallback to remote lib/timezones.xml
              try
              {
                BIFile tzXml = (BIFile)BOrd.make("file:!lib/timezones.xml").get(this);
                try (InputStream in = tzXml.getInputStream())
                {
                  results = new Array<>(BTimeZone.class);
                  XElem[] zoneElems = XParser.make(in).parse().elems("zone");
                  for (XElem next : zoneElems)
                  {
                    final String remoteZoneId = next.get("id");

                    // Ensure the time zone id is supported by this host.
                    if (!TimeZoneDatabase.isZoneIdSupported(remoteZoneId))
                    {
                      BPlatform.log.log(Level.WARNING, "remote time zone \"" + remoteZoneId + "\" is not supported locally, ignoring");
                      continue;
                    }

                    results.add(BTimeZone.getTimeZone(remoteZoneId));
                  }
                }
              }
              catch (UnresolvedException e1) {}
            }
          }
        }
        catch (RuntimeException re)
        {
          throw re;
        }
        catch (Exception e)
        {
          throw new BajaRuntimeException(e);
        }
      }
    }

    // Synchronized only around building the cache; parallel first calls may each build it and the
    // last one wins.
    synchronized (this)
    {
      this.allTimeZones = new BVector();
      // When no source gave results, an empty vector is cached and returned.
      if (results != null)
      {
        // Sorted by offset so callers get zones in offset order; ids are escaped to be valid slot
        // names.
        results = results.sort(BTimeZone.OFFSET_COMPARATOR);
        for (int i = 0; i < results.size(); i++)
        {
          BTimeZone tz = (BTimeZone)results.get(i);
          allTimeZones.add(SlotPath.escape(tz.getId()), tz);
        }
      }
    }

    return allTimeZones;
  }

  ////////////////////////////////////////////////////////////////
  // Station Restart Operations
  ////////////////////////////////////////////////////////////////

  /**
   * @param kill Whether the station is to be killed by platform.
   * @throws Exception If this is not a station or the local daemon is unavailable.
   */
  public void sendRestartRequest(boolean kill) throws Exception
  {
    if (Sys.getStation() == null)
    {
      throw new LocalizableRuntimeException("platform", "system.error.notStation");
    }
    else if(LocalSessionUtil.localDaemonIsAvailable())
    {
      // The restart is asked for by station name through the local daemon session and does not
      // wait for it to finish.
      final BStationSurrogate stationProxy = BStationSurrogate.make(LocalSessionUtil.getLocalSession(), getStationName());
      stationProxy.restartStationAsync(kill);
    }
    else
    {
      throw new LocalizableRuntimeException("platform", "system.error.localDaemonUnavailable");
    }
  }

  ////////////////////////////////////////////////////////////////
  // Privileged Operations
  ////////////////////////////////////////////////////////////////

  /**
   * Log a system event through the platform provider, if system logging
   * is enabled.
   *
   * @param logLevel The level of the message.
   * @param message The message to be logged
   */
  public void systemLog(final int logLevel, final String message)
          throws Exception
  {
    try {
      AccessController.doPrivileged((PrivilegedExceptionAction<Void>)() ->
      {
        if (PlatformUtil.getPlatformProvider().enableSystemLogging())
          PlatformUtil.getPlatformProvider().log(logLevel, message);

        return null;
      });
    }
    catch (PrivilegedActionException pae)
    {
      // Unwraps the checked exception from the privileged block so callers see the original cause.
      throw pae.getException();
    }
  }

  /**
   * Set the current system time.  Returns true for success.
   */
  public boolean setPlatformSystemTime(final long millis)
  {
    return AccessController.doPrivileged((PrivilegedAction<Boolean>) () ->
    {
      final int rc = PlatformUtil.getPlatformProvider().setSystemTime(millis) ;
      // The provider returns 0 for success; any other code is reported as false.
      return  rc == 0;
    });
  }

  /**
   * Set the Baja locale ID.
   */
  public boolean setBajaLocaleId(final String localeId)
  {
    return AccessController.doPrivileged((PrivilegedAction<Boolean>)() ->
    {
      // The new locale goes into the niagara.lang system property.
      return SystemPropertiesUtil.setSystemProperty("niagara.lang", localeId);
    });
  }

  /**
   * Set the platform's time zone.
   * @param tzId the time zone id.
   * @return true if the set was successful
   */
  public boolean setPlatformTimeZone(final String tzId)
  {
    return AccessController.doPrivileged((PrivilegedAction<Boolean>)()-> {
      if( BPlatform.log.isLoggable(Level.FINEST) )
        BPlatform.log.finest( "Setting system time zone to '" + tzId + "' [defaultTimeZone='" + TimeZone.getDefault().getID() + "']");
      final int rc = PlatformUtil.getPlatformProvider().setNativeTimeZone(tzId);
      if( BPlatform.log.isLoggable(Level.FINEST) && rc == 0 )
        BPlatform.log.finest( "System time zone set to '" + tzId + "' [defaultTimeZone='" + TimeZone.getDefault().getID() + "']");
      // Only a 0 return is success; the default Java zone may still differ from the new native
      // zone.
      return rc == 0;
    });
  }

  ////////////////////////////////////////////////////////////////
  // Unsupported Operations
  ////////////////////////////////////////////////////////////////

  public String makeRootName( String rootDirName )
  {
    throw new UnsupportedOperationException();
  }
  
  ////////////////////////////////////////////////////////////////
  // Needs Implementation
  ////////////////////////////////////////////////////////////////

  public String checkForStationFault()
  {
    // not supported
    return null;
  }

  public void queryResources(ResourceReport rr) { /*no-op*/ }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  private BVector allTimeZones = null;

  // Time update variables
  private boolean allowTimeUpdate = true;
  private boolean timeUpdated = false;
  private boolean timeZoneUpdated = false;
  private boolean localeUpdated = false;
  private boolean allowLocaleUpdate = true;
  // One listener per service, so the same object is added and later removed.
  private final SaveListener saveListener = new SaveListener();

  // Type initializers
  private static final BTypeSpec STATION_OUTPUT_SERVLET =
          BTypeSpec.make("platform", "StationOutputServlet");

  private static final String ALARM_TYPE_STATION_SAVE = "station save failure";

  // Volatile because the save thread sets it and the save methods read it to choose between
  // throwing and logging.
  private volatile boolean stationSaveListenerActive = false;

  // Static because it is called while the property table is built, before any instance exists.
  protected static BPlatformAlarmSupport initStationSaveAlarmSupport()
  {
    BPlatformAlarmSupport pas = new BPlatformAlarmSupport();
    pas.setSourceName(BFormat.make("%parent.displayName%"));
    pas.setToFaultText(BFormat.make("%lexicon(platform:SystemPlatformService.stationSaveFailure)%"));
    pas.setToNormalText(BFormat.make("%lexicon(platform:SystemPlatformService.stationSaveSuccess)%"));
    HashMap<String, BString> map = new HashMap<String, BString>();
    map.put("alarmType", BString.make(ALARM_TYPE_STATION_SAVE));
    pas.setMetaData(BFacets.make(map));
    return pas;
  }

  private void assertValidEngineWatchdogPolicy()
  {
    // 'reboot' is kept only on embedded, writable platforms; otherwise it becomes 'terminate' and
    // the change is saved as a property change.
    if(getEngineWatchdogPolicy() == BEngineWatchdogPolicy.reboot && !isRebootSupported())
    {
      BPlatform.log.warning("Engine Watchdog Policy configured to 'reboot' " +
        "on service that does not support 'reboot', resetting policy to 'terminate'");

      setEngineWatchdogPolicy(BEngineWatchdogPolicy.terminate);
    }
  }

  protected static boolean isRebootSupported()
  {
    // Reboot needs an embedded platform whose station platform is not read-only.
    return AccessController.doPrivileged(
      (PrivilegedAction<Boolean>)() ->
      PlatformUtil.getPlatformProvider().isEmbedded() &&
      !PlatformUtil.getPlatformProvider().isStationPlatformReadonly());
  }

  public BFacets doGetEngineWatchdogPolicyFacets()
  {
    BFacets policyFacets = BFacets.NULL;
    // The choices offered match isRebootSupported, so the editor cannot pick 'reboot' where it
    // would be reset; ordinals 1 to 3 are logOnly, terminate and reboot.
    if(isRebootSupported())
      policyFacets = BFacets.make("range",
        BEnumRange.make(null, new int[]{1, 2, 3},
            new String[]{SlotPath.escape(BEngineWatchdogPolicy.logOnly.getDisplayTag(null)),
                SlotPath.escape(BEngineWatchdogPolicy.terminate.getDisplayTag(null)),
                SlotPath.escape(BEngineWatchdogPolicy.reboot.getDisplayTag(null))}));
    else
      policyFacets = BFacets.make("range",
        BEnumRange.make(null,new int[]{1, 2},
          new String[]{SlotPath.escape(BEngineWatchdogPolicy.logOnly.getDisplayTag(null)),
            SlotPath.escape(BEngineWatchdogPolicy.terminate.getDisplayTag(null))}));

    return policyFacets;
  }
}
