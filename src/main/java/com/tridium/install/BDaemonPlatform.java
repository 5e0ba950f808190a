/*
 * Mirrors one remote daemon host as a component whose read-only properties hold what the host
 * reports: identity, port, version, host parts, runtime profiles and feature flags. An instance
 * built with a session is the local source. init reads the session's host properties and copies
 * them into the properties here. doCheckSession uses shouldInitialize to rerun init whenever the
 * host's session timestamp changes or requestReload has set the invalid flag. getPart and
 * getPartCompat call checkSession first, then answer from the cached part properties, the
 * otherParts vector or the module list. An instance made with the no-argument constructor is a
 * proxy that never initializes, and getDaemonSession throws on it.
 */
package com.tridium.install;

import com.tridium.install.part.BArchPart;
import com.tridium.install.part.BBrandPart;
import com.tridium.install.part.BModelPart;
import com.tridium.install.part.BModulePart;
import com.tridium.install.part.BNrePart;
import com.tridium.install.part.BOsPart;
import com.tridium.install.part.BPart;
import com.tridium.install.part.BVmPart;
import com.tridium.nre.security.ModuleVerificationMode;
import com.tridium.nre.util.SupportLevel;
import com.tridium.platform.BPlatformSSLSettings;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BModuleContent;
import com.tridium.platform.daemon.DaemonTimeUtil;
import com.tridium.platform.daemon.file.BDaemonDirectoryStore;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BVector;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.BTypeSpec;
import javax.baja.xml.XElem;

/**
 * BDaemonPlatform is a managed representation of a remote daemon host.
 *
 */
@NiagaraType
@NiagaraProperties(
  {
    // Each property here is READONLY, and most are filled by init from the session's host
    // properties; until then the defaults below stand, and the TRANSIENT ones are also left out of
    // saved state.
    @NiagaraProperty(
      name = "hostId",
      type = "String",
      defaultValue = "",
      flags = Flags.READONLY
    ),
    @NiagaraProperty(
      name = "hostName",
      type = "String",
      defaultValue = "",
      flags = Flags.READONLY
    ),
    @NiagaraProperty(
      name = "port",
      type = "int",
      defaultValue = "-1",
      flags = Flags.READONLY
    ),
    @NiagaraProperty(
      name = "daemonVersion",
      type = "String",
      defaultValue = "unknown",
      flags = Flags.READONLY
    ),
    @NiagaraProperty(
      name = "archPart",
      type = "platform:ArchPart",
      defaultValue = "BArchPart.makeNull()",
      flags = Flags.READONLY
    ),
    @NiagaraProperty(
      name = "osPart",
      type = "platform:OsPart",
      defaultValue = "BOsPart.makeNull()",
      flags = Flags.READONLY
    ),
    @NiagaraProperty(
      name = "nrePart",
      type = "platform:NrePart",
      defaultValue = "BNrePart.makeNull()",
      flags = Flags.READONLY
    ),
    @NiagaraProperty(
      name = "brandPart",
      type = "platform:BrandPart",
      defaultValue = "BBrandPart.makeNull()",
      flags = Flags.READONLY
    ),
    @NiagaraProperty(
      name = "vmPart",
      type = "platform:VmPart",
      defaultValue = "BVmPart.makeNull()",
      flags = Flags.READONLY
    ),
    @NiagaraProperty(
      name = "modelPart",
      type = "platform:ModelPart",
      defaultValue = "BModelPart.makeNull()",
      flags = Flags.READONLY
    ),
    @NiagaraProperty(
      name = "moduleList",
      type = "platform:ModuleList",
      defaultValue = "new BModuleList()",
      flags = Flags.READONLY
    ),
    @NiagaraProperty(
      name = "otherParts",
      type = "baja:Vector",
      defaultValue = "new BVector()",
      flags = Flags.READONLY
    ),
    @NiagaraProperty(
      name = "moduleContent",
      type = "platform:ModuleContent",
      defaultValue = "BModuleContent.doc",
      flags = Flags.READONLY
    ),
    @NiagaraProperty(
      name = "stripLineNumbers",
      type = "boolean",
      defaultValue = "false",
      flags = Flags.READONLY
    ),
    @NiagaraProperty(
      name = "maxStations",
      type = "int",
      defaultValue = "1",
      flags = Flags.READONLY
    ),
    @NiagaraProperty(
      name = "maxSedonaApps",
      type = "int",
      defaultValue = "1",
      flags = Flags.READONLY
    ),
    @NiagaraProperty(
      name = "osTimeZone",
      type = "baja:TimeZone",
      defaultValue = "BTimeZone.NULL",
      flags = Flags.READONLY
    ),
    @NiagaraProperty(
      name = "allowStationRestart",
      type = "boolean",
      defaultValue = "true",
      flags = Flags.READONLY
    ),
    @NiagaraProperty(
      name = "configDistFileName",
      type = "String",
      defaultValue = "nre-config-*.dist",
      flags = Flags.TRANSIENT | Flags.READONLY
    ),
    @NiagaraProperty(
      name = "isNpsdk",
      type = "boolean",
      defaultValue = "false",
      flags = Flags.TRANSIENT | Flags.READONLY
    ),
    @NiagaraProperty(
      name = "sedonaSupported",
      type = "boolean",
      defaultValue = "false",
      flags = Flags.TRANSIENT | Flags.READONLY
    ),
    @NiagaraProperty(
      name = "sedonaEnabled",
      type = "boolean",
      defaultValue = "false",
      flags = Flags.TRANSIENT | Flags.READONLY
    ),
    @NiagaraProperty(
      name = "niagaraStationsEnabled",
      type = "boolean",
      defaultValue = "true",
      flags = Flags.TRANSIENT | Flags.READONLY
    ),
    @NiagaraProperty(
      name = "niagaraR2Supported",
      type = "boolean",
      defaultValue = "false",
      flags = Flags.TRANSIENT | Flags.READONLY
    ),
    @NiagaraProperty(
      name = "niagaraR2Enabled",
      type = "boolean",
      defaultValue = "false",
      flags = Flags.TRANSIENT | Flags.READONLY
    ),
    @NiagaraProperty(
      name = "platformSSLSupported",
      type = "boolean",
      defaultValue = "false",
      flags = Flags.TRANSIENT | Flags.READONLY
    ),
    @NiagaraProperty(
      name = "platformSSLSettings",
      type = "platform:PlatformSSLSettings",
      defaultValue = "new BPlatformSSLSettings()",
      flags = Flags.TRANSIENT | Flags.READONLY
    ),
    @NiagaraProperty(
      name = "supportedRuntimeProfilesVector",
      type = "baja:Vector",
      defaultValue = "new BVector()",
      flags = Flags.TRANSIENT | Flags.READONLY
    ),
    @NiagaraProperty(
      name = "enabledRuntimeProfileNames",
      type = "String",
      defaultValue = "rt,ux,wb,se,doc",
      flags = Flags.TRANSIENT | Flags.READONLY
    ),
    @NiagaraProperty(
      name = "isNiagara4",
      type = "boolean",
      defaultValue = "true",
      flags = Flags.TRANSIENT | Flags.READONLY
    ),
    @NiagaraProperty(
      name = "preferredVerificationMode",
      type = "String",
      defaultValue = "ModuleVerificationMode.noPreference.name()",
      flags = Flags.READONLY
    ),
    @NiagaraProperty(name = "allowBrandChange", type = "boolean", defaultValue = "false", flags = Flags.READONLY),
    @NiagaraProperty(name = "isLicenseReadonly", type = "boolean", defaultValue = "false", flags = Flags.READONLY),
    @NiagaraProperty(name = "isSoftwareReadonly", type = "boolean", defaultValue = "false", flags = Flags.READONLY)
  })
