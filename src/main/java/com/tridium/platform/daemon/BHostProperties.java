/*
 * Holds a snapshot of a platform host as a Niagara component: identity, branding, OS, VM, NRE,
 * hardware model, installed parts, servlets, runtime-profile support, resource usage and SSL
 * settings, all filled from XML elements reported by the platform daemon. load(XElem) rebuilds
 * nearly every property from a host info element and finishes by calling update(XElem), which
 * refreshes only the frequently changing figures (filesystems, CPU, memory, SSL) and then fires
 * hostPropertiesChanged. loadServletsInfo(XElem) fills the servlet list separately and derives the
 * access level from it. checkTimestamp(String) calls reset() whenever the daemon's session
 * timestamp changes. The remaining query methods read back from the vectors that load and
 * loadServletsInfo fill, so they depend on the slot names being escaped the same way on both
 * sides.
 */
package com.tridium.platform.daemon;

import com.tridium.install.part.BGenericPart;
import com.tridium.install.part.BPart;
import com.tridium.nre.util.SupportLevel;
import com.tridium.platform.BFilesystemAttributes;
import com.tridium.platform.BPlatformSSLSettings;
import com.tridium.platform.timezone.BDstSupportLevel;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraTopic;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BVector;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.util.Version;
import javax.baja.xml.XElem;

/**
 * BHostProperties models all of the information related to a platform host.
 * This includes the hardware that the host is running on, along with information about
 * parts, OS, vm, nre, etc.
 */
@NiagaraType
@NiagaraTopic(name = "hostPropertiesChanged")
/*
 Name of the host.
 */
@NiagaraProperty(name = "hostId", type = "String", defaultValue = "", flags = 3)

/*
 Indication of the branding in use
 */
@NiagaraProperty(name = "brandId", type = "String", defaultValue = "", flags = 3)

/*
 Timestamp to track provisioning sessions. If this timestamp changes
 in between refreshes, it indicates that the host has been reset since
 the last refresh. 
 */
@NiagaraProperty(name = "sessionTimestamp", type = "String", defaultValue = "", flags = 3)

/*
 Installed module type
 */
@NiagaraProperty(name ="moduleContent", type="platform:ModuleContent", defaultValue="BModuleContent.doc" , flags = 3)

@NiagaraProperty(name = "daemonVersion", type = "String", 
                   defaultValue = "unknown", flags = 3)

/*
 HTTP Port to connect to
 */

@NiagaraProperty(name = "httpPort", type = "int", 
                   defaultValue = "-1", flags = 3)


@NiagaraProperty(name = "stripLineNumbers", type = "boolean", 
                   defaultValue = "false", flags = 3)

/*
 Architecture of the host, as reported by the platform daemon
 ("amd64" is reported as "x64").
 */

@NiagaraProperty(name = "hostArch", type = "String", 
                   defaultValue = "unknown", flags = 3)

/*
 Model of the hardware.
 */

@NiagaraProperty(name = "modelName", type = "String", 
                   defaultValue = "unknown", flags = 3)

/*
 Descriptive-but-user-friendly name and/or model ID of the host.
 */

@NiagaraProperty(name = "productName", type = "String", 
                   defaultValue = "unknown", flags = 3)

/*
 Text representation of the CRC of the OS part that this host is running.
 If no CRC is available, then it is set to "-1".
 */

@NiagaraProperty(name = "osCrcText", type = "String", 
                   defaultValue = "String.valueOf(-1)", flags = 3)

/*
 The name of the OS.
 If unknown, then it is set to unknown.
 */

@NiagaraProperty(name = "osName", type = "String", 
                   defaultValue = "unknown", flags = 3)

/*
 A verbose description of the operating system.
 If unknown, then it is set to unknown.
 */

@NiagaraProperty(name = "osDesc", type = "String", 
                   defaultValue = "unknown", flags = 3)

/*
 A short description for the version of the operating system. 
 If unknown, then it is set to unknown.
 */

@NiagaraProperty(name = "osVersion", type = "String", 
                   defaultValue = "unknown", flags = 3)

/*
 Boolean property to indicate if this OS can be installed on the target using
 an upgrade.
 */

@NiagaraProperty(name = "osInstallable", type = "boolean", 
                   defaultValue = "false", flags = 3)

/*
 The name of the NRE. 
 If unknown, then it is set to unknown.
 */

@NiagaraProperty(name = "nrePartName", type = "String", 
                   defaultValue = "unknown", flags = 3)

/*
 A verbose description for the version of the NRE. 
 If unknown, then it is set to unknown.
 */

@NiagaraProperty(name = "nrePartDesc", type = "String", 
                   defaultValue = "unknown", flags = 3)

/*
 A short description for the version of the NRE. 
 If unknown, then it is blank.
 */

@NiagaraProperty(name = "nrePartVersion", type = "String", 
                   defaultValue = "", flags = 3)

/*
 Name of the VM the host is currently running. 
 If unknown, then it is set to unknown
 */

@NiagaraProperty(name = "vmName", type = "String", 
                   defaultValue = "unknown", flags = 3)

/*
 Vendor that produced the VM on the host. 
 If unknown, then it is set to unknown.
 */

@NiagaraProperty(name = "vmVendor", type = "String", 
                   defaultValue = "unknown", flags = 3)

/*
 The version number of the VM on the host. 
 If unknown, then it is blank.
 */

@NiagaraProperty(name = "vmVersion", type = "String", 
                   defaultValue = "", flags = 3)

