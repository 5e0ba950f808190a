package com.tridium.install.installable;

import com.tridium.crypto.core.bundle.CryptographicAlgorithmBundle;
import com.tridium.install.BDependency;
import com.tridium.install.BVersion;
import com.tridium.install.part.BNrePart;
import com.tridium.install.part.BOsPart;
import com.tridium.install.part.BPart;
import com.tridium.nre.auth.NativeAccount;
import com.tridium.nre.auth.UserAccount;
import com.tridium.nre.security.PBEEncodingInfo;
import com.tridium.nre.security.PBEEncodingKey;
import com.tridium.nre.security.SecretChars;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BModuleContent;
import com.tridium.platform.daemon.message.AccountManagementMessage;
import com.tridium.platform.daemon.message.AuthenticationInfoMessage;
import com.tridium.platform.daemon.message.CheckAuthenticationReadonlyMessage;
import com.tridium.platform.tcpip.BTcpIpHostSettings;
import com.tridium.platform.tcpip.BTcpIpPlatformService;
import com.tridium.platform.tcpip.TcpUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.baja.file.BIFile;
import javax.baja.nre.util.Array;
import javax.baja.platform.install.BVersionRelation;
import javax.baja.security.BIPasswordValidator;
import javax.baja.security.BPassword;
import javax.baja.security.PasswordEncodingContext;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.Version;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * DistributionManifest is a representational class for a <i>distribution.xml</i> file.
 *
 */
public class DistributionManifest extends BundleManifest
{
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /**
   * Construct a DistributionManifest with the passed in root XElem
   */
  private DistributionManifest(XElem rootElem)
    throws Exception
  {
    // The optional sections are cached after the super constructor sets rootElem. Any that are
    // absent stay null.
    super(rootElem);
    platformBogElem     = this.rootElem.elem("platform");
    platformTcpIpElem   = this.rootElem.elem("tcpIpSettings");
    platformUsersElem   = this.rootElem.elem("platformUsers");
  }

  /**
   * Construct a new blank DistributionManifest
   * <b>For internal use</b>
   */
  private DistributionManifest()
  {
  }

  public static DistributionManifest make()
  {
    // The blank instance leaves the section fields null and does not run the XElem constructor
    // path.
    return new DistributionManifest();
  }

  /**
   * Return a DistributionManifest instance created using the passed in InputStream 
   * to initialize the XElem for this manifest.
   *
   * @param in The InputStream used to initialize the manifest XElem
   * @return A DistributionManifest instance
   */
  public static DistributionManifest make(InputStream in)
    throws Exception
  {
    return make(in, true);
  }
  
  /**
   * Return a DistributionManifest instance created using the passed in InputStream 
   * to initialize the XElem for this manifest.
   *
   * @param in The InputStream used to initialize the manifest XElem
   * @param closeStream true to close the stream once parsed
   * @return A DistributionManifest instance
   */
  public static DistributionManifest make(InputStream in, boolean closeStream)
    throws Exception
  {
    // XParser closes the stream only when closeStream is true; otherwise the caller still owns it.
    return make(XParser.make(in).parse(closeStream));
  }
  