@NiagaraAction(
  name = "checkSession",
  flags = Flags.HIDDEN
)
public abstract class BDaemonPlatform
  extends BComponent
{
/*- ------------------------------------------------------------ -*/
/*- AUTO-GENERATED NIAGARAPROPERTY LIST began                    -*/
/*- ------------------------------------------------------------ -*/

//region > Properties

//region  Property "hostId"

  public String getHostId()
  {
    return getString(hostId);
  }

  public void setHostId(String v)
  {
    setString(hostId, v, null);
  }

  // Stays empty until init copies the host id from the session's host properties.
  public static final Property hostId = newProperty(Flags.READONLY, "", null);

//endregion Property "hostId"

//region  Property "hostName"

  public String getHostName()
  {
    return getString(hostName);
  }

  public void setHostName(String v)
  {
    setString(hostName, v, null);
  }

  public static final Property hostName = newProperty(Flags.READONLY, "", null);

//endregion Property "hostName"

//region  Property "port"

  public int getPort()
  {
    return getInt(port);
  }

  public void setPort(int v)
  {
    setInt(port, v, null);
  }

  // The default -1 stands until init stores either the host's reported HTTP port or, when that is
  // -1, the port the session connected to.
  public static final Property port = newProperty(Flags.READONLY, -1, null);

//endregion Property "port"

//region  Property "daemonVersion"

  public String getDaemonVersion()
  {
    return getString(daemonVersion);
  }

  public void setDaemonVersion(String v)
  {
    setString(daemonVersion, v, null);
  }

  // Holds "unknown" until init copies the daemon version reported by the host.
  public static final Property daemonVersion = newProperty(Flags.READONLY, "unknown", null);

//endregion Property "daemonVersion"

//region  Property "archPart"

  public BArchPart getArchPart()
  {
    return (BArchPart)get(archPart);
  }

  public void setArchPart(BArchPart v)
  {
    set(archPart, v, null);
  }

  // Starts as a null part; getPartCompat skips null parts by checking isNull before matching
  // names.
  public static final Property archPart = newProperty(Flags.READONLY, BArchPart.makeNull(), null);

//endregion Property "archPart"

//region  Property "osPart"

  public BOsPart getOsPart()
  {
    return (BOsPart)get(osPart);
  }

  public void setOsPart(BOsPart v)
  {
    set(osPart, v, null);
  }

  public static final Property osPart = newProperty(Flags.READONLY, BOsPart.makeNull(), null);

//endregion Property "osPart"

//region  Property "nrePart"

  public BNrePart getNrePart()
  {
    return (BNrePart)get(nrePart);
  }

  public void setNrePart(BNrePart v)
  {
    set(nrePart, v, null);
  }

  public static final Property nrePart = newProperty(Flags.READONLY, BNrePart.makeNull(), null);

//endregion Property "nrePart"

//region  Property "brandPart"

  public BBrandPart getBrandPart()
  {
    return (BBrandPart)get(brandPart);
  }

  public void setBrandPart(BBrandPart v)
  {
    set(brandPart, v, null);
  }

  public static final Property brandPart = newProperty(Flags.READONLY, BBrandPart.makeNull(), null);

//endregion Property "brandPart"

//region  Property "vmPart"

  public BVmPart getVmPart()
  {
    return (BVmPart)get(vmPart);
  }

  public void setVmPart(BVmPart v)
  {
    set(vmPart, v, null);
  }

  // init leaves this as one of three values: a no-argument BVmPart when the host reports the VM as
  // unspecified, a null part when the VM name is "unknown", or a named part with vendor and
  // version. getPartCompat tests it without an isNull check and only after otherParts.
  public static final Property vmPart = newProperty(Flags.READONLY, BVmPart.makeNull(), null);

//endregion Property "vmPart"

//region  Property "modelPart"

  public BModelPart getModelPart()
  {
    return (BModelPart)get(modelPart);
  }

  public void setModelPart(BModelPart v)
  {
    set(modelPart, v, null);
  }

  public static final Property modelPart = newProperty(Flags.READONLY, BModelPart.makeNull(), null);

//endregion Property "modelPart"

//region  Property "moduleList"

  public BModuleList getModuleList()
  {
    return (BModuleList)get(moduleList);
  }

  public void setModuleList(BModuleList v)
  {
    set(moduleList, v, null);
  }

  // init does not fill this list. Each module-type lookup in getPart, getPartCompat and
  // getSingleModulePart calls its init with the listener and then asks it for the part by name.
  public static final Property moduleList = newProperty(Flags.READONLY, new BModuleList(), null);

//endregion Property "moduleList"

//region  Property "otherParts"

  public BVector getOtherParts()
  {
    return (BVector)get(otherParts);
  }

  public void setOtherParts(BVector v)
  {
    set(otherParts, v, null);
  }

  // init empties this vector and refills it with copies of the session's parts, keeping their slot
  // names; lookups use SlotPath.escape(name) as the key.
  public static final Property otherParts = newProperty(Flags.READONLY, new BVector(), null);

//endregion Property "otherParts"

//region  Property "moduleContent"

  public BModuleContent getModuleContent()
  {
    return (BModuleContent)get(moduleContent);
  }

  public void setModuleContent(BModuleContent v)
  {
    set(moduleContent, v, null);
  }

  public static final Property moduleContent = newProperty(Flags.READONLY, BModuleContent.doc, null);

//endregion Property "moduleContent"

//region  Property "stripLineNumbers"

  public boolean getStripLineNumbers()
  {
    return getBoolean(stripLineNumbers);
  }

  public void setStripLineNumbers(boolean v)
  {
    setBoolean(stripLineNumbers, v, null);
  }

  public static final Property stripLineNumbers = newProperty(Flags.READONLY, false, null);

//endregion Property "stripLineNumbers"

//region  Property "maxStations"

  public int getMaxStations()
  {
    return getInt(maxStations);
  }

  public void setMaxStations(int v)
  {
    setInt(maxStations, v, null);
  }

  public static final Property maxStations = newProperty(Flags.READONLY, 1, null);

//endregion Property "maxStations"

//region  Property "maxSedonaApps"

  public int getMaxSedonaApps()
  {
    return getInt(maxSedonaApps);
  }

  public void setMaxSedonaApps(int v)
  {
    setInt(maxSedonaApps, v, null);
  }

  public static final Property maxSedonaApps = newProperty(Flags.READONLY, 1, null);

//endregion Property "maxSedonaApps"

//region  Property "osTimeZone"

  public BTimeZone getOsTimeZone()
  {
    return (BTimeZone)get(osTimeZone);
  }

  public void setOsTimeZone(BTimeZone v)
  {
    set(osTimeZone, v, null);
  }

  // Keeps BTimeZone.NULL unless DaemonTimeUtil returns a non-null zone during init; a later null
  // result leaves the previous zone in place.
  public static final Property osTimeZone = newProperty(Flags.READONLY, BTimeZone.NULL, null);

//endregion Property "osTimeZone"

//region  Property "allowStationRestart"

  public boolean getAllowStationRestart()
  {
    return getBoolean(allowStationRestart);
  }

  public void setAllowStationRestart(boolean v)
  {
    setBoolean(allowStationRestart, v, null);
  }

  public static final Property allowStationRestart = newProperty(Flags.READONLY, true, null);

//endregion Property "allowStationRestart"

//region  Property "configDistFileName"

  public String getConfigDistFileName()
  {
    return getString(configDistFileName);
  }

  public void setConfigDistFileName(String v)
  {
    setString(configDistFileName, v, null);
  }

  // Overwritten on each init with the host's reported config dist file name; the pattern shown is
  // only the default.
  public static final Property configDistFileName = newProperty(Flags.TRANSIENT | Flags.READONLY,
                                                                "nre-config-*.dist", null);

//endregion Property "configDistFileName"

//region  Property "isNpsdk"

  public boolean getIsNpsdk()
  {
    return getBoolean(isNpsdk);
  }

  public void setIsNpsdk(boolean v)
  {
    setBoolean(isNpsdk, v, null);
  }

  public static final Property isNpsdk = newProperty(Flags.TRANSIENT | Flags.READONLY, false, null);

//endregion Property "isNpsdk"

//region  Property "sedonaSupported"

  public boolean getSedonaSupported()
  {
    return getBoolean(sedonaSupported);
  }

  public void setSedonaSupported(boolean v)
  {
    setBoolean(sedonaSupported, v, null);
  }

  public static final Property sedonaSupported = newProperty(Flags.TRANSIENT | Flags.READONLY,
                                                             false, null);

//endregion Property "sedonaSupported"

//region  Property "sedonaEnabled"

  public boolean getSedonaEnabled()
  {
    return getBoolean(sedonaEnabled);
  }

  public void setSedonaEnabled(boolean v)
  {
    setBoolean(sedonaEnabled, v, null);
  }

  public static final Property sedonaEnabled = newProperty(Flags.TRANSIENT | Flags.READONLY,
                                                           false, null);

//endregion Property "sedonaEnabled"

//region  Property "niagaraStationsEnabled"

  public boolean getNiagaraStationsEnabled()
  {
    return getBoolean(niagaraStationsEnabled);
  }

  public void setNiagaraStationsEnabled(boolean v)
  {
    setBoolean(niagaraStationsEnabled, v, null);
  }

  public static final Property niagaraStationsEnabled = newProperty(Flags.TRANSIENT | Flags.READONLY,
                                                                    true, null);

//endregion Property "niagaraStationsEnabled"

//region  Property "niagaraR2Supported"

  public boolean getNiagaraR2Supported()
  {
    return getBoolean(niagaraR2Supported);
  }

  public void setNiagaraR2Supported(boolean v)
  {
    setBoolean(niagaraR2Supported, v, null);
  }

  public static final Property niagaraR2Supported = newProperty(Flags.TRANSIENT | Flags.READONLY,
                                                                false, null);

//endregion Property "niagaraR2Supported"

//region  Property "niagaraR2Enabled"

  public boolean getNiagaraR2Enabled()
  {
    return getBoolean(niagaraR2Enabled);
  }

  public void setNiagaraR2Enabled(boolean v)
  {
    setBoolean(niagaraR2Enabled, v, null);
  }

  public static final Property niagaraR2Enabled = newProperty(Flags.TRANSIENT | Flags.READONLY,
                                                              false, null);

//endregion Property "niagaraR2Enabled"

//region  Property "platformSSLSupported"

  public boolean getPlatformSSLSupported()
  {
    return getBoolean(platformSSLSupported);
  }

  public void setPlatformSSLSupported(boolean v)
  {
    setBoolean(platformSSLSupported, v, null);
  }

  public static final Property platformSSLSupported = newProperty(Flags.TRANSIENT | Flags.READONLY, false, null);

//endregion Property "platformSSLSupported"

//region  Property "platformSSLSettings"

  public BPlatformSSLSettings getPlatformSSLSettings()
  {
    return (BPlatformSSLSettings)get(platformSSLSettings);
  }

  public void setPlatformSSLSettings(BPlatformSSLSettings v)
  {
    set(platformSSLSettings, v, null);
  }

  // Replaced only when the host reports SSL as supported; otherwise init leaves whatever settings
  // were here before.
  public static final Property platformSSLSettings = newProperty(Flags.TRANSIENT | Flags.READONLY,
                                                                 new BPlatformSSLSettings(), null);

//endregion Property "platformSSLSettings"

//region  Property "supportedRuntimeProfilesVector"

  public BVector getSupportedRuntimeProfilesVector()
  {
    return (BVector)get(supportedRuntimeProfilesVector);
  }

  public void setSupportedRuntimeProfilesVector(BVector v)
  {
    set(supportedRuntimeProfilesVector, v, null);
  }

  // Maps escaped runtime profile names to values whose text is a SupportLevel name;
  // getSupportForRuntimeProfile reads it.
  public static final Property supportedRuntimeProfilesVector = newProperty(Flags.TRANSIENT | Flags.READONLY, new BVector(), null);

//endregion Property "supportedRuntimeProfilesVector"

//region  Property "enabledRuntimeProfileNames"

  public String getEnabledRuntimeProfileNames()
  {
    return getString(enabledRuntimeProfileNames);
  }

  public void setEnabledRuntimeProfileNames(String v)
  {
    setString(enabledRuntimeProfileNames, v, null);
  }

  // Comma-separated list parsed by getEnabledRuntimeProfiles; each token must be the exact name of
  // a RuntimeProfile constant.
  public static final Property enabledRuntimeProfileNames = newProperty(Flags.TRANSIENT | Flags.READONLY, "rt,ux,wb,se,doc", null);

//endregion Property "enabledRuntimeProfileNames"

//region  Property "isNiagara4"

  public boolean getIsNiagara4()
  {
    return getBoolean(isNiagara4);
  }

  public void setIsNiagara4(boolean v)
  {
    setBoolean(isNiagara4, v, null);
  }

  public static final Property isNiagara4 = newProperty(Flags.TRANSIENT | Flags.READONLY, true, null);

//endregion Property "isNiagara4"

//region  Property "preferredVerificationMode"

  public String getPreferredVerificationMode()
  {
    return getString(preferredVerificationMode);
  }

  public void setPreferredVerificationMode(String v)
  {
    setString(preferredVerificationMode, v, null);
  }

  // Stores the name of a ModuleVerificationMode constant, not the constant itself; only
  // loadPreferredVerificationMode writes it.
  public static final Property preferredVerificationMode = newProperty(Flags.READONLY, ModuleVerificationMode.noPreference.name(), null);

//endregion Property "preferredVerificationMode"

//region  Property "allowBrandChange"

  public boolean getAllowBrandChange()
  {
    return getBoolean(allowBrandChange);
  }

  public void setAllowBrandChange(boolean v)
  {
    setBoolean(allowBrandChange, v, null);
  }

  public static final Property allowBrandChange = newProperty(Flags.READONLY, false, null);

//endregion Property "allowBrandChange"

//region  Property "isLicenseReadonly"

  public boolean getIsLicenseReadonly()
  {
    return getBoolean(isLicenseReadonly);
  }

  public void setIsLicenseReadonly(boolean v)
  {
    setBoolean(isLicenseReadonly, v, null);
  }

  public static final Property isLicenseReadonly = newProperty(Flags.READONLY, false, null);

//endregion Property "isLicenseReadonly"

//region  Property "isSoftwareReadonly"

  public boolean getIsSoftwareReadonly()
  {
    return getBoolean(isSoftwareReadonly);
  }

  public void setIsSoftwareReadonly(boolean v)
  {
    setBoolean(isSoftwareReadonly, v, null);
  }

  public static final Property isSoftwareReadonly = newProperty(Flags.READONLY, false, null);

//endregion Property "isSoftwareReadonly"

//endregion Properties

//region > Actions

//region  Action "checkSession"

  public void checkSession()
  {
    // Fires the hidden action slot. The one-argument checkSession(listener) is a separate plain
    // method that runs doCheckSession directly.
    invoke(checkSession, null, null);
  }

  public static final Action checkSession = newAction(Flags.HIDDEN, null);

//endregion Action "checkSession"

//endregion Actions

//region > Types

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BDaemonPlatform.class);