/*
 Boolean property to indicate if the host has an unspecified VM.
 */

@NiagaraProperty(name = "isVmUnspecified", type = "boolean", 
                   defaultValue = "false", flags = 3)

/*
 Container for all of the parts of the host in a vector. load() fills
 this vector with the parts reported by the host.
 */

@NiagaraProperty(name = "parts", type = "baja:Vector", 
                   defaultValue = "new BVector()", flags = 3)

/*
 Boolean property to indicate if this instance of the host currently in memory
 needs a refresh or if it can be used as is for read-only purposes
 */

@NiagaraProperty(name = "isDirty", type = "boolean", 
                   defaultValue = "true", flags = 3)

/**
 Vector containing the names of the servlets supported on the target.
 */
@NiagaraProperty(name = "servletNames", type = "baja:Vector",
  defaultValue = "new BVector()", flags = 3)


/**
 * maxStations property.
 */
@NiagaraProperty(name = "maxStations", type = "int",
  defaultValue = "1", flags = 3)

/**
 * maxSedonaApps property.
 */
@NiagaraProperty(name = "maxSedonaApps", type = "int",
  defaultValue = "1", flags = 3)

/**
 * numCpus property.
 */
@NiagaraProperty(name = "numCpus", type = "int",
  defaultValue = "1", flags = 3)

/**
 Current CPU usage as retrieved from the platform
 */
@NiagaraProperty(name = "currentCpuUsage", type = "int",
  defaultValue = "-1", flags = 3)

/**
 Overall CPU usage as retrieved from the platform
 */
@NiagaraProperty(name = "overallCpuUsage", type = "int",
  defaultValue = "-1", flags = 3)

/**
 Total physical memory as retrieved from the platform
 */
@NiagaraProperty(name = "totalPhysicalMemory", type = "int",
  defaultValue = "-1", flags = 3)

/**
 Free physical memory as retrieved from the platform
 */
@NiagaraProperty(name = "freePhysicalMemory", type = "int",
  defaultValue = "-1", flags = 3)

/**
 * filesystemAttributes property.
 */
@NiagaraProperty(name = "filesystemAttributes", type = "baja:Vector", 
  defaultValue = "new BVector()", flags = 3)

/**
 * timezoneDayModeSupport property.
 */
@NiagaraProperty(name = "timezoneDayModeSupport", type = "platform:DstSupportLevel", 
  defaultValue = "BDstSupportLevel.none", flags = 3)

/**
 * accessLevel property.
 */
@NiagaraProperty(name = "accessLevel", type = "platform:DaemonAccessLevel", 
  defaultValue = "BDaemonAccessLevel.restricted", flags = 3)

/**
 * allowStationRestart property.
 */
@NiagaraProperty(name = "allowStationRestart", type = "boolean",
  defaultValue = "true", flags = 3)

/**
 * failureRebootLimit property.
 */
@NiagaraProperty(name = "failureRebootLimit", type = "int",
  defaultValue = "3", flags = 3)

/**
 * failureRebootLimitPeriod property.
 */
@NiagaraProperty(name = "failureRebootLimitPeriod", type = "baja:RelTime", 
  defaultValue = "BRelTime.HOUR", flags = 3)

/**
 * configDistFileName property.
 */
@NiagaraProperty(name = "configDistFileName", type = "String",
  defaultValue = "nre-config-*.dist", flags = 3)

/**
 * isNpsdk property indicates that this device is a NPSDK.
 */
@NiagaraProperty(name = "isNpsdk", type = "boolean",
  defaultValue = "false", flags = 3)

/**
 * sedonaSupported property.
 */
@NiagaraProperty(name = "sedonaSupported", type = "boolean",
  defaultValue = "false", flags = 3)

/**
 * sedonaEnabled property.
 */
@NiagaraProperty(name = "sedonaEnabled", type = "boolean",
  defaultValue = "false", flags = 3)

/**
 * niagaraStationsEnabled property.
 */
@NiagaraProperty(name = "niagaraStationsEnabled", type = "boolean",
  defaultValue = "true", flags = 3)

/**
 * niagaraR2Supported property.
 */
@NiagaraProperty(name = "niagaraR2Supported", type = "boolean",
  defaultValue = "false", flags = 3)

/**
 * niagaraR2Enabled property.
 */
@NiagaraProperty(name = "niagaraR2Enabled", type = "boolean",
  defaultValue = "false", flags = 3)

/**
 * sslSupported property.
 */
@NiagaraProperty(name = "sslSupported", type = "boolean",
  defaultValue = "false", flags = 3)

/**
 * sslSettings property.
 */
@NiagaraProperty(name = "sslSettings", type = "platform:PlatformSSLSettings", 
  defaultValue = "new BPlatformSSLSettings()", flags = 3)

/**
 * supportedRuntimeProfilesVector property.
 * BVector of name/BString ("required" | "optional" | "unsupported") pairs for use
 * with SupportLevel.valueOf()
 */
@NiagaraProperty(name = "supportedRuntimeProfilesVector", type = "baja:Vector", 
  defaultValue = "new BVector()", flags = 3)

/**
 * enabledRuntimeProfileNames property.
 */
@NiagaraProperty(name = "enabledRuntimeProfileNames", type = "String",
  defaultValue = "rt,ux,wb,se,doc", flags = 3)

/**
 * allowBrandChange property
 */
@NiagaraProperty(name = "allowBrandChange", type = "boolean",
  defaultValue = "false", flags = 3)