  /**
   * Return a DistributionManifest instance created using the passed in XElem
   *
   * @param rootElem The XElem used to initialize the manifest XElem
   * @return A DistributionManifest instance
   */
  public static DistributionManifest make(XElem rootElem)
    throws Exception
  {
    return new DistributionManifest(rootElem);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /**
   * Return true if we will be updating the daemon binaries
   */
  public boolean isDaemonBinaryUpdateRequired()
  {
    return rootElem.getb("updateDaemonBinaries", false);
  }
  
  /**
   * Set whether we will be updating the daemon binaries
   */
  public void setDaemonBinaryUpdateRequired(boolean value)
  {
    rootElem.setAttr("updateDaemonBinaries", String.valueOf(value));
  }

  /**
   * Return true to specify that we will not update the run-time while 
   * it is running
   */
  public boolean noRunningStation()
  {
    // Refusing to update running apps also implies refusing to update a running station, whatever
    // "noRunningStation" says.
    return noRunningApp() || rootElem.getb("noRunningStation", false);
  }

  /**
   * Set whether we can update the run-time while it is running
   */
  public void setNoRunningStation(boolean value)
  {
    rootElem.setAttr("noRunningStation", String.valueOf(value));
  }

  /**
   * Return true to specify that we will not update any applications while they are running
   */
  public boolean noRunningApp()
  {
    // The legacy "noStation" attribute is the fallback when "noRunningApp" is absent. The setter
    // writes both so that readers of either name agree.
    return rootElem.getb("noRunningApp", rootElem.getb("noStation", false));
  }

  /**
   * Set whether we can update application while they are running
   */
  public void setNoRunningApp(boolean value)
  {
    rootElem.setAttr("noRunningApp", String.valueOf(value));
    rootElem.setAttr("noStation", String.valueOf(value));
  }

  /**
   * Get the value of hostId if set in manifest attributes.  Return null if not.
   */
  public String getHostId()
  {
    return rootElem.get("hostId", null);
  }

  /**
   * Set the manifest's value for hostId.
   */
  public void setHostId(String hostId)
  {
    // A null hostId leaves any existing attribute untouched. It never clears the value.
    if (hostId != null) rootElem.setAttr("hostId", hostId);
  }
  
  /**
   * Return true if we will be updating the OS
   */
  public boolean isOsUpdateRequired()
  {
    return rootElem.getb("osInstall", false);
  }
  
  /**
   * Set whether we will be updating the OS
   */
  public void setOsUpdateRequired(boolean value)
  {
    rootElem.setAttr("osInstall", String.valueOf(value));
  }

  /**
   * Returns true if this is a standalone distribution, i.e. 
   * not used within a bundle.
   */
  public boolean isStandalone()
  {
    return rootElem.getb("standalone", false);
  }
  
  /**
   * Sets whether this is a standalone distribution, or not.
   */
  public void setIsStandalone(boolean value)
  {
    rootElem.setAttr("standalone", String.valueOf(value));
  }
  
  /** 
   * Return true if this distribution requires a reboot.
   */
  public boolean isRebootRequired()
  {
    return rootElem.getb("reboot", false);
  }

  /**
   * Set whether if this distribution requires a reboot.
   */
  public void setRebootRequired(boolean value)
  {
    rootElem.setAttr("reboot", String.valueOf(value));
  }
  
  /**
   * If true, {@link #getExclusions()} will return no default exclusions. By default
   * this is false, indicating that exclusions will always have a default set returned. For OS 
   * components, it will return an exclusion for the dendent build number. For nre-core
   * components it will return an exclusion for the dependent minor version. And for nre-config
   * components it will return exclusions for both of these components, so that a distribution
   * that updates nre-config as well nre-core and applicable OS components will remain cleanly
   * repeatable.
   */
  public boolean ignoreDefaultExclusions()
  {
    return rootElem.getb("ignoreDefaultExclusions", false);
  }

  /**
   * @see #ignoreDefaultExclusions()
   */
  public void setIgnoreDefaultExclusions(boolean value)
  {
    rootElem.setAttr("ignoreDefaultExclusions", String.valueOf(value));
  }

  /**
   * Shortcut variant for calling {@link #setUseAbsoluteElementPaths(boolean)}  by using a candidate
   * target {@link BOsPart}.  This is typically used when reading an installable's manifest entries
   * but not knowing if the rules apply, so completely deferring to the candidate target OS.
   */
  public void setTargetOs(BOsPart osPart)
  {
    // The OS part decides whether absolute element paths are used, so callers do not need to know
    // the rules in advance. A null osPart fails here.
    setUseAbsoluteElementPaths(osPart.allowGlobalFileAccess());
  }


  /**
   * @return the potentially null set module content tag that should have it's install flag set 
   * prior to any installation work.
   */
  public BModuleContent getUpdateModuleContent()
  {
    String tag  = rootElem.get("setInstallFlag", null);
    if(tag == null)
    {
      return null;
    }
    return BModuleContent.make(tag);
  }

  /**
   * Set module content tag that should have it's install flag set 
   * prior to any installation work.
   */
  public void setUpdateModuleContent(BModuleContent value)
  {
    // A null value fails here, because getTag is called on it. There is no way to clear the
    // attribute through this setter.
    rootElem.setAttr("setInstallFlag", value.getTag());
  }

  /**
   * Set the new time zone for the operating system.  A null
   * value is stored as the null time zone.
   */
  public void setNewOsTimeZone(BTimeZone value)
    throws Exception
  {
    // Storing BTimeZone.NULL explicitly means the getter decodes it back rather than treating the
    // attribute as absent.
    if (value==null) value=BTimeZone.NULL;
    rootElem.setAttr("osTimeZone", value.encodeToString()); 
  }

  /**
   * Get the new runtime profiles enabled string or null.
   * 
   * @return The runtime profiles string.  If the value isn't null
   * the OD should enable all of these profiles.  Otherwise
   * all profiles shipped with the OD should be enabled. 
   */
  public String getUpdatedRuntimeProfilesEnabled()
  {
    return rootElem.get("runtimeProfilesEnabled", null); 
  }
  
  /**
   * Set the runtime profiles enabled by this distribution.
   */
  public void setUpdatedRuntimeProfilesEnabled(String value)
  {
    rootElem.setAttr("runtimeProfilesEnabled", value); 
  }
  
  /**
   * Get the new time zone for the operating system.
   * 
   * @return BTimeZone instance for the new time zone, or the null
   * time zone if none is set or it cannot be decoded.
   */
  public BTimeZone getNewOsTimeZone()
  {
    String encoded=rootElem.get("osTimeZone", null);
    if (encoded==null) return BTimeZone.NULL;
    try
    {
      // The DEFAULT instance serves only as a decoder. An undecodable value degrades to NULL after
      // a stack trace and is not propagated.
      return (BTimeZone)BTimeZone.DEFAULT.decodeFromString(encoded); 
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return BTimeZone.NULL;
    }
  }
  
  /**
   * This method overrides {@link BundleManifest#getExclusions()} by returning a
   * collection of {@link BDependency} that will represent the exclusions for
   * deployment with this distribution.
   *
   * <p>
   * The exclusions are always returned using the following expression notion of:
   * <pre>
   * BInstallable exclusion = (subject <! exclusion);
   * </pre>
   * This means that only when the destination is strictly less that the exclusion
   * can the destination be a candidate subject of the resulting installation.
   * <p>
   *
   * By default this returns the base exclusions as well as the default exclusions.
   * For OS components, it will return an exclusion for the dendent build number.
   * For nre-core components it will return an exclusion for the dependent minor
   * version. And for nre-config components it will return exclusions for both of
   * these components, so that a distribution that updates nre-config as well nre-core
   * and applicable OS components will remain cleanly repeatable.
   */
  @Override
  public BDependency[] getExclusions()
  {
    Array<BDependency> result = new Array<>(BDependency.class);
    result.addAll(super.getExclusions());

    if (!ignoreDefaultExclusions())
    {
      // Only the first provided part is checked for OS and nre-core exclusions. When no part is
      // provided, only the nre-config exclusions can apply.
      BPart[] parts = getProvidedParts(null);
      if (parts.length > 0)
      {
        addDefaultOsExclusions(parts[0], result);
        addDefaultNreCoreExclusions(parts[0], result);
      }
      // This runs even when no parts are provided, because it reads the dependencies and not the
      // provided parts.
      addDefaultNreConfigExclusions(result);
    }

    // The base exclusions come first and the defaults follow them; trim returns the accumulated
    // entries as a plain array.
    return result.trim();
  }

  /**
   * Add a default OS component exclusions to the given array.
   */
  protected void addDefaultOsExclusions(BPart part, Array<BDependency> accum)
  {
    if (part.getType().equals(BOsPart.TYPE))
    {
      Version v = part.getVersion().getVendorVersion();
      // Parts named with these two prefixes are capped at the next minor version, not the next
      // major. A major of 1 always caps at 2.0, so 1.4 excludes 2.0 and later, and 3.5 excludes
      // 3.6 and later.
      if (part.getPartName().startsWith("qnx-jace") || part.getPartName().startsWith("tridium-qnx7"))
      {
        if (v.major() == 1)
        {
          accum.add(new BDependency(part.getPartName(),
              new BVersion(part.getVersion().getVendor(), "2.0"), part.getType().getTypeSpec()));
        }
        else if (v.size() >= 2)
        {
          accum.add(new BDependency(part.getPartName(),
              new BVersion(part.getVersion().getVendor(), v.major() + "." + (v.minor() + 1)),
              part.getType().getTypeSpec()));
        }
      }
      else if (v.size() >= 1)
      {
        accum.add(new BDependency(part.getPartName(),
            new BVersion(part.getVersion().getVendor(), String.valueOf(v.major()+1)),
            part.getType().getTypeSpec()));
      }
    }
  }

  /**
   * Add a default nre-core component exclusions to the given array.
   */
  protected void addDefaultNreCoreExclusions(BPart part, Array<BDependency> accum)
  {
    if (part.getType().equals(BNrePart.TYPE))
    {
      Version v = part.getVersion().getVendorVersion();
      // The part name is the wildcard "nre-core-*", so the exclusion covers every nre-core variant
      // and not just this part. For example, vendor version 9.2 excludes 9.3 and later.
      accum.add(new BDependency("nre-core-*", new BVersion(part.getVersion().getVendor(), v.major() + "." + (v.minor() + 1)), part.getType().getTypeSpec()));
    }
  }

  /**
   * Add a default nre-config component exclusions to the given array, derived
   * from its non-exact OS and nre-core dependencies.
   */
  protected void addDefaultNreConfigExclusions(Array<BDependency> accum)
  {
    if (getInstallableName().startsWith("nre-config"))
    {
      for (BDependency d : getDependencies())
      {
        // Only OS and nre-core dependencies with a non-exact relation produce exclusions; an exact
        // dependency already pins one version, so a ceiling above it would add nothing.
        if (d.getPartTypeSpec().equals(BOsPart.TYPE.getTypeSpec()) && d.getVersionRelation() != BVersionRelation.exact)
        {
          Version v = d.getVersion().getVendorVersion();
          // OS dependencies whose names fall outside these two prefixes produce no exclusion here,
          // unlike addDefaultOsExclusions, which bumps the major version for them.
          if (d.getPartName().startsWith("qnx-jace") || d.getPartName().startsWith("tridium-qnx7"))
          {
            if (v.major() == 1)
            {
              accum.add(new BDependency(d.getPartName(), new BVersion(d.getVersion().getVendor(), "2.0"), d.getPartTypeSpec()));
            }
            else if (v.size() >= 2)
            {
              accum.add(new BDependency(d.getPartName(), new BVersion(d.getVersion().getVendor(), v.major() + "." + (v.minor() + 1)), d.getPartTypeSpec()));
            }
          }
        }
        else if (d.getPartTypeSpec().equals(BNrePart.TYPE.getTypeSpec()) && d.getVersionRelation() != BVersionRelation.exact)
        {
          Version v = d.getVersion().getVendorVersion();
          accum.add(new BDependency("nre-core-*", new BVersion(d.getVersion().getVendor(), v.major() + "." + (v.minor() + 1)), d.getPartTypeSpec()));
        }
      }
    }
  }

  /**
   * Set the reversible encoding password for this manifest, or null for no reversible encoding. 
   * After to a call to this method with a non-null value, calls to getReversibleEncodingValidator()
   * should produce the value passed into this function as a parameter.
   * 
   * @param encodingInfo the pbe encoding password or null.
   */
  public void setPBEEncodingInfo(PBEEncodingInfo encodingInfo)
  {
    // All three attributes are removed first, so a null argument fully clears reversible encoding
    // and a non-null one never leaves stale values behind.
    rootElem.removeAttr("reversibleEncodingValidator");
    rootElem.removeAttr("reversibleEncodingIterationCount");
    rootElem.removeAttr("reversibleEncodingSalt");

    if(encodingInfo != null)
    {
      rootElem.addAttr("reversibleEncodingValidator", encodingInfo.getEncodedValidator());
      rootElem.addAttr("reversibleEncodingIterationCount", String.valueOf(encodingInfo.getEncodingIterationCount()));
      rootElem.addAttr("reversibleEncodingSalt", encodingInfo.getEncodingSaltHex());
    }
  }

  /**
   * Return the reversible encoding validator for this manifest, or null if no 
   * reversible encoding has been established.
   */
  public BIPasswordValidator getReversibleEncodingValidator()
    throws IOException
  {
    String encodedResult=rootElem.get("reversibleEncodingValidator", null); 
    if(encodedResult == null)
    {
      return null;
    }

    return (BPassword)BPassword.DEFAULT.decodeFromString(encodedResult);
  }

  /**
   * Return the PBE encoding info, or null if not available.
   */
  public PBEEncodingInfo getPBEEncodingInfo() throws IOException
  {
    String encodedValidator = rootElem.get("reversibleEncodingValidator", null);
    String encodingSaltHex = rootElem.get("reversibleEncodingSalt", null);
    int iterationCount = rootElem.geti("reversibleEncodingIterationCount", -1);

    // All three attributes must be present for the info to be usable. An iteration count of -1
    // signals a missing count, while 0 is still accepted.
    if((encodedValidator != null) && (encodingSaltHex != null) && (iterationCount >= 0))
    {
      return new PBEEncodingInfo(encodedValidator,
                                 encodingSaltHex,
                                 iterationCount,
                                 CryptographicAlgorithmBundle.getInstance("pbkdf2-sha256.1"));
    }
    return null;
  }

  /**
   * Given a pass phrase, construct a PBE key based on the information
   * in the encoding attributes. If no pbe information is available,
   * return null.
   */
  public PBEEncodingKey makePBEKey(SecretChars passPhrase) throws IOException
  {
    PBEEncodingInfo ei = getPBEEncodingInfo();
    return (ei == null) ? null : ei.makePBEKey(passPhrase);
  }

  /**
   * Given a base context, pass phrase and the information from the
   * encoding password about how it was encoded, create a new context
   * which can permit reversible encoding of secrets for this dist file.
   */
  public Context makeEncodingContext(Context base, SecretChars passPhrase) throws IOException
  {
    PBEEncodingKey pbeKey = makePBEKey(passPhrase);
    // Without PBE info the base context is returned unchanged, so secrets are not reversibly
    // encoded for this file.
    return (pbeKey == null) ? base : PasswordEncodingContext.updateForExternal(base, pbeKey);
  }


  /**
   * Return the platform xml used to set up the BOG layout
   * in the platform for this distribution.  Will return null if 
   * non specifed.  elem[0] will have the name of 'platform'. 
   *
   * @return The platform xml layout, or null if not set
   */
  public XElem getPlatformXml()
  {
    return platformBogElem;
  }
  
  /**
   * Set the platform xml to use for the BOG layout
   * in the plafrom for this distribution.  This will
   * completely replace the current platform xml.  It should
   * have a root name of 'platform'.
   *
   * @param value The new platform BOG xml file
   */
  public void setPlatformXml(XElem value)
  {
    // The old element is detached before the new one is attached, so the root never holds two
    // "platform" children.
    if (platformBogElem != null) rootElem.removeContent(platformBogElem);
    
    platformBogElem = value;
    // A null value is passed to addContent unguarded, unlike setPlatformUsersXml.
    rootElem.addContent(platformBogElem);
  }
  
  /**
   * Set the new platform BOG layout using the passed in BOG layout file.
   * The structure of the file should not be in the format of a .bog file,
   * but replace the root name with 'platform'.  If the root name is 'omitted'
   * in the BOG file, add in a "m" entry to set the module that should be installed.
   * For example:
   * 
   * <code>
   * <platform>
   *  <p n="m" t="sys:OsGroup" v="tridium=jaceOS"/>
   *  <p n="t" t="sys:ServerSettings" v="60"/>
   * </platform>
   * </code>
   * 
   * @param platformBogFile A file with the platform BOG layout.
   * @throws Exception if there is a problem wirting the file.
   */
  public void setPlatformBog(BIFile platformBogFile) throws Exception
  {
    setPlatformBog(platformBogFile, true);
  }
  
  /**
   * Set the new platform BOG layout using the passed in BOG layout file.
   * The structure of the file should not be in the format of a .bog file,
   * but replace the root name with 'platform'.  If the root name is 'omitted'
   * in the BOG file, add in a "m" entry to set the module that should be installed.
   * For example:
   * 
   * <code>
   * <platform>
   *  <p n="m" t="sys:OsGroup" v="tridium=jaceOS"/>
   *  <p n="t" t="sys:ServerSettings" v="60"/>
   * </platform>
   * </code>
   * 
   * @param platformBogFile A file with the platform BOG layout.
   * @param merge True to merge the file with the current platform layout 
   * or false to overwrite any existing settings.
   * @throws Exception if there is a problem wirting the file.
   */
  public void setPlatformBog(BIFile platformBogFile, boolean merge) throws Exception
  {
    XElem elem=new XElem("platform");
    // Only the non-merge case is marked, and an absent attribute means merge.
    if (!merge) elem.setAttr("merge", "false"); 
    
    InputStream platformBogIn=platformBogFile.getInputStream();
    // Only the first child of the parsed document is read, taken as the root of the BOG content.
    XElem platformBogElem;
    try
    {
      platformBogElem = XParser.make(platformBogIn).parse().elem(0);
    }
    finally
    {
      try { platformBogIn.close(); } catch (Exception e) { }
    }
    String moduleAttr=platformBogElem.get("m", null);
    String moduleSymbol=null;
    // The symbol before "=" becomes a type prefix, so "tridium=jaceOS" yields "tridium:", which is
    // then matched against the "t" attributes.
    if (moduleAttr!=null && moduleAttr.contains("="))
      moduleSymbol=moduleAttr.substring(0, moduleAttr.indexOf("="))+":";
    
    for (XElem bogEntryOrig : platformBogElem.elems("p"))
    {
      // Each entry is copied before it is changed, so the parsed source tree is left untouched.
      XElem bogEntry=bogEntryOrig.copy();
      
      //If we need a module, and see our first entry with the correct
      //scheme, add in the module definition.  If we attempt to add in
      //a module in some other entry, it will fail in the creation of
      //the new platform.xml file.
      if (moduleSymbol!=null)
      {
        String typeAttr=bogEntry.get("t", null);
        if (typeAttr!=null && typeAttr.startsWith(moduleSymbol)) 
        {
          bogEntry.addAttr("m", moduleAttr);
          // Clearing the symbol makes sure the module is attached only to the first matching
          // entry.
          moduleSymbol=null;
        }
      }
      
      elem.addContent(bogEntry);
    }
    
    setPlatformXml(elem);
  }
  

  /**
   * Get the lists of IP settings as they will be configured upon 
   * platform update.
   */
  public BTcpIpHostSettings getTcpIpSettings()
  {
    if (platformTcpIpElem == null) return null;
    
    BTcpIpHostSettings result=new BTcpIpHostSettings();
    TcpUtil.updateFields(result, platformTcpIpElem);
    return result;
  }
  
  /**
   * Set the lists of IP settings as they will be configured upon 
   * upon platform update.
   */
  public void setTcpIpSettings(BTcpIpHostSettings settings) throws Exception
  {
    // The old element is always detached first. A read-only settings object therefore removes the
    // element from the root while the field still points at the old one.
    if (platformTcpIpElem != null) rootElem.removeContent(platformTcpIpElem);
    if (settings == null) platformTcpIpElem = null;
    else if (!settings.getIsReadonly())
    {
      platformTcpIpElem=TcpUtil.getHostSettingsXml(settings);
      rootElem.addContent(platformTcpIpElem);
    }
  }
  
  /**
   * Set the lists of IP settings as they will be configured upon 
   * upon platform update using the tcpip settings from the local
   * host where this code is executing.
   */
  public void setStationTcpIpSettings() throws Exception
  {
    BTcpIpPlatformService platSvc=(BTcpIpPlatformService)Sys.getService(BTcpIpPlatformService.TYPE);
    // The service is polled so that the settings reflect the current host state before they are
    // copied.
    platSvc.poll();
    setTcpIpSettings(platSvc.getSettings());
  }
  
  /**
   * Set the lists of IP settings as they will be configured upon 
   * upon platform update using the tcpip settings from the remote
   * host of the given daemon session.
   */
  public void setDaemonTcpIpSettings(BDaemonSession session) throws Exception
  {
    BTcpIpHostSettings ipSettings=new BTcpIpHostSettings();
    TcpUtil.loadFromSession(ipSettings, session);
    setTcpIpSettings(ipSettings);
  }
  
  /**
   * Get the platform users as they will be configured upon
   * platform update.
   */
  public XElem getPlatformUsersXml()
  {
    return platformUsersElem;
  }
  
  /**
   * Set platform users as they will be configured upon
   * platform update.
   */
  public void setPlatformUsersXml(XElem value)
  {
    if (platformUsersElem != null) rootElem.removeContent(platformUsersElem);
    
    platformUsersElem = value;
    if (platformUsersElem != null)
      rootElem.addContent(platformUsersElem);
  }
  
  /**
   * Set the platform users as they should be configured upon
   * platform update
   */
  public void setPlatformUsers(BDaemonSession session)
    throws Exception
  {
    // Return right away if acctmgt is not supported
    if (! session.getHostProperties().supportsServlet("acctmgt"))
    {
      // A null element removes any users section, so the distribution leaves platform users alone.
      setPlatformUsersXml(null);
      return;
    }
    else
    {
      // check whether account management authentication is readonly
      boolean authReadonly = false;
      // Any failure while checking the read-only flag is swallowed and treated as not read-only.
      try
      {
        XElem authInfo = XParser.make(session.getInputStream(new CheckAuthenticationReadonlyMessage(), "text/xml")).parse();
        XElem authElem = authInfo.elem("auth");
        if (authElem != null)
          authReadonly = authElem.getb("readonly", false);
      }
      catch (Exception e) { }
      
      if (authReadonly)
      {
        setPlatformUsersXml(null);
        return;
      }
    }
    
    List<UserAccount> adminUsers = new ArrayList<>();
    
    // get the authentication info
    XElem authenticationInfo = XParser.make(session.getInputStream(new AuthenticationInfoMessage())).parse();
    XElem authElement = authenticationInfo.elem("auth");
    assert (authElement != null);
    
    // get the admin group
    XElem adminGroupElement = authElement.elem("admingroup");
    assert (adminGroupElement != null);
    // Names are compared in short form, because the group listing may use fully qualified names.
    String adminGroupName = NativeAccount.fullyQualifiedToUsername(adminGroupElement.get("name"));

    // get the users in the admin group
    XElem accountInfo = XParser.make(session.getInputStream(new AccountManagementMessage(true))).parse();
    
    XElem groupElems[] = accountInfo.elems("group");
    for (XElem currentGroupElem: groupElems)
    {
      // Every group whose short name matches contributes its users, so a duplicate group entry
      // adds its users twice.
      if (adminGroupName.equals(NativeAccount.fullyQualifiedToUsername(currentGroupElem.get("name"))))
      {
        XElem adminUserElems[] = currentGroupElem.elems("user");
        for (XElem adminUserElem: adminUserElems)
            adminUsers.add(new UserAccount(adminUserElem.get("name"), adminUserElem.get("id", null), adminUserElem.get("description"), adminUserElem.get("passwordHash")));
      }
    }
    
    // create the xml
    XElem result = new XElem("platformUsers");
    // The admin group name is stored as reported, not in short form.
    result.addAttr("adminGroup", adminGroupElement.get("name"));
    for (UserAccount user: adminUsers)
    {
      // Users without a password hash are skipped, since they cannot be recreated from the hash.
      if (user.getPassword() == null) continue;
        
      XElem userElem = new XElem("user");
      userElem.addAttr("name", user.getFullyQualifiedName());
      userElem.addAttr("description", user.getComment());
      userElem.addAttr("passwordHash", user.getPassword());
      result.addContent(userElem);
    }

    setPlatformUsersXml(result);
  }
  
//////////////////////////////////////////////////////////////////
// Private Data
//////////////////////////////////////////////////////////////////

  private XElem platformBogElem = null;
  private XElem platformTcpIpElem = null;
  private XElem platformUsersElem = null;
}