//endregion Types

/*- ------------------------------------------------------------ -*/
/*- AUTO-GENERATED NIAGARAPROPERTY LIST ended                    -*/
/*- ------------------------------------------------------------ -*/

  /**
   *  Dummy constructor used by deserialization.
   */
  public BDaemonPlatform()
  {
  }  

  /**
   * Constructeur
   *
   * @param session a session with the corresponding daemon
   */
  public BDaemonPlatform(BDaemonSession session)
  {
    // Keeping the session and setting localInstance marks this object as the one that reads the
    // host. getDaemonSession and shouldInitialize both depend on that flag.
    this.session = session;
    this.localInstance = true;
  }

//////////////////////////////////////////////////////////////////
// Methods
//////////////////////////////////////////////////////////////////

  /**
   *  Permet de retourner un objet part provenant du daemon,
   * à travers une session.
   *
   * @param partName Nom de la part à retourner.
   *
   * @param partType Le type de la part à retourner.
   *
   * @see BPart
   */
  public final BPart getPart(String partName, BTypeSpec partType)
  {
    // Delegates with no listener. ConnectException and AuthenticationException are wrapped in
    // BajaRuntimeException, and runtime exceptions are rethrown as they are, so callers need no
    // throws clause.
    try
    {
      return getPart(partName, partType, null);
    }
    catch (RuntimeException re) { throw re; }
    catch (Exception e) { throw new BajaRuntimeException(e); }
  }

  /**
   *  Permet de retourner un objet part provenant du daemon.
   *
   * @param part Instance de BPart servant d'exemple
   *      pour la requête.
   *
   * @see BPart
   */
  public final BPart getPart(BPart part)
  {
    // Uses the given part only as a query template: its name and type spec select the host's
    // matching part, which is returned instead of the argument.
    return getPart(part.getPartName(), part.getType().getTypeSpec());
  }

  /**
   *  Permet de retourner un objet part provenant du daemon.
   *
   * @param depend Instance de BDependency appropriée.
   *
   * @see BPart
   */
  public final BPart getPart(BDependency depend)
  {
    // Queries by the dependency's part name and type spec; if that spec is null, the
    // three-argument getPart falls back to the name-only search in getPartCompat.
    return getPart(depend.getPartName(), depend.getPartTypeSpec());
  }

  /**
   *  Gives an ordered set of the enabled RuntimeProfiles for the host.
   *
   * @return an ordered set of the enabled RuntimeProfiles for the host.
   */
  public Set<RuntimeProfile> getEnabledRuntimeProfiles()
  {
    // A TreeSet keeps the profiles in RuntimeProfile's natural order and collapses repeated names.
    // For example, "wb,rt,wb" gives a set of two profiles.
    Set<RuntimeProfile> allowedRuntimeProfiles = new TreeSet<>();
    // The split does no trimming, so a token such as " ux" with a leading space does not match a
    // profile constant, and valueOf then fails.
    for (String profileName : getEnabledRuntimeProfileNames().split(","))
    {
      allowedRuntimeProfiles.add(RuntimeProfile.valueOf(profileName));
    }
    return allowedRuntimeProfiles;
  }

  public final boolean allowsProfile(RuntimeProfile profile)
  {
    // Hosts that are not Niagara 4 allow every profile. Otherwise the profile must appear in the
    // enabled names; with the default list, rt is allowed and any profile not named there is
    // refused.
    return !getIsNiagara4() || getEnabledRuntimeProfiles().contains(profile);
  }

  public final SupportLevel getSupportForRuntimeProfile(RuntimeProfile profile)
  {
    // Looks the profile up by its escaped name. A missing entry means unsupported; otherwise the
    // stored value's text is parsed with SupportLevel.valueOf, so that text must match a
    // SupportLevel constant exactly.
    Property prop = getSupportedRuntimeProfilesVector().getProperty(SlotPath.escape(profile.name()));
    if (prop == null)
    {
      return SupportLevel.unsupported;
    }
    return SupportLevel.valueOf(getSupportedRuntimeProfilesVector().get(prop).toString());
  }

  public final BDaemonSession getDaemonSession()
  {
    // Proxy instances hold no usable session, so any path that needs the host (init,
    // loadPreferredVerificationMode, shouldInitialize) fails here instead of acting on a null or
    // foreign session.
    if (!localInstance)
    {
      throw new IllegalStateException("illegal call on proxy instance of BDaemonPlatform");
    }
    return session;
  }

  /**
   *  Permet de vérifier si une part fournit par le daemon s'accomode
   * d'une dépendance.
   *
   * @see BDependency
   */
  public boolean meets(BDependency depend)
  {
    // getPart may throw BajaRuntimeException when the host can't be reached or authentication
    // fails; a missing part counts as not meeting the dependency.
    BPart candidate = getPart(depend);
    return candidate != null && candidate.meets(depend);
  }

  /**
   *  Fait une requête au daemon via la session
   * et initialise le contenu du platform selon la réponse.
   */
  protected final void init()
    throws ConnectException, AuthenticationException
  {
    // Same load as init(listener), with no listener to report progress to.
    init(null);
  }

  /**
   * Initialize the BDaemonPlatform and store the Platform data in it based on
   * the data from the daemon.
   */
  protected void init(DaemonSessionTaskListener listener)
    throws ConnectException, AuthenticationException
  {
    // Throws for a proxy instance. A local instance with no session returns without loading
    // anything and without clearing sessionInvalid.
    BDaemonSession session = getDaemonSession();
    if (session == null)
      return;
    // A blank host id means the host properties were never fully loaded, so they are reloaded
    // before any value is read from them.
    if (session.getHostProperties().getHostId().trim().length() == 0)
      session.reloadHostProperties();

    try
    {
      // ConnectException and runtime exceptions pass through unchanged, and any other checked
      // exception is wrapped in BajaRuntimeException. A null zone leaves the current osTimeZone in
      // place.
      BTimeZone tz = DaemonTimeUtil.getOsTimeZone(session);
      if (tz != null)
        setOsTimeZone(tz);
    }
    catch (ConnectException | RuntimeException ee) { throw ee; }
    catch (Exception e) { throw new BajaRuntimeException(e); }

    // shouldInitialize later compares this timestamp with the session's current one. A difference
    // means the host's state changed, which forces another init.
    daemonTimestamp = session.getHostProperties().getSessionTimestamp();

    setModuleContent(session.getHostProperties().getModuleContent());

    setEnabledRuntimeProfileNames(session.getHostProperties().getEnabledRuntimeProfileNames());
    // Stores a copy so this component owns its own vector rather than the one held under the
    // session's host properties.
    setSupportedRuntimeProfilesVector((BVector) session.getHostProperties().getSupportedRuntimeProfilesVector().newCopy(true));
    setStripLineNumbers(session.getHostProperties().getStripLineNumbers());
    setMaxStations(session.getHostProperties().getMaxStations());
    setMaxSedonaApps(session.getHostProperties().getMaxSedonaApps());
    setIsNiagara4(session.getHostProperties().isNiagara4());
    setSedonaSupported(session.getHostProperties().getSedonaSupported());
    setSedonaEnabled(session.getHostProperties().getSedonaEnabled());
    setNiagaraStationsEnabled(session.getHostProperties().getNiagaraStationsEnabled());
    setAllowStationRestart(session.getHostProperties().getAllowStationRestart());
    setAllowBrandChange(session.getHostProperties().getAllowBrandChange());
    setIsLicenseReadonly(session.getHostProperties().getIsLicenseReadonly());
    setIsSoftwareReadonly(session.getHostProperties().getIsSoftwareReadonly());
    setNiagaraR2Supported(session.getHostProperties().getNiagaraR2Supported());
    // R2 counts as enabled only if all three checks pass: the host supports it, a directory store
    // for /niagara/niagaraR2 can be made, and the host reports it enabled. For example, supported
    // and enabled with no store gives false.
    boolean niagaraR2EnabledAndFound = false;
    if (session.getHostProperties().getNiagaraR2Supported())
    {
      BDaemonDirectoryStore store = BDaemonDirectoryStore.make(session.getFileSpace(), new FilePath("/niagara/niagaraR2"));
      if (store != null)
      {
        if (session.getHostProperties().getNiagaraR2Enabled())
        {
          niagaraR2EnabledAndFound = true;
        }
      }
    }
    setNiagaraR2Enabled(niagaraR2EnabledAndFound);
    setPlatformSSLSupported(session.getHostProperties().getSslSupported());
    if (session.getHostProperties().getSslSupported())
    {
      // A new settings object is built from the remote ones, so this component does not hold the
      // session's instance.
      BPlatformSSLSettings remoteSettings = session.getHostProperties().getSslSettings();
      setPlatformSSLSettings(new BPlatformSSLSettings(remoteSettings));
    }
    // The host name always comes from the session's remote host, not from the host properties.
    setHostName(session.getRemoteHost().getHostname());
    // Prefers the HTTP port the host reports. For example, a reported 443 is stored, while a
    // reported -1 falls back to the session's remote port.
    if (session.getHostProperties().getHttpPort() != -1)
      setPort(session.getHostProperties().getHttpPort());
    else
      setPort(session.getRemotePort());
    setDaemonVersion(session.getHostProperties().getDaemonVersion());

    setHostId(session.getHostProperties().getHostId());

    // The arch part takes only the host arch string; the second argument is left null here, as in
    // the other part constructors below.
    setArchPart(new BArchPart(session.getHostProperties().getHostArch(), null));
    // Three outcomes, checked in this order: unspecified VM gives an empty BVmPart, a VM name of
    // "unknown" gives a null part, and anything else builds a named part with vendor and version.
    if (session.getHostProperties().getIsVmUnspecified())
      setVmPart(new BVmPart());
    else if (session.getHostProperties().getVmName().equals("unknown"))
      setVmPart(BVmPart.makeNull());
    else
      setVmPart(
        new BVmPart(session.getHostProperties().getVmName(),
                    new BVersion(session.getHostProperties().getVmVendor(),
                    session.getHostProperties().getVmVersion()),
                    null
                   )
      );
    // The model part pairs the host's model name with its product name.
    setModelPart(new BModelPart(session.getHostProperties().getModelName(),
                                session.getHostProperties().getProductName(),
                                null
                               )
    );
    // The OS version has no vendor, and the installable flag comes straight from the host.
    setOsPart(new BOsPart(session.getHostProperties().getOsName(),
                          session.getHostProperties().getOsDesc(),
                          new BVersion(null, session.getHostProperties().getOsVersion()),
                          null,
                          session.getHostProperties().getOsInstallable()
             )
    );
    // The NRE part becomes a null part when the description is "unknown" or the name contains
    // "-???"; only otherwise is a named, versioned part built.
    if (session.getHostProperties().getNrePartDesc().equals("unknown") ||
        session.getHostProperties().getNrePartName().contains("-???"))
      setNrePart(BNrePart.makeNull());
    else
      setNrePart(new BNrePart(session.getHostProperties().getNrePartName(),
                              session.getHostProperties().getNrePartDesc(),
                              new BVersion(null,
                                           session.getHostProperties().getNrePartVersion()
                                          ),
                              null
                             )
      );
    // The brand part carries only the host's brand id.
    setBrandPart(new BBrandPart(session.getHostProperties().getBrandId(), null));

    // Clearing first drops parts the host no longer reports. Each part is copied because a value
    // parented under the session cannot also be added here.
    getOtherParts().removeAll();
    SlotCursor<Property> c = session.getHostProperties().getParts().getProperties();
    while (c.next())
    {
      getOtherParts().add(c.property().getName(), c.get().newCopy());
    }

    // Both values are transient and are refreshed on every init.
    setConfigDistFileName(session.getHostProperties().getConfigDistFileName());
    setIsNpsdk(session.getHostProperties().getIsNpsdk());

    // Reached only when every step above has completed; an exception earlier leaves the flag as it
    // was.
    sessionInvalid = false;  // call succeeded;
  }

  /**
   * Load the preferred ModuleVerificationMode which is defined by a Property in the !defaults property file on
   * the host.
   */
  public void loadPreferredVerificationMode()
  {
    // Throws for a proxy instance; a local instance with no session returns and leaves the stored
    // mode unchanged.
    final BDaemonSession session = getDaemonSession();
    if (session == null)
      return;

    // Every path that reaches the end stores a value. A missing file, an IO error or an
    // unrecognised value all leave noPreference; only a valid value changes it.
    ModuleVerificationMode sysPropertiesPref = ModuleVerificationMode.noPreference;
    // The path is resolved in the host's file space through the session, not on the local machine.
    final BIFile file = session.getFileSpace().findFile(new FilePath("!defaults/system.properties"));
    if (file != null)
    {
      try
      {
        final Properties properties = new Properties();
        // try-with-resources closes the stream even when load fails; that IOException is caught by
        // the outer handler.
        try (InputStream in = file.getInputStream())
        {
          properties.load(in);
        }
        final String verificationProp = properties.getProperty("niagara.moduleVerificationMode");
        if (verificationProp != null)
        {
          try
          {
            // valueOf needs an exact, case-sensitive match with a constant name; anything else is
            // logged and ignored.
            sysPropertiesPref = ModuleVerificationMode.valueOf(verificationProp);
          }
          catch (IllegalArgumentException e) // bad property value
          {
            LOGGER.warning("Invalid argument provided for niagara.moduleVerificationMode property: " +
                                verificationProp);
          }
        }
      }
      catch (IOException e)
      {
        LOGGER.warning("Error checking system.propetries for module verification mode: " + e.getMessage());
      }
    }
    // Stored as the constant's name to fit the String property.
    setPreferredVerificationMode(sysPropertiesPref.name());
  }

  /**
   *  Fait une requête auprès du daemon par session
   * pour s'assurer que le contenu du platform corresponde au daemon
   * distant et, en cas de conflit, remplace le contenu par les nouvelles informations.
   */
  public final void checkSession(DaemonSessionTaskListener listener)
    throws ConnectException, AuthenticationException
  {
    // Delegates directly to doCheckSession and does not go through the action slot.
    doCheckSession(listener);
  }

  public final void doCheckSession()
    throws ConnectException, AuthenticationException
  {
    doCheckSession(null);
  }

  /**
   * Check the session to make sure the session has been updated before making a request to the host.
   */
  public void doCheckSession(DaemonSessionTaskListener listener)
    throws ConnectException, AuthenticationException
  {
    // init runs only when shouldInitialize says the cached values are missing or stale, so
    // repeated calls against an unchanged host do not reload.
    if (shouldInitialize())
    {
      init(listener);
    }
  }

  /**
   * Check if the BDaemonPlatform needs to be (re)-initialized with info from the host before making a host request.
   *
   * @return true if the Properties of the BDaemonPlatform need to be loaded from the host, otherwise false
   */
  protected boolean shouldInitialize()
  {
    // False for proxies. For a local instance it is true in three cases: there is no session, the
    // host's session timestamp differs from the one saved by init, or requestReload has been
    // called. With no session, init then returns at once.
    return (localInstance &&
            (getDaemonSession() == null ||
             !getDaemonSession().getHostProperties().getSessionTimestamp().equals(daemonTimestamp) ||
             sessionInvalid));
  }

  /**
   * Request a reload/initialization of the data from the host on the next call made to the host.
   */
  public void requestReload()
  {
    // Only sets the flag; the reload happens in the next doCheckSession, and the flag is cleared
    // at the end of a successful init.
    this.sessionInvalid = true;
  }

  /**
   *  Fait une requête ciblée via la session, aux part du daemon.
   *
   * @param name Nom de la part à retourner.
   *
   * @param partType Le type de la part à retourner.
   */
  public BPart getPart(String name, BTypeSpec partType, DaemonSessionTaskListener listener)
    throws ConnectException, AuthenticationException
  {
    // Refreshes the cached properties first, so the lookups below see the host's current data.
    checkSession(listener);
    // With no type, the search goes by name alone across all parts.
    if (partType == null)
      return getPartCompat(name, listener);

    BPart candidate = null;

    // The type spec is compared for equality with each fixed part type, and the first match picks
    // that cached property. The module type is answered by the module list. Any other type is
    // looked up in otherParts by escaped name.
    if (partType.equals(BArchPart.TYPE.getTypeSpec()))
      candidate = getArchPart();
    else if (partType.equals(BOsPart.TYPE.getTypeSpec()))
      candidate = getOsPart();
    else if (partType.equals(BBrandPart.TYPE.getTypeSpec()))
      candidate = getBrandPart();
    else if (partType.equals(BModelPart.TYPE.getTypeSpec()))
      candidate = getModelPart();
    else if (partType.equals(BNrePart.TYPE.getTypeSpec()))
      candidate = getNrePart();
    else if (partType.equals(BVmPart.TYPE.getTypeSpec()))
      candidate = getVmPart();
    else if (partType.equals(BModulePart.TYPE.getTypeSpec()))
    {
      BModuleList moduleList = getModuleList();
      // The module list is asked to init with the listener on each module lookup before the named
      // part is read.
      moduleList.init(listener);
      return moduleList.getPart(name);
    }
    else
      candidate = (BPart)getOtherParts().get(SlotPath.escape(name));

    // A type match is not enough: the candidate's name must also match. For example, asking for
    // the OS type with a name the OS part does not match gives null.
    if (candidate == null || !candidate.matchesName(name))
      return null;

    return candidate;
  }

  public BPart getSingleModulePart(String name, DaemonSessionTaskListener listener)
    throws ConnectException, AuthenticationException
  {
    // Unlike getPart, this does not call checkSession first and works on whatever module list is
    // present.
    BModuleList moduleList = getModuleList();
    // Shortcut only for the module named "baja" (any case) on a remote list: fetching that one
    // module avoids pulling the full module list.
    if (name != null && name.equalsIgnoreCase("baja") && moduleList instanceof BRemoteModuleList)
    {
      BRemoteModuleList remoteList = (BRemoteModuleList)moduleList;

      try
      {
        XElem[] modules = remoteList.fetchModules(name, null);
        // Only a single result is trusted; zero or several results are handed to the remote list
        // instead.
        if (modules.length == 1)
        {
          XElem module = modules[0];
          String moduleName = null;
          // Replaces module with its "module" child element and reads its name attribute. A part
          // is built from that element only if the child exists and its name is "baja", ignoring
          // case.
          if (module != null && ((module = module.elem("module")) != null) && (moduleName = module.get("name", null)) != null && moduleName.equalsIgnoreCase("baja"))
            return BModulePart.make(moduleName, module);
        }
        //else fall through to pull full module list
        remoteList.setModuleElems(modules);
      }
      catch (Exception e)
      {
        // fall through to pull full module list
      }
    }

    // fall through to get part from moduleList
    moduleList.init(listener);
    // Reached when the shortcut does not apply, found nothing or threw; the full list is
    // initialized and searched by name.
    return moduleList.getPart(name);
  }

  /**
   *  Fait des requêtes ciblée via la session, aux part du daemon.
   *
   * @param name Nom de la part à retourner.
   */
  protected BPart getPartCompat(String name, DaemonSessionTaskListener listener)
    throws ConnectException, AuthenticationException
  {
    // Search order: arch, OS, brand, model and NRE parts, each skipped if null, then otherParts,
    // then the VM part, and last the module list. The first match wins, so a name matching two
    // parts returns the earlier one.
    if (!getArchPart().isNull() && getArchPart().matchesName(name))
      return getArchPart();
    else if (!getOsPart().isNull() && getOsPart().matchesName(name))
      return getOsPart();
    else if (!getBrandPart().isNull() && getBrandPart().matchesName(name))
      return getBrandPart();
    else if (!getModelPart().isNull() && getModelPart().matchesName(name))
      return getModelPart();
    else if (!getNrePart().isNull() && getNrePart().matchesName(name))
      return getNrePart();

    BPart part = (BPart)getOtherParts().get(SlotPath.escape(name));
    if (part != null)
      return part;

    // The VM part is tested without an isNull check, after otherParts, so a part in otherParts
    // with the same name wins over it.
    if (getVmPart().matchesName(name))
      return getVmPart();

    // Module parts are reached only when no host part matched, which avoids initializing the
    // module list for names that a host part already answers.
    getModuleList().init(listener);
    return getModuleList().getPart(name);
  }

  public BIcon getIcon()
  { 
    // Created on first request; the field is static, so every instance returns the same icon.
    if (icon == null)
    {
      icon = BIcon.std("daemon.png");
    }
    return icon;
  }

  public String getNavDescription(Context cx)
  {
    // Fills the lexicon entry's first argument with the current host name, which is empty until
    // init has run.
    return getLexicon().getText("DaemonPlatform.navDescription", new Object[] { getHostName() });
  }

///////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////

  ///
  /// si le session a été invalidé son content ne correspond plus à ce du daemon.
  ///
  private boolean sessionInvalid = false;

  ///
  /// identifiant de session avec le daemon.
  ///
  private String daemonTimestamp;

  ///
  /// session avec le daemon.
  ///
  private BDaemonSession session;

  ///
  /// Flag indiquant l'instance de cet objet est la source des informations du daemon,
  /// ou n'est qu'un proxy pour la session.
  ///
  protected boolean localInstance = false;

  // Static and lazily filled by getIcon, so it is shared by all instances.
  private static BIcon icon;

  // Used by loadPreferredVerificationMode to log unreadable files and invalid mode values.
  private static Logger LOGGER = Logger.getLogger("platform");

}