/**
 * isLicenseReadonly property
 */
@NiagaraProperty(name = "isLicenseReadonly", type = "boolean",
  defaultValue = "false", flags = 3)

/**
 * isSoftwareReadonly property
 */
@NiagaraProperty(name = "isSoftwareReadonly", type = "boolean",
  defaultValue = "false", flags = 3)
public class BHostProperties extends BComponent
{

  ////////////////////////////////////////////////////////////////
  // Methods
  ////////////////////////////////////////////////////////////////

  public String getPartDescription(String partName)
  {
    // Parts are stored under SlotPath.escape of their names by load, so the lookup escapes the
    // name the same way; loadSlots makes sure the vector's slots are available before get. Returns
    // null when no part of that name was loaded, otherwise the part's toString text.
    BValue part = getParts().loadSlots().get(SlotPath.escape(partName));
    return part == null ? null : part.toString();
  }
  

  // True only when the access level is full or higher; loadServletsInfo grants full only when the
  // daemon lists a servlet named "reboot", and otherwise leaves it restricted.
  public boolean hasFullAccess()
  {
    return getAccessLevel().atLeast(BDaemonAccessLevel.full);
  }
  
  // Parses the stored CRC text as a long, so the default "-1" yields -1; text that is not a
  // decimal number makes Long.parseLong throw NumberFormatException to the caller.
  public long getOsCrc()
  {
    return Long.parseLong(getOsCrcText());
  }
  
  // Returns the component to a freshly constructed state: daemonVersion goes back to its default,
  // the parts and servlet vectors are emptied, and copyFrom then copies every property value from
  // a new instance. After this, sessionTimestamp is back to its default too, which is why
  // checkTimestamp sets the new timestamp only after calling reset.
  public void reset()
  {
    set(daemonVersion, daemonVersion.getDefaultValue());
    getParts().removeAll();
    getServletNames().removeAll();
    copyFrom(new BHostProperties());
  }
  
  // Compares the stored timestamp with the one just received; for example, a stored "" and an
  // incoming "abc" differ, so all cached data is discarded and "abc" is stored. An equal timestamp
  // leaves every property untouched.
  public void checkTimestamp(String sessionTimestamp)
  {
    if (!getSessionTimestamp().equals(sessionTimestamp))
    {
      reset();
      // Must come after reset, because reset copies the default timestamp back in and would
      // otherwise erase the new one.
      setSessionTimestamp(sessionTimestamp);
    }
  }
  
  // Rebuilds the servlet list from the servlet child elements, keyed by their raw, unescaped
  // names, which is the form supportsServlet looks up. Access level is derived here as a side
  // effect, so hasFullAccess reflects only the most recent call.
  public void loadServletsInfo(XElem servletElem)
    throws Exception
  {
    getServletNames().removeAll();
    // Starts from restricted on every call so that a full grant from an earlier list does not
    // survive a later list without the reboot servlet.
    setAccessLevel(BDaemonAccessLevel.restricted);
    for (XElem xElem : servletElem.elems("servlet"))
    {
      String servletName = xElem.get("name");
      getServletNames().add(servletName, BString.make(servletName));
      
      // The presence of a servlet named exactly "reboot" is the only thing in this class that
      // raises the access level to full.
      if (servletName.equals("reboot"))
        setAccessLevel(BDaemonAccessLevel.full);
    }  	
  }
  
  public boolean supportsServlet(String servletName)
  {
    // Looks up the raw name, matching how loadServletsInfo adds entries; a name that was never
    // reported gives a null property and so false.
    return getServletNames().getProperty(servletName) != null;
  }
  
  // Decides whether the reported daemon version is 4.0 or later by comparing it with
  // Version("4.0"); for example "4.0" compares equal and "4.2.1" greater, giving true, while "3.8"
  // gives false. Any exception while parsing or comparing is swallowed and the result stays false.
  public boolean isNiagara4()
  {
    boolean support = false;
    try
    {
      Version v1 = new Version(getDaemonVersion());
      Version v2 = new Version("4.0");
      support = v1.compareTo(v2) != -1;
    }
    catch (Exception e) {}

    return support;
  }
  
  // Scans only the BGenericPart children of the parts vector and reports true as soon as one part
  // name starts with "FIPS_140"; an empty parts vector gives false.
  public boolean isFips()
  {
    BGenericPart[] pp = (BGenericPart[])getParts().getChildren(BGenericPart.class);
    for (BPart p : pp)
    {
      if (p.getPartName().startsWith("FIPS_140"))
        return true;
    }
    return false;
  }
  
  // Turns the comma-separated enabledRuntimeProfileNames into RuntimeProfile constants; the
  // TreeSet returns them in the enum's declaration order whatever order the text lists them in.
  // Each token must exactly match a constant name, and an empty string splits into one empty
  // token, which valueOf rejects with IllegalArgumentException.
  public final Set<RuntimeProfile> getEnabledRuntimeProfiles()
  {
    Set<RuntimeProfile> result = new TreeSet<>();
    for (String spec : getEnabledRuntimeProfileNames().split(","))
    {
      result.add(RuntimeProfile.valueOf(spec));
    }
    return result;
  }
  
