/*
 * Bootstraps the platform service container for a station and answers runtime queries by
 * delegating to the system platform service. initPlatform decodes defaults/platform.bog through a
 * custom type resolver and attaches the result to the station's service container. It then adds
 * missing service types that are valid for this platform and licensed, removes obsolete ones, and
 * passes each remaining service to fw. Later calls such as poll, checkForStationFault and the
 * auto-save getters go through sys(), which caches the system platform service; they fall back to
 * fixed defaults when it cannot be found. The obsolete-type specs drive both the decode-time skip
 * and the post-load removal.
 */
package com.tridium.platform;

import com.tridium.nre.platform.PlatformUtil;
import com.tridium.nre.security.NiagaraBasicPermission;
import com.tridium.platform.daemon.LocalSessionUtil;
import com.tridium.platform.daemon.message.ReportStatusMessage;
import com.tridium.platform.tcpip.BTcpIpPlatformService;
import com.tridium.sys.BIPlatform;
import com.tridium.sys.Nre;
import com.tridium.sys.module.ModuleManager;
import com.tridium.sys.module.NModule;
import com.tridium.sys.resource.ResourceReport;
import com.tridium.sys.service.ServiceManager;

import java.io.File;
import java.net.ConnectException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.io.ValueDocDecoder;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.license.LicenseDatabaseException;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.nre.util.DefaultFileCopy;
import javax.baja.registry.TypeInfo;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.BModule;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Clock;
import javax.baja.sys.ModuleNotFoundException;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeNotFoundException;
import javax.baja.util.BServiceContainer;
import javax.baja.xml.XException;

/**
 * Holds per-instance usage figures: poll() refreshes them and the getters return the last polled
 * values, so they read 0 until poll() has run.
 */