  // Reads the support level stored under the escaped profile name in
  // supportedRuntimeProfilesVector; for example an entry "se" holding "optional" gives
  // SupportLevel.optional. A profile with no entry is reported as unsupported instead of failing.
  public final SupportLevel getSupportForRuntimeProfile(RuntimeProfile p)
  {
    Property prop = getSupportedRuntimeProfilesVector().getProperty(SlotPath.escape(p.name()));
    if (prop == null)
      return SupportLevel.unsupported;
    else
      return SupportLevel.valueOf(getSupportedRuntimeProfilesVector().get(prop).toString());
  }
  
  // Rebuilds the host description from one info element: top-level attributes first, then runtime
  // profiles, time zone support, and the os, vm, nre and model child elements, then the part list,
  // and finally update(info) for the volatile figures and the change event. Order matters in two
  // places: daemonVersion must be set before isNiagara4 is consulted, and osName is read through
  // the os element directly because setOsName runs later.
  public void load(XElem info)
    throws Exception
  {
    // Clears the component's removable slots before any property is repopulated.
    removeAll();
    setHostId(info.get("hostId"));
    // A missing httpPort attribute gives -1.
    setHttpPort(info.geti("httpPort", -1));
    setDaemonVersion(info.get("daemonVersion", "unknown"));

    // A missing brandId gives "noBrand"; the following check maps a present but blank or
    // whitespace-only value to the same "noBrand".
    String brandStr = info.get("brandId","noBrand");

    // a blank brand id is treated as no branding
    if (brandStr.trim().length() == 0)
    {
      brandStr = "noBrand";
    }
    setBrandId(brandStr);
    
    // Module content comes from the first source present: the moduleContent attribute, then
    // installFlag, then the embedded flag, which gives "runtime" when true and "doc" otherwise.
    // For example an element with only embedded="true" ends up as runtime.
    String moduleContent = info.get("moduleContent", null);
    if (moduleContent == null)
      moduleContent = info.get("installFlag", null);
    if (moduleContent == null)
      moduleContent = (info.getb("embedded", false))?"runtime":"doc";
    setModuleContent(BModuleContent.make(moduleContent));

    // Fall back to the 'embedded' flag when stripLineNumbers isn't reported.
    if (info.get("stripLineNumbers", null) != null)
      setStripLineNumbers(info.getb("stripLineNumbers", false));
    else
      setStripLineNumbers(info.getb("embedded", false));

    // An explicit maxStations attribute wins; without one, an embedded host is limited to 1
    // station and any other host gets 32.
    if (info.get("maxStations", null) != null)
      setMaxStations(info.geti("maxStations", 32));
    else if (info.getb("embedded", false))
      setMaxStations(1);
    else
      setMaxStations(32);

    // Same pattern as maxStations: explicit value first, otherwise 1 for embedded hosts and 65535
    // for the rest.
    if (info.get("maxSedonaApps", null) != null)
      setMaxSedonaApps(info.geti("maxSedonaApps", 65535));
    else if (info.getb("embedded", false))
      setMaxSedonaApps(1);
    else
      setMaxSedonaApps(65535);
    
    setFailureRebootLimit(info.geti("failureRebootLimit", 3));
    // The period attribute is read as a long and handed to BRelTime.make, so it is a millisecond
    // count; without it the limit period is one hour.
    if (info.get("failureRebootLimitPeriod", null) != null)
      setFailureRebootLimitPeriod(BRelTime.make(info.getl("failureRebootLimitPeriod")));
    else
      setFailureRebootLimitPeriod(BRelTime.HOUR);
    
    setConfigDistFileName(info.get("configDistFileName", "nre-config-*.dist"));

    // The attribute is named "npsdk" while the property is isNpsdk, so the daemon's name must be
    // kept when either side is renamed.
    setIsNpsdk(info.getb("npsdk", false));
    setAllowBrandChange(info.getb("allowBrandChange", false));
    setIsLicenseReadonly(info.getb("isLicenseReadonly", false));
    setIsSoftwareReadonly(info.getb("isSoftwareReadonly", false));
    setSedonaSupported(info.getb("sedonaSupported", false));
    setSedonaEnabled(info.getb("sedonaEnabled", false));
    setNiagaraStationsEnabled(info.getb("niagaraStationsEnabled", true));
    setNiagaraR2Supported(info.getb("niagaraR2Supported", false));
    setNiagaraR2Enabled(info.getb("niagaraR2Enabled", false));
    
    // A top-level arch attribute of "amd64" is stored as "x64"; when the attribute is absent the
    // previous hostArch stays. An arch on the os element, read later, overrides this value and is
    // stored without the amd64 mapping.
    String arch;
    if ((arch = info.get("arch", null)) != null)
    {
      if(arch.equals("amd64"))
        arch = "x64";
      setHostArch(arch);
    }

    // Emptied first so profile entries from an earlier load cannot linger when the daemon reports
    // a different set.
    getSupportedRuntimeProfilesVector().removeAll();
    // Windows is detected by a lowercased OS name starting with "win", taken from the os element
    // if present and otherwise from the osName already stored; for example "Windows Server" gives
    // true and "qnx-jace" false.
    boolean isWin = (info.elem("os") != null ? info.elem("os").get("name", "unknown") : getOsName()).toLowerCase().startsWith("win");
    // When the daemon reports no runtimeProfileSupport element, defaults are used; the
    // supported-profile defaults are filled only for a 4.0-or-later daemon, while the enabled
    // names below are set either way.
    if (info.elem("runtimeProfileSupport") == null)
    {
      if (isNiagara4())
      {
        Logger.getLogger("platform").log(Level.WARNING, "Platform daemon does not report runtime profile support, using defaults");
        // Default support levels: rt is required, se is optional on Windows and unsupported
        // elsewhere, and every other profile is optional.
        for (RuntimeProfile p : RuntimeProfile.values())
        {
          // add some sensible defaults (se is optional only on Windows)
          if (p == RuntimeProfile.se)
            getSupportedRuntimeProfilesVector().add(SlotPath.escape(p.name()), BString.make(isWin ? SupportLevel.optional.name() : SupportLevel.unsupported.name()));
          else if (p == RuntimeProfile.rt)
            getSupportedRuntimeProfilesVector().add(SlotPath.escape(p.name()), BString.make(SupportLevel.required.name()));
          else
            getSupportedRuntimeProfilesVector().add(SlotPath.escape(p.name()), BString.make(SupportLevel.optional.name()));
        }
      }
      // default enabled profiles when the daemon doesn't report them
      if (isWin)
      {
        // Windows defaults also enable se; on other hosts the default list omits it.
        setEnabledRuntimeProfileNames("rt,ux,wb,se,doc");
      }
      else
      {
        setEnabledRuntimeProfileNames("rt,ux,wb,doc");
      }
    }
    else
    {
      // Each reported profile is stored with its support level text; a profile counts as enabled
      // when it is required, or when it is optional and its enabled flag is true, because && binds
      // tighter than ||. For example an optional se with enabled="false" is stored but not
      // enabled.
      Set<String> enabled = new HashSet<String>();
      for (XElem e : info.elem("runtimeProfileSupport").elems("profile"))
      {
        getSupportedRuntimeProfilesVector().add(SlotPath.escape(e.get("name")), BString.make(e.get("supportLevel")));
        if (e.get("supportLevel").equals("required") ||
            e.get("supportLevel").equals("optional") && e.getb("enabled", false))
        {
          enabled.add(e.get("name"));
        }
      }
      // The HashSet gives no fixed order, so the joined text can list names in any order;
      // getEnabledRuntimeProfiles sorts them again. If nothing is enabled the stored text is
      // empty.
      setEnabledRuntimeProfileNames(String.join(",", enabled));  
    }

    XElem el;
    // Time zone day-mode support is set only when a tzSupport element is present, using its
    // dayMode attribute or "none"; otherwise the previous value stays.
    if ((el = info.elem("tzSupport")) != null)
    {
      setTimezoneDayModeSupport(BDstSupportLevel.make(el.get("dayMode", "none")));
    }
    
    // Without an explicit allowStationRestart attribute, station restart defaults to allowed on
    // Windows hosts and disallowed elsewhere.
    boolean allowStationRestartDefault = isWin;
    setAllowStationRestart(info.getb("allowStationRestart", allowStationRestartDefault));
    
    if ((el = info.elem("os")) != null)
    {
      setOsName(el.get("name", "unknown"));
      if ((arch = el.get("arch", null)) != null)
        setHostArch(arch);
      // The description falls back from desc to description to "unknown", the version to "", and
      // the CRC text to "-1", which getOsCrc parses as -1.
      setOsDesc(el.get("desc", el.get("description", "unknown")));
      setOsVersion(el.get("version", ""));
      setOsCrcText(el.get("crc", "-1"));

      // Reads back the OS name set a few lines above; names starting with "qnx-jace" or
      // "tridium-qnx7" default to installable, and an explicit installable attribute overrides
      // that default.
      boolean install = getOsName().startsWith("qnx-jace") || getOsName().startsWith("tridium-qnx7");
      setOsInstallable(el.getb("installable", install));
    }

    // A vm element without a name, or whose name contains "Undetermined", only marks the VM as
    // unspecified; the stored name, vendor and version are then left as they were.
    if ((el = info.elem("vm")) != null)
    {
      String name = el.get("name", null);
      if (name == null || name.contains("Undetermined"))
      {
        setIsVmUnspecified(true);
      }
      else
      {
        setIsVmUnspecified(false);
        setVmName(name);
        setVmVendor(el.get("vendor", "unknown"));
        setVmVersion(el.get("version", ""));        
      }
    }
    
    if ((el = info.elem("nre")) != null)
    {
      setNrePartName(el.get("name", "unknown"));
      // Same desc, then description, then "unknown" fallback as the os element.
      setNrePartDesc(el.get("desc", el.get("description", "unknown")));
      setNrePartVersion(el.get("version", ""));
    }

    if ((el = info.elem("model")) != null)
    {
      setModelName(el.get("name", "unknown"));
      // The product name comes from the model element's desc or description text, with "unknown"
      // when neither is present.
      setProductName(el.get("desc", el.get("description", "unknown")));
    }
    
    // The part list is rebuilt from scratch; each part is keyed by its escaped name so that
    // getPartDescription, which escapes the same way, can find it.
    BVector parts = getParts();
    parts.removeAll();
    // load parts into the vector
    for (XElem partInfo : info.elems("part"))
      parts.add(SlotPath.escape(partInfo.get("name")), BGenericPart.make(partInfo));

    // update those properties that are always refreshed when the info is refreshed
    update(info);
  }
  
  // Refreshes the frequently changing figures from an info element and then fires
  // hostPropertiesChanged; load calls it last, so a full load also produces exactly one event from
  // here. Each section is applied only when its child element is present, so absent sections keep
  // their previous values.
  public void update(XElem info)
  {
    XElem el;
    if ((el = info.elem("filesystems")) != null)
    {
      // Filesystems are keyed by escaped name: an already known one is updated in place, an
      // unknown one is added. This method never removes an entry, so a filesystem that stops being
      // reported keeps its last figures.
      for (XElem f : el.elems("filesystem"))
      {
        String fileSystemName = SlotPath.escape(f.get("name"));
        BFilesystemAttributes f2 = (BFilesystemAttributes)getFilesystemAttributes().get(fileSystemName);
        if (f2 == null)
        {          
          // Byte counts are divided by 1024, so sizes are kept in kilobytes; for example a
          // totalBytes of 10485760 is stored as 10240. Missing file counts default to -1.
          f2 = new BFilesystemAttributes(
            f.getl("totalBytes") / 1024,
            f.getl("freeBytes") / 1024,
            f.getl("maxFileCount", -1),
            f.getl("currentFileCount", -1));

          getFilesystemAttributes().add(fileSystemName, f2);
        }
        else
        {
          f2.setTotalSpace(f.getl("totalBytes") / 1024);
          f2.setFreeSpace(f.getl("freeBytes") / 1024);
          f2.setMaxFileCount(f.getl("maxFileCount", -1));
          f2.setCurrentFileCount(f.getl("currentFileCount", -1));
        }
      }
    }
    
    // Missing CPU figures default to -1 for both utilizations and to 1 for the CPU count.
    if ((el = info.elem("cpu")) != null)
    {
      setCurrentCpuUsage(el.geti("currentUtilization", -1));
      setOverallCpuUsage(el.geti("overallUtilization", -1));
      setNumCpus(el.geti("nCpus", 1));
    }
    if ((el = info.elem("physicalMemory")) != null)
    {
      // Memory is also kept in kilobytes but narrowed to int; for example 8589934592 bytes becomes
      // 8388608. A kilobyte count above Integer.MAX_VALUE would wrap when cast.
      setTotalPhysicalMemory((int)(el.getl("totalBytes") / 1024));
      setFreePhysicalMemory((int)(el.getl("freeBytes") / 1024));
    }
    
    // The presence of an sslSupported element is what marks SSL as supported; its absence does not
    // set the flag back to false.
    XElem sslSourceElem = info.elem("sslSupported");
    if (sslSourceElem != null)
    {
      setSslSupported(true);
      // Ensures an SSL settings object exists before the element's contents are applied to it
      // through updateFromXml.
      if (getSslSettings() == null) setSslSettings(new BPlatformSSLSettings());
      getSslSettings().updateFromXml(sslSourceElem);
    }
    
    // Fired last, with a null value, so listeners see every value refreshed by this call.
    fireHostPropertiesChanged(null);
  }