public class BPlatform extends BObject
  implements BIPlatform
{
public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////////////////
// Static Variables
////////////////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BPlatform.class);    

////////////////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////////////////

  public BPlatform() {}  

////////////////////////////////////////////////////////////////////////////
// Java API 
////////////////////////////////////////////////////////////////////////////

  public void initPlatform()
    throws Exception
  {
    // Requires the INIT_PLATFORM permission whenever a security manager is installed; the check
    // runs before any file access, so a denied caller never touches platform.bog.
    NiagaraBasicPermission initPlatformPermission = new NiagaraBasicPermission("INIT_PLATFORM");
    SecurityManager sm = System.getSecurityManager();
    if (sm != null)
    {
      sm.checkPermission(initPlatformPermission);
    }
    // The file lookup, rename and default copy run inside doPrivileged, so they use this code's
    // permissions rather than the caller's; any failure there surfaces as an exception from
    // initPlatform.
    File platformFile = AccessController.doPrivileged(new LoadPlatformBogPrivilegedAction());

    // A zero-length file cannot be decoded into a container, so loading stops here; this also
    // catches a renamed or copied file that ended up empty.
    if (platformFile.length() == 0)
    {
      throw new BajaRuntimeException("!defaults/platform.bog file is empty, can not load platform");
    }

    // The start time is only sampled when FINE logging is on, matching the guard on the
    // elapsed-time message at the end.
    long timeAtStart = 0;
    if (log.isLoggable(Level.FINE))
    {
      timeAtStart = Clock.ticks();
      log.fine("Loading \"" + platformFile + "\"...");
    }

    ValueDocDecoder bogDecoder = new ValueDocDecoder(platformFile);
    // The shared resolver skips obsolete module entries and maps module keys to loaded module
    // parts while the document is decoded.
    bogDecoder.setTypeResolver(typeResolver);

    BPlatformServiceContainer platformContainer =
      (BPlatformServiceContainer)bogDecoder.decodeDocument();
    // Handles are cleared before the decoded container joins the live service tree in the next
    // steps.
    platformContainer.clearHandles();

    BServiceContainer container;
    // A registered BServiceContainer service is preferred; when none is registered, the station's
    // own services container is used instead.
    try
    {
      container = (BServiceContainer)(Object)Sys.getService(BServiceContainer.TYPE);
    }
    catch (ServiceNotFoundException snfe)
    {
      container = Sys.getStation().getServices();
    }
    // The container is attached under the slot name PlatformServices with flags value 3. Its
    // children are captured next so the type scan can tell which services platform.bog already
    // supplied.
    container.add("PlatformServices", platformContainer, 3);

    BPlatformService[] svcs = platformContainer.getChildren(BPlatformService.class);
    if (log.isLoggable(Level.FINEST))
    {
      for (BPlatformService svc : svcs)
      {
        log.finest("Found Platform Service '" + svc +
          "' during Platform Service container bootstrap");
      }
    }

    // add any new BPlatformService types that are found
    TypeInfo[] typeInfos =
      Sys.getRegistry().getConcreteTypes(BPlatformService.TYPE.getTypeInfo());
    // Each concrete BPlatformService type in the registry is instantiated and added under its type
    // name unless platform.bog already holds that type, the instance reports itself invalid for
    // this platform, or its license check fails.
    for (TypeInfo typeInfo : typeInfos)
    {
      // skip types that are already in the container
      boolean exists = false;
      for (BPlatformService svc : svcs)
      {
        if (svc.getType().getTypeInfo().equals(typeInfo))
        {
          exists = true;
          break;
        }
      }
      if (exists)
      {
        if (log.isLoggable(Level.FINEST))
        {
          log.finest("Ignoring Platform Service specification type '" +
            typeInfo + "', it has already been loaded");
        }
        continue;
      }

      // An instance is created before filtering because isValidPlatform and the license accessors
      // are instance methods.
      BPlatformService svc = (BPlatformService)typeInfo.getInstance();

      // only add platform services that are actually valid on this platform
      if (!svc.isValidPlatform())
      {
        if (log.isLoggable(Level.FINEST))
        {
          log.finest(
            "Platform Service '" + svc + "' will not be added, service not valid for this platform");
        }
        continue;
      }

      // only add the service if its required feature is licensed
      final String feature = svc.getLicenseFeature();
      String vendor = svc.getLicenseVendor();
      // A null feature means no license check. An unlicensed feature logs a warning only on
      // embedded platforms or at FINEST level. A license database error skips the service without
      // any log.
      if (feature != null)
      {
        try
        {
          Sys.getLicenseManager().checkFeature(vendor, feature);
        }
        catch (FeatureNotLicensedException noLicExp)
        {
          if (AccessController.doPrivileged(
            (PrivilegedAction<Boolean>)()->PlatformUtil.getPlatformProvider().isEmbedded()) ||
            log.isLoggable(Level.FINEST))
          {
            log.warning("Platform Service '" + svc + "' will not be added, required feature '" +
              feature + "' is not licensed");
          }
          continue;
        }
        catch (LicenseDatabaseException dbExp)
        {
          continue;
        }
      }

      if (log.isLoggable(Level.FINEST))
      {
        log.finest(
          "Adding Platform Service '" + svc + "' to Platform Service Container");
      }
      // The slot flags come from the service itself, so each type decides how its slot is flagged
      // in the container.
      platformContainer.add(typeInfo.getTypeName(), svc, svc.getSlotFlags());
    }

    // Children are re-read so that services added by the scan are also checked. A service is
    // removed only if its canonical class name matches a spec with removePlatformService set and,
    // after the named module and class are loaded, it is an instance of that class. If loading
    // fails, the service is kept.
    svcs = platformContainer.getChildren(BPlatformService.class);
    for (BPlatformService svc : svcs) {
      String canonicalClassName = svc.getClass().getCanonicalName();
      // getCanonicalName returns null for local and anonymous classes, so those are never looked
      // up.
      if (canonicalClassName != null) {
        ObsoletePlatformTypeSpec obsoletePlatformTypeSpec =
          OBSOLETE_MODULE_TYPES_BY_CLASS.get(svc.getClass().getCanonicalName());
        if (obsoletePlatformTypeSpec != null && obsoletePlatformTypeSpec.removePlatformService) {
          try {
            BModule module = Sys.loadModule(obsoletePlatformTypeSpec.moduleName);
            Class<?> service = module.loadClass(obsoletePlatformTypeSpec.platformServiceClassName);
            if (service.isInstance(svc)) {
              log.log(obsoletePlatformTypeSpec.logLevel, "Removing platform service '" + svc +
                      "', service is obsolete");
              platformContainer.remove(svc);
            }
          } catch (ClassNotFoundException | ModuleNotFoundException | TypeNotFoundException e) {
          }
        }
      }
    }
    // Children are re-read again so removed services are skipped; every remaining service receives
    // fw with 1001 and the chosen service container, in child order.
    svcs = platformContainer.getChildren(BPlatformService.class);
    for (BPlatformService svc : svcs) 
    {
      if (log.isLoggable(Level.FINER))
      {
        log.finer("Initializing Platform Service '" + svc + "'");
      }
      svc.fw(1001, container, null, null, null);
    }

    // Caches the system platform service for sys(); if none is registered this lookup throws, and
    // initPlatform fails after all services have already been passed to fw.
    sys = (BSystemPlatformService)Sys.getService(BSystemPlatformService.TYPE);

    if (log.isLoggable(Level.FINE))
    {
      log.fine("Loaded (" + (Clock.ticks() - timeAtStart) + "ms)");
    }
  }

  /**
   * Locates the platform.bog file <niagara home>/defaults/platform.bog.
   * If it does not exist, the file <niagara home>/defaults/platform.bog.working
   * is renamed to it, or if that does not exist either, a default copy is made.
   * Uses AccessController.doPrivileged() to perform the required file access operations.
   */
  private class LoadPlatformBogPrivilegedAction implements PrivilegedExceptionAction<File>{
    @Override
    public File run()  throws Exception
    {
      // Both candidate paths are resolved in the defaults folder under the directory returned by
      // Sys.getNiagaraHome.
      File platformFile = new File(Sys.getNiagaraHome(), "defaults" + File.separator + "platform.bog");
      if (!platformFile.exists())
      {
        File working = new File(Sys.getNiagaraHome(),
          "defaults" + File.separator + "platform.bog.working");
        if (working.exists())
        {
          // renameTo reports failure by returning false rather than by throwing, so the result is
          // checked and turned into an exception.
          if (!working.renameTo(platformFile))
          {
            throw new BajaRuntimeException(
              "Failed to rename working platform.bog, can not load platform");
          }
        }
        else
        {
          try
          {
             // Any copy failure is reported as a missing file; the original exception is not
             // attached.
             DefaultFileCopy.copyFile("platform.bog");
          }
          catch (Exception  e)
          {
            throw new BajaRuntimeException("!defaults/platform.bog file does not exist, can not load platform");
          }
        }
      }
      // The same path is returned in every success branch; initPlatform then rejects it if it is
      // empty.
      return platformFile;
    }
  }

  /**
   * Re-fetches the service when nothing is cached or the cached instance no longer has a parent;
   * otherwise the cached reference is reused. The lookup throws ServiceNotFoundException when the
   * service is absent, and the callers below catch that to apply their defaults.
   */
  public BSystemPlatformService sys()
  {
    if (sys == null || sys.getParent() == null)
    {
      sys = (BSystemPlatformService)Sys.getService(BSystemPlatformService.TYPE);
    }

    return sys;
  }

  public void stationStarted()
  {
    // Expects the container that initPlatform attached; if it is not registered, the lookup
    // exception propagates to the caller.
    BPlatformServiceContainer container =
      (BPlatformServiceContainer)Sys.getService(BPlatformServiceContainer.TYPE);
    BPlatformService[] svcs = container.getChildren(BPlatformService.class);
    for (BPlatformService svc : svcs)
    {
      // Each callback is isolated, so a failing service is logged at SEVERE and the remaining
      // services still get the callback and the flag update.
      try
      {
        svc.doStationStarted(Sys.getStation());
      }
      catch (Throwable t)
      {
        log.log(Level.SEVERE,
          "Failed to invoke station started callback on service '" + svc + "'", t);
      }

      // clear flag 4 on the built-in platform services once the station has started
      if (svc instanceof BTcpIpPlatformService)
      {
        Property prop = svc.getPropertyInParent();
        // ANDing with ~4 clears only that bit and keeps the other flags; for example, flags 7
        // become 3.
        container.setFlags(prop, container.getFlags(prop) & ~4);
      }
      else if (svc instanceof BSystemPlatformService)
      {
        Property prop = svc.getPropertyInParent();
        container.setFlags(prop, container.getFlags(prop) & ~4);
      }
    }
  }

  /**
   * Returns true if auto save is enabled, false otherwise
   *
   * @return true if auto save is enabled, false otherwise
   */
  public boolean isStationAutoSaveEnabled()
  {
    try
    {
      // This local variable shadows the field and holds the reference that sys() returned.
      BSystemPlatformService sys = sys();
      return sys.getIsStationAutoSaveEnabled();
    }
    catch (ServiceNotFoundException snfe)
    {
      // Without a system platform service, auto save is treated as enabled.
      return true;
    }
  }

  /**
   * Returns the auto save poll frequency in milliseconds.
   *
   * @return the milliseconds to wait between auto saves
   */
  public long getStationAutoSaveFrequency()
  {
    try
    {
      BSystemPlatformService sys = sys();
      return sys.getStationAutoSaveFrequency().getMillis();
    }
    catch (ServiceNotFoundException snfe)
    {
      // This fallback applies when the system platform service is missing; the product is computed
      // as an int and widened to long on return.
      return 60 * 60 * 1000; // 1 hour
    }
  }

  /**
   * Returns the number of backup files to keep on a station save (if platform level backups are
   * used).
   *
   * @return the number of backup files to keep on a station save
   */
  public int getStationSaveBackupCount()
  {
    try
    {
      BSystemPlatformService sys = sys();
      return sys.getStationSaveBackupCount();
    }
    catch (ServiceNotFoundException snfe)
    {
      // Three backups are kept when no system platform service exists.
      return 3;
    }
  }

  public void poll()
  {
    try
    {
      // A missing service is caught below, and all three figures are reset to 0.
      BSystemPlatformService svc = sys();

      // make sure the service properties are loaded before polling
      svc.checkPropertiesLoaded();

      // Invokes the poll action with sysFacets (resourceOnly set to true), then reads the
      // refreshed figures back from the service's properties.
      svc.invoke(BSystemPlatformService.poll, null, sysFacets);
      int usage = svc.getCurrentCpuUsage();
      // A negative CPU reading is stored as 0, so getCpuUsage never returns a negative value.
      if (usage < 0)
      {
        cpuUsage = 0;
      }
      else
      {
        cpuUsage = usage;
      }
      // Usage is total minus free; for example, total 2048 and free 512 give 1536. A negative free
      // value stores 0. When total is not positive, only totalMemory is zeroed and memoryUsage
      // keeps its previous value.
      int tot = svc.getTotalPhysicalMemory();
      if (tot > 0)
      {
        totalMemory = tot;
        int free = svc.getFreePhysicalMemory();
        if (free >= 0)
        {
          memoryUsage = tot - free;
        }
        else
        {
          memoryUsage = 0;
        }
      }
      else
      {
        totalMemory = 0;
      }
    }
    catch (ServiceNotFoundException snfe)
    {
      memoryUsage = 0;
      totalMemory = 0;
      cpuUsage = 0;
    }
  }

  /**
   * Returns the current memory usage in physical memory.
   *
   * @return The amount of physical memory used.
   */
  public int getMemoryUsage() { return memoryUsage; }


  /**
   * Returns current system physical memory.
   *
   * @return The total amount of physical memory available.
   */
  public int getTotalMemory() { return totalMemory; }


  /**
   * Returns the current system CPU usage.
   */
  public int getCpuUsage() { return cpuUsage; }

  /**
   * Returns the station fault reported by the system platform service, or if there is none,
   * the one reported by the active data recovery service.
   * @return a platform fault string or null
   */
  public String checkForStationFault()
  {
    try
    {
      // The system service's own fault takes precedence; the data recovery service is only
      // consulted when this returns null.
      String stationFault = sys().checkForStationFault();
      if (stationFault != null)
      {
        return stationFault;
      }

      // else if station has no fault check for a Data Recovery Service
      if (AccessController.doPrivileged((PrivilegedAction<ServiceManager>)Nre::getServiceManager)
        .getActiveDataRecoveryService() == null)
      {
        // No active data recovery service means there is no fault to report. The service manager
        // is obtained under doPrivileged here and again for the query below.
        return null;
      }

      // located Data Recovery Service so continue with query of DRS
      String drsFault = AccessController.doPrivileged(
        (PrivilegedAction<ServiceManager>)Nre::getServiceManager).getActiveDataRecoveryService().checkForStationFault();

      if (drsFault == null)
      {
        return null;
      }

      return  drsFault;
    }
    catch (ServiceNotFoundException e)
    {
      // A missing system platform service is treated as no fault, without consulting the data
      // recovery service.
      return null;
    }
  }


  /**
   * Get the system resource query report.
   *
   * @param rr The resource report to append the data to.
   */
  public void queryResources(ResourceReport rr)
  {
    try
    {
      // Nothing is appended to the report when the system platform service is missing.
      sys().queryResources(rr);
    }
    catch (ServiceNotFoundException e)
    {
    }
  }

  @Override
  public void reportSummaryFields(String[] keys, String[] values)
  {
    // Status is sent only when a local daemon is available; exceptions other than the two caught
    // below still reach the caller.
    if (LocalSessionUtil.localDaemonIsAvailable())
    {
      try
      {
        LocalSessionUtil.getLocalSession().sendMessage(
            new ReportStatusMessage(keys, values));
      }
      catch (ConnectException | AuthenticationException e)
      {
        // local connection failures are ignored
      }
    }
  }

  public void resetLocalDaemonSession()
  {
    // Resets the session state kept by LocalSessionUtil, which reportSummaryFields reads through
    // getLocalSession.
    LocalSessionUtil.resetLocalSession();
  }

  public void startEngineWatchdog()
  {
    try
    {
      // Does nothing when the system platform service cannot be found.
      sys().startEngineWatchdog();
    }
    catch (ServiceNotFoundException e)
    {
    }
  }


////////////////////////////////////////////////////////////////
// Bog Resolving
////////////////////////////////////////////////////////////////

  /**
   * PlatformTypeResolver is used to resolve types when loading the
   * persistent BTypes of the platform with knowledge of the module
   * manager.
   */
  private static final class PlatformTypeResolver
    extends ValueDocDecoder.BogTypeResolver
  {
    /**
     * Called for each module attribute in platform.bog, where moduleStr has the form key=name. For
     * example, platwf=platWifi matches a spec whose ignoreAllTypes is false, so it still loads
     * with key platwf and name platWifi. A string without '=' makes substring throw, and the
     * generic catch turns that into an XException.
     */
    public BModule loadModule(ValueDocDecoder decoder, BComplex parent, String propName,
      String moduleStr, String typeStr)
    {
      try
      {
        ObsoletePlatformTypeSpec obsoletePlatformTypeSpec =
          OBSOLETE_MODULE_TYPES_BY_SYMBOL.get(moduleStr);
        // Only specs with ignoreAllTypes set skip the element here; others fall through and load
        // normally.
        if (obsoletePlatformTypeSpec != null && obsoletePlatformTypeSpec.ignoreAllTypes)
        {
          log.log(obsoletePlatformTypeSpec.logLevel, "Ignoring module '" +
            obsoletePlatformTypeSpec.moduleName + "' based type '" + typeStr +
            "' in platform.bog, it is obsolete");
          // returning null here skips the element in platform.bog
          return null;
        }

        int equals = moduleStr.indexOf('=');
        String key = moduleStr.substring(0, equals).trim();
        String name = moduleStr.substring(equals+1).trim();

        // All parts of the named module are loaded; an empty result skips the element, as an
        // obsolete module does.
        NModule[] modules = AccessController.doPrivileged((PrivilegedAction<ModuleManager>)Nre::getModuleManager).
          loadModuleParts(name);
        if (modules.length <= 0)
        {
          return null;
        }

        // Registers the parts and maps the document key to the first part's module name, which
        // newInstance later uses to resolve a type key back to a module.
        updateModuleMap(decoder, modules);
        getModuleNameMap(decoder).put(key, modules[0].getModuleName());

        return modules[0].bmodule();
      }
      catch(ModuleNotFoundException mnfe)
      {
        // A missing module only skips this element with a warning instead of failing the whole
        // decode.
        log.warning("Ignoring platform service '" + typeStr +
          "' in platform.bog, required module not found!");
        return null;
      }
      catch (Exception e)
      {
        throw new XException("Invalid module attribute '" + moduleStr + "'");
      }
    }

    public BValue newInstance(ValueDocDecoder decoder, BComplex parent, String propName, Property prop, String typeStr)
    {
      // A null typeStr means a frozen property: its default value is used when the property is
      // known, and an unknown one is skipped with a warning.
      if (typeStr == null)
        if (prop != null)
          return prop.getDefaultValue();
        else
        {
          log.warning("Missing frozen property '" + propName + "'");
          return null;
        }
      try
      {
        // typeStr has the form key:TypeName; x is -1 when there is no colon and 0 for an empty
        // key, and both are rejected.
        int x = typeStr.indexOf(':');
        if (x <= 0)
        {
          log.warning("Invalid typespec '" + typeStr + "'");
          return null;
        }
        String tkey = typeStr.substring(0, x);
        String tname = typeStr.substring(x+1);
        // An unknown key or module returns null and the element is skipped; the key must have been
        // registered by loadModule earlier in the same decode.
        String moduleName = (String)getModuleNameMap(decoder).get(tkey);
        if (moduleName == null) return null;
        Map<RuntimeProfile,NModule> runtimeProfileNModuleMap = (Map)getModuleMap(decoder).get(moduleName);
        if (runtimeProfileNModuleMap == null) return null;

        NModule module;
        // Searches every runtime-profile part of the module and instantiates the type from the
        // first part that declares it.
        for (Iterator iterator = runtimeProfileNModuleMap.values().iterator(); iterator.hasNext(); )
          if ((module = (NModule)iterator.next()).hasType(tname))
            return (BValue)module.getType(tname).getInstance();

        return null;
      }
      catch(XException e)
      {
        // XException is rethrown so that the broad Throwable catch below does not turn decode
        // errors into skipped elements.
        throw e;
      }
      catch (TypeNotFoundException e)
      {
        // A missing type skips the element with a warning; any other failure is logged with its
        // stack trace and also skipped.
        log.log(Level.WARNING,
          "Type for property '" + propName + "' not found (typespec='" + typeStr + "'), skipping element");
        return null;
      }
      catch(Throwable e)
      {
        log.log(Level.WARNING, "Cannot instantiate typespec '" + typeStr + "'", e);
        return null;
      }
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  static final BFacets sysFacets =
    BFacets.make(new String[] {"resourceOnly"}, new BBoolean[] { BBoolean.TRUE });

  /**
   * One resolver instance serves every decode; per-decode module maps are reached through the
   * decoder argument.
   */
  private static final PlatformTypeResolver typeResolver = new PlatformTypeResolver();

  /**
   * These hold the last values stored by poll(); all start at 0.
   */
  private int memoryUsage = 0;
  private int totalMemory = 0;
  private int cpuUsage = 0;
  /**
   * Cached system platform service, set by initPlatform and refreshed by sys() when missing or
   * detached.
   */
  private BSystemPlatformService sys;

  /**
   * Shared logger used by both initPlatform and the type resolver.
   */
  public static Logger log = Logger.getLogger("platform");

  /**
   * The name of the engine monitor log.
   */
  public static String ENGINE_MONITOR_LOG_NAME = "platform.engineMonitor";

  /*
    STRUCTURES USED TO DETECT AND REMOVE PLATFORM SERVICES THAT WE NO LONGER NEED OR ARE
    NOT COMPATIBLE WITH CURRENT INSTALLATIONS.

    NOTE: THE modulePreferredSymbolMap IS USED TO IGNORE AN ENTRY WHEN THE PLATFORM SERVICE
          CONTAINER IS LOADED AT ENGINE STARTUP, AND THE platformServiceClassName IS USED
          WHEN REMOVING A PLATFORM SERVICE FROM THE LOADED CONTAINER.
   */
  private static final ObsoletePlatformTypeSpec PLAT_JENNIC_TYPE_SPEC =
    new ObsoletePlatformTypeSpec("platJennic=platJennic", "platJennic",
      "com.tridium.platJennic.BJennicPlatformService", true, true, Level.WARNING);

  /**
   * Unlike the first spec, this one keeps its module's types during decoding, only removes the
   * loaded service, and logs at FINE.
   */
  private static final ObsoletePlatformTypeSpec PLAT_WIFI_TYPE_SPEC =
    new ObsoletePlatformTypeSpec("platwf=platWifi", "platWifi",
      "com.tridium.platwifi.BWifiPlatformService", false, true, Level.FINE);

  /**
   * The Win32 and Linux NTP specs share the symbol plat=platform, so only the later put survives
   * in the by-symbol map; neither sets ignoreAllTypes, so that key never skips types. Both remain
   * distinct in the by-class map.
   */
  private static final ObsoletePlatformTypeSpec PLAT_NTP_WIN32_TYPE_SPEC =
    new ObsoletePlatformTypeSpec("plat=platform", "platform",
      "com.tridium.platform.win32.BNtpPlatformServiceWin32", false, true, Level.FINE);

    private static final ObsoletePlatformTypeSpec PLAT_NTP_LINUX_TYPE_SPEC =
    new ObsoletePlatformTypeSpec("plat=platform", "platform",
      "com.tridium.platform.linux.BNtpPlatformServiceLinux", false, true, Level.FINE);

  private static final ObsoletePlatformTypeSpec PLAT_CCN_WIN32_TYPE_SPEC =
    new ObsoletePlatformTypeSpec("platccn=platCcn", "platCcn",
      "com.tridium.platCcn.BCcnPlatformServiceWin32", false, true, Level.FINE);

  /**
   * Keys each spec by its module symbol string for lookup in PlatformTypeResolver.loadModule; the
   * returned map is read-only.
   */
  private static Map<String, ObsoletePlatformTypeSpec> createObsoleteModuleMapBySymbol()
  {
    Map<String, ObsoletePlatformTypeSpec> obsoleteModuleMap = new HashMap<>();
    obsoleteModuleMap.put(PLAT_JENNIC_TYPE_SPEC.modulePreferredSymbolMap,
      PLAT_JENNIC_TYPE_SPEC);
    obsoleteModuleMap.put(PLAT_WIFI_TYPE_SPEC.modulePreferredSymbolMap,
      PLAT_WIFI_TYPE_SPEC);
    obsoleteModuleMap.put(PLAT_NTP_LINUX_TYPE_SPEC.modulePreferredSymbolMap,
      PLAT_NTP_LINUX_TYPE_SPEC);
    obsoleteModuleMap.put(PLAT_NTP_WIN32_TYPE_SPEC.modulePreferredSymbolMap,
      PLAT_NTP_WIN32_TYPE_SPEC);
    obsoleteModuleMap.put(PLAT_CCN_WIN32_TYPE_SPEC.modulePreferredSymbolMap,
      PLAT_CCN_WIN32_TYPE_SPEC);
    return Collections.unmodifiableMap(obsoleteModuleMap);
  }

  /**
   * Keys each spec by service class name for the removal pass in initPlatform, where lookups use
   * getCanonicalName.
   */
  private static Map<String, ObsoletePlatformTypeSpec> createObsoleteModuleMapByClass()
  {
    Map<String, ObsoletePlatformTypeSpec> obsoleteModuleMap = new HashMap<>();
    obsoleteModuleMap.put(PLAT_JENNIC_TYPE_SPEC.platformServiceClassName,
      PLAT_JENNIC_TYPE_SPEC);
    obsoleteModuleMap.put(PLAT_WIFI_TYPE_SPEC.platformServiceClassName,
      PLAT_WIFI_TYPE_SPEC);
    obsoleteModuleMap.put(PLAT_NTP_LINUX_TYPE_SPEC.platformServiceClassName,
      PLAT_NTP_LINUX_TYPE_SPEC);
    obsoleteModuleMap.put(PLAT_NTP_WIN32_TYPE_SPEC.platformServiceClassName,
      PLAT_NTP_WIN32_TYPE_SPEC);
    obsoleteModuleMap.put(PLAT_CCN_WIN32_TYPE_SPEC.platformServiceClassName,
      PLAT_CCN_WIN32_TYPE_SPEC);
    return Collections.unmodifiableMap(obsoleteModuleMap);
  }

  private static final Map<String, ObsoletePlatformTypeSpec> OBSOLETE_MODULE_TYPES_BY_SYMBOL =
    createObsoleteModuleMapBySymbol();

  private static final Map<String, ObsoletePlatformTypeSpec> OBSOLETE_MODULE_TYPES_BY_CLASS =
    createObsoleteModuleMapByClass();

  /**
   * Plain holder for one obsolete entry; the shown code sets its fields once in the constructor
   * and only reads them afterwards.
   */
  private static class ObsoletePlatformTypeSpec {

    /**
     * The exact module attribute string from platform.bog, for example platwf=platWifi, matched as
     * a whole against moduleStr.
     */
    String modulePreferredSymbolMap;
    String moduleName;
    /**
     * Fully qualified class name that the removal pass loads from moduleName's module and tests
     * with isInstance.
     */
    String platformServiceClassName;
    boolean ignoreAllTypes;
    boolean removePlatformService;
    Level logLevel;

    ObsoletePlatformTypeSpec(String modulePreferredSymbolMap, String moduleName,
                             String platformServiceClassName, boolean ignoreAllTypes,
                             boolean removePlatformService, Level logLevel) {
      this.modulePreferredSymbolMap = modulePreferredSymbolMap;
      this.moduleName = moduleName;
      this.platformServiceClassName = platformServiceClassName;
      this.ignoreAllTypes = ignoreAllTypes;
      this.removePlatformService = removePlatformService;
      this.logLevel = logLevel;
    }
  }
}