  ////////////////////////////////////////////////////////////////
  // Property accessors
  ////////////////////////////////////////////////////////////////

  public static final Property hostId = newProperty(3, "", null);
  public String getHostId() { return getString(hostId); }
  public void setHostId(String v) { setString(hostId, v, null); }

  public static final Property brandId = newProperty(3, "", null);
  public String getBrandId() { return getString(brandId); }
  public void setBrandId(String v) { setString(brandId, v, null); }

  public static final Property sessionTimestamp = newProperty(3, "", null);
  public String getSessionTimestamp() { return getString(sessionTimestamp); }
  public void setSessionTimestamp(String v) { setString(sessionTimestamp, v, null); }

  // Defaults to doc; load derives the real value from the moduleContent, installFlag or embedded
  // attributes.
  public static final Property moduleContent = newProperty(3, BModuleContent.doc, null);
  public BModuleContent getModuleContent() { return (BModuleContent)get(moduleContent); }
  public void setModuleContent(BModuleContent v) { set(moduleContent, v, null); }

  public static final Property daemonVersion = newProperty(3, "unknown", null);
  public String getDaemonVersion() { return getString(daemonVersion); }
  public void setDaemonVersion(String v) { setString(daemonVersion, v, null); }

  public static final Property httpPort = newProperty(3, -1, null);
  public int getHttpPort() { return getInt(httpPort); }
  public void setHttpPort(int v) { setInt(httpPort, v, null); }

  public static final Property stripLineNumbers = newProperty(3, false, null);
  public boolean getStripLineNumbers() { return getBoolean(stripLineNumbers); }
  public void setStripLineNumbers(boolean v) { setBoolean(stripLineNumbers, v, null); }

  // Holds the architecture from the top-level arch attribute, with "amd64" shown as "x64", unless
  // the os element supplies its own arch.
  public static final Property hostArch = newProperty(3, "unknown", null);
  public String getHostArch() { return getString(hostArch); }
  public void setHostArch(String v) { setString(hostArch, v, null); }

  public static final Property modelName = newProperty(3, "unknown", null);
  public String getModelName() { return getString(modelName); }
  public void setModelName(String v) { setString(modelName, v, null); }

  public static final Property productName = newProperty(3, "unknown", null);
  public String getProductName() { return getString(productName); }
  public void setProductName(String v) { setString(productName, v, null); }

  // Default text "-1" is the value getOsCrc turns into -1 when no CRC was reported.
  public static final Property osCrcText = newProperty(3, String.valueOf(-1) , null);
  public String getOsCrcText() { return getString(osCrcText); }
  public void setOsCrcText(String v) { setString(osCrcText, v, null); }

  public static final Property osName = newProperty(3, "unknown", null);
  public String getOsName() { return getString(osName); }
  public void setOsName(String v) { setString(osName, v, null); }

  public static final Property osDesc = newProperty(3, "unknown", null);
  public String getOsDesc() { return getString(osDesc); }
  public void setOsDesc(String v) { setString(osDesc, v, null); }

  public static final Property osVersion = newProperty(3, "unknown", null);
  public String getOsVersion() { return getString(osVersion); }
  public void setOsVersion(String v) { setString(osVersion, v, null); }

  public static final Property osInstallable = newProperty(3, false, null);
  public boolean getOsInstallable() { return getBoolean(osInstallable); }
  public void setOsInstallable(boolean v) { setBoolean(osInstallable, v, null); }

  public static final Property nrePartName = newProperty(3, "unknown", null);
  public String getNrePartName() { return getString(nrePartName); }
  public void setNrePartName(String v) { setString(nrePartName, v, null); }

  public static final Property nrePartDesc = newProperty(3, "unknown", null);
  public String getNrePartDesc() { return getString(nrePartDesc); }
  public void setNrePartDesc(String v) { setString(nrePartDesc, v, null); }

  public static final Property nrePartVersion = newProperty(3, "", null);
  public String getNrePartVersion() { return getString(nrePartVersion); }
  public void setNrePartVersion(String v) { setString(nrePartVersion, v, null); }

  public static final Property vmName = newProperty(3, "unknown", null);
  public String getVmName() { return getString(vmName); }
  public void setVmName(String v) { setString(vmName, v, null); }

  public static final Property vmVendor = newProperty(3, "unknown", null);
  public String getVmVendor() { return getString(vmVendor); }
  public void setVmVendor(String v) { setString(vmVendor, v, null); }

  public static final Property vmVersion = newProperty(3, "", null);
  public String getVmVersion() { return getString(vmVersion); }
  public void setVmVersion(String v) { setString(vmVersion, v, null); }

  public static final Property isVmUnspecified = newProperty(3, false, null);
  public boolean getIsVmUnspecified() { return getBoolean(isVmUnspecified); }
  public void setIsVmUnspecified(boolean v) { setBoolean(isVmUnspecified, v, null); }

  // Keyed by escaped part names; load fills it with BGenericPart values, and isFips and
  // getPartDescription read it back.
  public static final Property parts = newProperty(3, new BVector(), null);
  public BVector getParts() { return (BVector)get(parts); }
  public void setParts(BVector v) { set(parts, v, null); }

  public static final Property isDirty = newProperty(3, true, null);
  public boolean getIsDirty() { return getBoolean(isDirty); }
  public void setIsDirty(boolean v) { setBoolean(isDirty, v, null); }

  // Keyed by raw servlet names with a BString of the same name as each value; supportsServlet
  // checks only the key.
  public static final Property servletNames = newProperty(3, new BVector(), null);
  public BVector getServletNames() { return (BVector)get(servletNames); }
  public void setServletNames(BVector v) { set(servletNames, v, null); }

  public static final Property maxStations = newProperty(3, 1, null);
  public int getMaxStations() { return getInt(maxStations); }
  public void setMaxStations(int v) { setInt(maxStations, v, null); }

  public static final Property maxSedonaApps = newProperty(3, 1, null);
  public int getMaxSedonaApps() { return getInt(maxSedonaApps); }
  public void setMaxSedonaApps(int v) { setInt(maxSedonaApps, v, null); }

  public static final Property numCpus = newProperty(3, 1, null);
  public int getNumCpus() { return getInt(numCpus); }
  public void setNumCpus(int v) { setInt(numCpus, v, null); }

  public static final Property currentCpuUsage = newProperty(3, -1, null);
  public int getCurrentCpuUsage() { return getInt(currentCpuUsage); }
  public void setCurrentCpuUsage(int v) { setInt(currentCpuUsage, v, null); }

  public static final Property overallCpuUsage = newProperty(3, -1, null);
  public int getOverallCpuUsage() { return getInt(overallCpuUsage); }
  public void setOverallCpuUsage(int v) { setInt(overallCpuUsage, v, null); }

  public static final Property totalPhysicalMemory = newProperty(3, -1, null);
  public int getTotalPhysicalMemory() { return getInt(totalPhysicalMemory); }
  public void setTotalPhysicalMemory(int v) { setInt(totalPhysicalMemory, v, null); }

  public static final Property freePhysicalMemory = newProperty(3, -1, null);
  public int getFreePhysicalMemory() { return getInt(freePhysicalMemory); }
  public void setFreePhysicalMemory(int v) { setInt(freePhysicalMemory, v, null); }

  public static final Property filesystemAttributes = newProperty(3, new BVector(), null);
  public BVector getFilesystemAttributes() { return (BVector)get(filesystemAttributes); }
  public void setFilesystemAttributes(BVector v) { set(filesystemAttributes, v, null); }

  public static final Property timezoneDayModeSupport = newProperty(3, BDstSupportLevel.none, null);
  public BDstSupportLevel getTimezoneDayModeSupport() { return (BDstSupportLevel)get(timezoneDayModeSupport); }
  public void setTimezoneDayModeSupport(BDstSupportLevel v) { set(timezoneDayModeSupport, v, null); }

  // Starts restricted; only loadServletsInfo changes it, and hasFullAccess reads it.
  public static final Property accessLevel = newProperty(3, BDaemonAccessLevel.restricted, null);
  public BDaemonAccessLevel getAccessLevel() { return (BDaemonAccessLevel)get(accessLevel); }
  public void setAccessLevel(BDaemonAccessLevel v) { set(accessLevel, v, null); }

  public static final Property allowStationRestart = newProperty(3, true, null);
  public boolean getAllowStationRestart() { return getBoolean(allowStationRestart); }
  public void setAllowStationRestart(boolean v) { setBoolean(allowStationRestart, v, null); }

  public static final Property failureRebootLimit = newProperty(3, 3, null);
  public int getFailureRebootLimit() { return getInt(failureRebootLimit); }
  public void setFailureRebootLimit(int v) { setInt(failureRebootLimit, v, null); }

  public static final Property failureRebootLimitPeriod = newProperty(3, BRelTime.HOUR, null);
  public BRelTime getFailureRebootLimitPeriod() { return (BRelTime)get(failureRebootLimitPeriod); }
  public void setFailureRebootLimitPeriod(BRelTime v) { set(failureRebootLimitPeriod, v, null); }

  public static final Property configDistFileName = newProperty(3, "nre-config-*.dist", null);
  public String getConfigDistFileName() { return getString(configDistFileName); }
  public void setConfigDistFileName(String v) { setString(configDistFileName, v, null); }

  public static final Property isNpsdk = newProperty(3, false, null);
  public boolean getIsNpsdk() { return getBoolean(isNpsdk); }
  public void setIsNpsdk(boolean v) { setBoolean(isNpsdk, v, null); }

  public static final Property sedonaSupported = newProperty(3, false, null);
  public boolean getSedonaSupported() { return getBoolean(sedonaSupported); }
  public void setSedonaSupported(boolean v) { setBoolean(sedonaSupported, v, null); }

  public static final Property sedonaEnabled = newProperty(3, false, null);
  public boolean getSedonaEnabled() { return getBoolean(sedonaEnabled); }
  public void setSedonaEnabled(boolean v) { setBoolean(sedonaEnabled, v, null); }

  public static final Property niagaraStationsEnabled = newProperty(3, true, null);
  public boolean getNiagaraStationsEnabled() { return getBoolean(niagaraStationsEnabled); }
  public void setNiagaraStationsEnabled(boolean v) { setBoolean(niagaraStationsEnabled, v, null); }

  public static final Property niagaraR2Supported = newProperty(3, false, null);
  public boolean getNiagaraR2Supported() { return getBoolean(niagaraR2Supported); }
  public void setNiagaraR2Supported(boolean v) { setBoolean(niagaraR2Supported, v, null); }

  public static final Property niagaraR2Enabled = newProperty(3, false, null);
  public boolean getNiagaraR2Enabled() { return getBoolean(niagaraR2Enabled); }
  public void setNiagaraR2Enabled(boolean v) { setBoolean(niagaraR2Enabled, v, null); }

  public static final Property sslSupported = newProperty(3, false, null);
  public boolean getSslSupported() { return getBoolean(sslSupported); }
  public void setSslSupported(boolean v) { setBoolean(sslSupported, v, null); }

  public static final Property sslSettings = newProperty(3, new BPlatformSSLSettings(), null);
  public BPlatformSSLSettings getSslSettings() { return (BPlatformSSLSettings)get(sslSettings); }
  public void setSslSettings(BPlatformSSLSettings v) { set(sslSettings, v, null); }

  // Each entry maps an escaped profile name to a BString holding a SupportLevel name, which
  // getSupportForRuntimeProfile converts with SupportLevel.valueOf.
  public static final Property supportedRuntimeProfilesVector = newProperty(3, new BVector(), null);
  public BVector getSupportedRuntimeProfilesVector() { return (BVector)get(supportedRuntimeProfilesVector); }
  public void setSupportedRuntimeProfilesVector(BVector v) { set(supportedRuntimeProfilesVector, v, null); }

  // Comma-separated RuntimeProfile names with no spaces, parsed by getEnabledRuntimeProfiles; load
  // rewrites it on every call.
  public static final Property enabledRuntimeProfileNames = newProperty(3, "rt,ux,wb,se,doc", null);
  public String getEnabledRuntimeProfileNames() { return getString(enabledRuntimeProfileNames); }
  public void setEnabledRuntimeProfileNames(String v) { setString(enabledRuntimeProfileNames, v, null); }

  public static final Property allowBrandChange = newProperty(3, false, null);
  public boolean getAllowBrandChange() { return getBoolean(allowBrandChange); }
  public void setAllowBrandChange(boolean v) { setBoolean(allowBrandChange, v, null); }

  public static final Property isLicenseReadonly = newProperty(3, false, null);
  public boolean getIsLicenseReadonly() { return getBoolean(isLicenseReadonly); }
  public void setIsLicenseReadonly(boolean v) { setBoolean(isLicenseReadonly, v, null); }

  public static final Property isSoftwareReadonly = newProperty(3, false, null);
  public boolean getIsSoftwareReadonly() { return getBoolean(isSoftwareReadonly); }
  public void setIsSoftwareReadonly(boolean v) { setBoolean(isSoftwareReadonly, v, null); }

  ////////////////////////////////////////////////////////////////
  // Topic accessors
  ////////////////////////////////////////////////////////////////

  public static final Topic hostPropertiesChanged = newTopic(0, null);
  // update passes null here, so listeners learn only that the host data changed, not which part.
  public void fireHostPropertiesChanged(BValue value) { fire(hostPropertiesChanged, value, null); }

  //region Type
  
  @Override
  public Type getType() { return TYPE; }
  // Registers this class with the Niagara type system; getType returns this object.
  public static final Type TYPE = Sys.loadType(BHostProperties.class);
  
  //endregion
}
