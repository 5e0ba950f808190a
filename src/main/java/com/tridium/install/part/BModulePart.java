package com.tridium.install.part;

import com.tridium.crypto.core.cert.CertificateChainValidator;
import com.tridium.crypto.core.cert.JarSignatureRegistry;
import com.tridium.install.BDaemonPlatform;
import com.tridium.install.BDependency;
import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.install.BVersion;
import com.tridium.install.ClassCondenser;
import com.tridium.install.ModuleSignatureStatusEnum;
import com.tridium.install.installable.BCodeSigner;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.BModuleInstallable;
import com.tridium.install.installable.ModuleManifest;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BModuleContent;
import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.daemon.message.FileTransferMessageElement;
import com.tridium.sys.license.LicenseUtil;
import com.tridium.sys.registry.NModuleInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.CodeSigner;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.BIFileStore;
import javax.baja.file.BLocalFileStore;
import javax.baja.file.BajaFileUtil;
import javax.baja.file.FilePath;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.platform.install.BVersionRelation;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.BVector;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;

/**
 * BModulePart is a wrapper for a module implemented in
 * a .jar file
 *
 **/
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(name = "moduleName", type = "String", flags = Flags.READONLY, defaultValue = ""),
  @NiagaraProperty(name = "status", type = "platform:ModuleStatus", flags = Flags.READONLY, defaultValue = "BModuleStatus.ok"),
  @NiagaraProperty(name = "buildDate", type = "String", flags = Flags.READONLY, defaultValue = ""),
  @NiagaraProperty(name = "buildAbsTime", type = "baja:AbsTime", flags = Flags.READONLY, defaultValue = "BAbsTime.NULL"),
  @NiagaraProperty(name = "buildHost", type = "String", flags = Flags.READONLY, defaultValue = ""),
  @NiagaraProperty(name = "archiveDate", type = "String", flags = Flags.READONLY, defaultValue = ""),
  @NiagaraProperty(name = "archiveHost", type = "String", flags = Flags.READONLY, defaultValue = ""),
  @NiagaraProperty(name = "archiveContent", type = "platform:ModuleContent", flags = Flags.READONLY, defaultValue = "BModuleContent.doc"),
  @NiagaraProperty(name = "runtimeProfileString", type = "String", flags = Flags.READONLY, defaultValue = ""),
  @NiagaraProperty(name = "manifestSchemaVersion", type = "int", flags = Flags.READONLY, defaultValue = "3"),
  @NiagaraProperty(name = "preferredSymbol", type = "String", flags = Flags.READONLY, defaultValue = ""),
  @NiagaraProperty(name = "fileSize", type = "long", flags = Flags.READONLY, defaultValue = "-1"),
  @NiagaraProperty(name = "synthetic", type = "boolean", flags = Flags.READONLY, defaultValue = "false"),
  @NiagaraProperty(name = "exclusions", type = "baja:Vector", flags = Flags.READONLY, defaultValue = "new BVector()"),
  @NiagaraProperty(name = "isNre", type = "boolean", flags = Flags.READONLY, defaultValue = "true"),
  @NiagaraProperty(name = "isInstallable", type = "boolean", flags = Flags.READONLY, defaultValue = "true"),
  @NiagaraProperty(name = "relatedModulePartNames", type = "baja:Vector", flags = Flags.READONLY, defaultValue = "new BVector()"),
  @NiagaraProperty(name = "releaseDateString", type = "String", flags = Flags.READONLY, defaultValue = ""),
  @NiagaraProperty(name = "codeSigners", type = "baja:Vector", flags = Flags.READONLY, defaultValue = "new BVector()"),
  @NiagaraProperty(name = "signatureFailureCause", type = "String", flags = Flags.READONLY, defaultValue = ""),
  @NiagaraProperty(name = "signersInitialized", type = "boolean", flags = Flags.READONLY, defaultValue = "false")
})
public class BModulePart
  extends BPart
{


          
////////////////////////////////////////////////////////////////
// moduleName
////////////////////////////////////////////////////////////////

// this is a module's name (i.e. Jace, Microbrew)

  public String getModuleName() { return getString(moduleName); }
  public void setModuleName(String v) { setString(moduleName,v,null); }
  
  /**
   * Slot for the {@code moduleName} property.
   * this is a module's name (i.e. Jace, Microbrew)
   * @see com.tridium.install.part.BModulePart#getModuleName
   * @see com.tridium.install.part.BModulePart#setModuleName
   */
  public static final Property moduleName = newProperty(Flags.READONLY, "", null);


////////////////////////////////////////////////////////////////
// status
////////////////////////////////////////////////////////////////

// platform status of this module

  public BModuleStatus getStatus() { return (BModuleStatus)get(status); }
  public void setStatus(BModuleStatus v) { set(status,v,null); }
  
  /**
   * Slot for the {@code status} property.
   * platform status of this module
   * @see com.tridium.install.part.BModulePart#getStatus
   * @see com.tridium.install.part.BModulePart#setStatus
   */
  public static final Property status = newProperty(Flags.READONLY, BModuleStatus.ok, null);


////////////////////////////////////////////////////////////////
// buildDate
////////////////////////////////////////////////////////////////

// String representation of buildAbsTime for backward compatibility

  public String getBuildDate() { return getString(buildDate); }
  public void setBuildDate(String v) { setString(buildDate,v,null); }
  
  /**
   * Slot for the {@code buildDate} property.
   * String representation of buildAbsTime for backward compatibility
   * @see com.tridium.install.part.BModulePart#getBuildDate
   * @see com.tridium.install.part.BModulePart#setBuildDate
   */
  public static final Property buildDate = newProperty(Flags.READONLY, "", null);


////////////////////////////////////////////////////////////////
// buildAbsTime
////////////////////////////////////////////////////////////////

// abstime when this module was built

  public BAbsTime getBuildAbsTime() { return (BAbsTime)get(buildAbsTime); }
  public void setBuildAbsTime(BAbsTime v) { set(buildAbsTime,v,null); }
  
  /**
   * Slot for the {@code buildAbsTime} property.
   * abstime when this module was built
   * @see com.tridium.install.part.BModulePart#getBuildAbsTime
   * @see com.tridium.install.part.BModulePart#setBuildAbsTime
   */
  public static final Property buildAbsTime = newProperty(Flags.READONLY, BAbsTime.NULL, null);


////////////////////////////////////////////////////////////////
// buildHost
////////////////////////////////////////////////////////////////

// String representation of the host which built this module

  public String getBuildHost() { return getString(buildHost); }
  public void setBuildHost(String v) { setString(buildHost,v,null); }
  
  /**
   * Slot for the {@code buildHost} property.
   * String representation of the host which built this module
   * @see com.tridium.install.part.BModulePart#getBuildHost
   * @see com.tridium.install.part.BModulePart#setBuildHost
   */
  public static final Property buildHost = newProperty(Flags.READONLY, "", null);


////////////////////////////////////////////////////////////////
// archiveDate
////////////////////////////////////////////////////////////////

// String representation of the date this module was archived

  public String getArchiveDate() { return getString(archiveDate); }
  public void setArchiveDate(String v) { setString(archiveDate,v,null); }
  
  /**
   * Slot for the {@code archiveDate} property.
   * String representation of the date this module was archived
   * @see com.tridium.install.part.BModulePart#getArchiveDate
   * @see com.tridium.install.part.BModulePart#setArchiveDate
   */
  public static final Property archiveDate = newProperty(Flags.READONLY, "", null);


////////////////////////////////////////////////////////////////
// archiveHost
////////////////////////////////////////////////////////////////

// String representation of the host which archived this module

  public String getArchiveHost() { return getString(archiveHost); }
  public void setArchiveHost(String v) { setString(archiveHost,v,null); }
  
  /**
   * Slot for the {@code archiveHost} property.
   * String representation of the host which archived this module
   * @see com.tridium.install.part.BModulePart#getArchiveHost
   * @see com.tridium.install.part.BModulePart#setArchiveHost
   */
  public static final Property archiveHost = newProperty(Flags.READONLY, "", null);


////////////////////////////////////////////////////////////////
// archiveContent
////////////////////////////////////////////////////////////////

// description of the content in this module archive

  public BModuleContent getArchiveContent() { return (BModuleContent)get(archiveContent); }
  public void setArchiveContent(BModuleContent v) { set(archiveContent,v,null); }
  
  /**
   * Slot for the {@code archiveContent} property.
   * description of the content in this module archive
   * @see com.tridium.install.part.BModulePart#getArchiveContent
   * @see com.tridium.install.part.BModulePart#setArchiveContent
   */
  public static final Property archiveContent = newProperty(Flags.READONLY, BModuleContent.doc, null);


////////////////////////////////////////////////////////////////
// runtimeProfileString
////////////////////////////////////////////////////////////////

// Runtime Profile will be an empty string if the module is RP agnostic

  public String getRuntimeProfileString() { return getString(runtimeProfileString); }
  public void setRuntimeProfileString(String v) { setString(runtimeProfileString,v,null); }
  
  /**
   * Slot for the {@code runtimeProfileString} property.
   * Runtime Profile will be an empty string if the module is RP agnostic
   * @see com.tridium.install.part.BModulePart#getRuntimeProfileString
   * @see com.tridium.install.part.BModulePart#setRuntimeProfileString
   */
  public static final Property runtimeProfileString = newProperty(Flags.READONLY, "", null);


////////////////////////////////////////////////////////////////
// manifestSchemaVersion
////////////////////////////////////////////////////////////////

// The listed manifest version in the module contents

  public int getManifestSchemaVersion() { return getInt(manifestSchemaVersion); }
  public void setManifestSchemaVersion(int v) { setInt(manifestSchemaVersion,v,null); }
  
  /**
   * Slot for the {@code manifestSchemaVersion} property.
   * The listed manifest version in the module contents
   * @see com.tridium.install.part.BModulePart#getManifestSchemaVersion
   * @see com.tridium.install.part.BModulePart#setManifestSchemaVersion
   */
  public static final Property manifestSchemaVersion = newProperty(Flags.READONLY, 3, null);


////////////////////////////////////////////////////////////////
// preferredSymbol
////////////////////////////////////////////////////////////////

// Preferred module symbol e.g. BTL

  public String getPreferredSymbol() { return getString(preferredSymbol); }
  public void setPreferredSymbol(String v) { setString(preferredSymbol,v,null); }
  
  /**
   * Slot for the {@code preferredSymbol} property.
   * Preferred module symbol e.g. BTL
   * @see com.tridium.install.part.BModulePart#getPreferredSymbol
   * @see com.tridium.install.part.BModulePart#setPreferredSymbol
   */
  public static final Property preferredSymbol = newProperty(Flags.READONLY, "", null);


////////////////////////////////////////////////////////////////
// fileSize
////////////////////////////////////////////////////////////////

// size of this backing file

  public long getFileSize() { return getLong(fileSize); }
  public void setFileSize(long v) { setLong(fileSize,v,null); }
  
  /**
   * Slot for the {@code fileSize} property.
   * size of this backing file
   * @see com.tridium.install.part.BModulePart#getFileSize
   * @see com.tridium.install.part.BModulePart#setFileSize
   */
  public static final Property fileSize = newProperty(Flags.READONLY, -1, null);


////////////////////////////////////////////////////////////////
// synthetic
////////////////////////////////////////////////////////////////

// Flag to indicate that this part represents a synthetic module
// for purposes such as dependency resolution of non-module
// components

  public boolean getSynthetic() { return getBoolean(synthetic); }
  public void setSynthetic(boolean v) { setBoolean(synthetic,v,null); }
  
  /**
   * Slot for the {@code synthetic} property.
   * Flag to indicate that this part represents a synthetic module
   * for purposes such as dependency resolution of non-module
   * components
   * @see com.tridium.install.part.BModulePart#getSynthetic
   * @see com.tridium.install.part.BModulePart#setSynthetic
   */
  public static final Property synthetic = newProperty(Flags.READONLY, false, null);


////////////////////////////////////////////////////////////////
// exclusions
////////////////////////////////////////////////////////////////

// assembled exclusions for the module

  public BVector getExclusions() { return (BVector)get(exclusions); }
  public void setExclusions(BVector v) { set(exclusions,v,null); }
  
  /**
   * Slot for the {@code exclusions} property.
   * assembled exclusions for the module
   * @see com.tridium.install.part.BModulePart#getExclusions
   * @see com.tridium.install.part.BModulePart#setExclusions
   */
  public static final Property exclusions = newProperty(Flags.READONLY, new BVector(), null);


////////////////////////////////////////////////////////////////
// isNre
////////////////////////////////////////////////////////////////

// retain copy of the nre module flag

  public boolean getIsNre() { return getBoolean(isNre); }
  public void setIsNre(boolean v) { setBoolean(isNre,v,null); }
  
  /**
   * Slot for the {@code isNre} property.
   * retain copy of the nre module flag
   * @see com.tridium.install.part.BModulePart#getIsNre
   * @see com.tridium.install.part.BModulePart#setIsNre
   */
  public static final Property isNre = newProperty(Flags.READONLY, true, null);


////////////////////////////////////////////////////////////////
// isInstallable
////////////////////////////////////////////////////////////////

// Module may not be installable, if it depends on
// an older API, which is not shipped any more

  public boolean getIsInstallable() { return getBoolean(isInstallable); }
  public void setIsInstallable(boolean v) { setBoolean(isInstallable,v,null); }
  
  /**
   * Slot for the {@code isInstallable} property.
   * Module may not be installable, if it depends on
   * an older API, which is not shipped any more
   * @see com.tridium.install.part.BModulePart#getIsInstallable
   * @see com.tridium.install.part.BModulePart#setIsInstallable
   */
  public static final Property isInstallable = newProperty(Flags.READONLY, true, null);


////////////////////////////////////////////////////////////////
// relatedModulePartNames
////////////////////////////////////////////////////////////////

// additional part names related to this module

  public BVector getRelatedModulePartNames() { return (BVector)get(relatedModulePartNames); }
  public void setRelatedModulePartNames(BVector v) { set(relatedModulePartNames,v,null); }
  
  /**
   * Slot for the {@code relatedModulePartNames} property.
   * additional part names related to this module
   * @see com.tridium.install.part.BModulePart#getRelatedModulePartNames
   * @see com.tridium.install.part.BModulePart#setRelatedModulePartNames
   */
  public static final Property relatedModulePartNames = newProperty(Flags.READONLY, new BVector(), null);


////////////////////////////////////////////////////////////////
// releaseDateString
////////////////////////////////////////////////////////////////

  public String getReleaseDateString() { return getString(releaseDateString); }
  public void setReleaseDateString(String v) { setString(releaseDateString,v,null); }
  
  /**
   * Slot for the {@code releaseDateString} property.
   * @see com.tridium.install.part.BModulePart#getReleaseDateString
   * @see com.tridium.install.part.BModulePart#setReleaseDateString
   */
  public static final Property releaseDateString = newProperty(Flags.READONLY, "", null);


////////////////////////////////////////////////////////////////
// codeSigners
////////////////////////////////////////////////////////////////

////////////////////////////////////////////////////////////////
// Properties for handling module signature checking
////////////////////////////////////////////////////////////////

  public BVector getCodeSigners() { return (BVector)get(codeSigners); }
  public void setCodeSigners(BVector v) { set(codeSigners,v,null); }
  
  /**
   * Slot for the {@code codeSigners} property.
   * @see com.tridium.install.part.BModulePart#getCodeSigners
   * @see com.tridium.install.part.BModulePart#setCodeSigners
   */
  public static final Property codeSigners = newProperty(Flags.READONLY, new BVector(), null);


////////////////////////////////////////////////////////////////
// signatureFailureCause
////////////////////////////////////////////////////////////////

  public String getSignatureFailureCause() { return getString(signatureFailureCause); }
  public void setSignatureFailureCause(String v) { setString(signatureFailureCause,v,null); }
  
  /**
   * Slot for the {@code signatureFailureCause} property.
   * @see com.tridium.install.part.BModulePart#getSignatureFailureCause
   * @see com.tridium.install.part.BModulePart#setSignatureFailureCause
   */
  public static final Property signatureFailureCause = newProperty(Flags.READONLY, "", null);


////////////////////////////////////////////////////////////////
// signersInitialized
////////////////////////////////////////////////////////////////

  public boolean getSignersInitialized() { return getBoolean(signersInitialized); }
  public void setSignersInitialized(boolean v) { setBoolean(signersInitialized,v,null); }
  
  /**
   * Slot for the {@code signersInitialized} property.
   * @see com.tridium.install.part.BModulePart#getSignersInitialized
   * @see com.tridium.install.part.BModulePart#setSignersInitialized
   */
  public static final Property signersInitialized = newProperty(Flags.READONLY, false, null);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModulePart.class);

  /**
   * No-arg constructor that should only be called by newInstance.
   */
  public BModulePart()
  {
  }

  /**
   * Construct a new instance from the given file and manifest.
   * The file is used to fill in default values regarding
   * this part (such as file size and part name)
   *
   * The manifestStream is the InputStream used to read this module's
   * module.xml.  This can be used to fill in detail about the module
   *
   */
  public BModulePart(BIFile file, InputStream manifestStream, BInstallable installable)
  {
    this(file, manifestStream, installable, true);
  }

  public BModulePart(BIFile file, InputStream manifestStream, BInstallable installable, boolean closeStream)
  {
    this.file = file;
    localInstance = true;

    setInstallable(installable);
    if (manifestStream == null)
    {
      setStatus(BModuleStatus.nomanifest);
      if (installable != null)
      {
        // A missing manifest marks the installable invalid, which makes init skip loading later.
        installable.setIsValid(false);
      }
    }
    else
    {
      setStatus(BModuleStatus.ok);
    }

    // File size and part name come from the file even without a manifest, so a part with status
    // nomanifest still has them.
    setFileSize(file.getSize());
    if (file.getExtension().equals("jar"))
    {
      // Strips ".jar" (4 characters) from the file name; e.g. "foo.jar" gives part name "foo".
      setPartName(file.getFileName().substring(0, file.getFileName().length() - 4));
    }
    else if (file.getExtension().equals("sjar"))
    {
      // Strips ".sjar" (5 characters); an .sjar file marks the part as synthetic.
      setPartName(file.getFileName().substring(0, file.getFileName().length() - 5));
      setSynthetic(true);
    }

    if (manifestStream != null)
    {
      loadManifest(manifestStream, closeStream);
    }
  }

  // Summary values come from module info, and summaryInitialized is set so a manifest loaded later
  // doesn't overwrite them; dependencies are still loaded lazily from the jar.
  public BModulePart(BIFile file, NModuleInfo jar, BInstallable installable)
  {
    // summary values are taken from the module info instead of the manifest
    this.file = file;
    localInstance = true;

    setInstallable(installable);
    setStatus(BModuleStatus.ok);

    setFileSize(file.getSize());
    setPartName(jar.getModulePartName());
    setBuildAbsTime(BAbsTime.make(jar.getBuildTime()));
    this.getVersion().setVendor(jar.getVendor());
    this.getVersion().setVendorVersion(jar.getVendorVersion());
    setDescription(jar.getDescription());
    setRuntimeProfile(jar.getRuntimeProfile());

    // Parts made from module info are marked schema 4, so transfer never filters them.
    setManifestSchemaVersion(4);

    setSynthetic(file.getExtension().equals("sjar"));

    summaryInitialized = true;
  }

  /**
   * Factory method equivalent to:
   * <pre>
   * make(module, true)
   * </pre>
   * @see #make(BIFile, boolean)
   */
  public static BModulePart make(BIFile file)
  {
    BModuleInstallable installable = BModuleInstallable.make(file, true);
    return (installable == null) ? null : installable.getModulePart();
  }

  /**
   * Make a BModulePart for the passed-in file via its
   * BModuleInstallable.  Return null if no installable could be made.
   */
  public static BModulePart make(BIFile file, boolean flagMissingManifest)
  {
    BModuleInstallable installable = BModuleInstallable.make(file, flagMissingManifest);
    return (installable == null) ? null : installable.getModulePart();
  }

  /**
   * Factory constructor given module component name plus manifest
   * as a baja XElem.
   */
  public static BModulePart make(String partName, XElem manifestDom)
  {
    // A null part name gives null, not a part.
    if (partName == null)
    {
      return null;
    }

    BModulePart result = new BModulePart();
    result.setPartName(partName);

    // With no manifest the part is left with status nomanifest and no summary.
    if (manifestDom == null)
    {
      result.setStatus(BModuleStatus.nomanifest);
    }
    else
    {
      result.loadManifest(manifestDom);
    }
    return result;
  }

  /**
   * Make a BModulePart containing the module.xml in the passed-in
   * .jar file.  Return null if no module.xml is found.
   */
  public static BModulePart make(BIFile file, final BInstallable installable)
  {
    try
    {
      InputStream manifestStream = DaemonFileUtil.getZipStream(file, new FilePath("META-INF/module.xml"));
      if (manifestStream == null)
      {
        manifestStream = DaemonFileUtil.getZipStream(file, new FilePath("meta-inf/module.xml"));
      }
      if (manifestStream == null)
      {
        manifestStream = DaemonFileUtil.getZipStream(file, new FilePath("META-INF/module.xml"));
      }

      if (manifestStream == null)
      {
        return null;
      }
      else
      {
        return new BModulePart(file, manifestStream, installable);
      }
    }
    catch(IOException ioe)
    {
      throw new LocalizableRuntimeException("platform", "ModulePart.exception.manifestRead",
                                            new Object[] {file.getFilePath()}, ioe);
    }
  }

  /**
   * Return if this part fulfills the given dependency.
   */
  @Override
  public boolean meets(final BDependency depend)
  {
    // The summary supplies the version and name used in the match.
    initSummary();
    return depend.getPartType().is(TYPE) &&
           getVersion().meets(depend) &&
           matchesName(depend.getPartName());
  }

  @Override
  public boolean isInstallable()
  {
    return true;
  }

  public static final FilePath MODULES_PATH = new FilePath("!modules");
  public static final FilePath LIB_PATH = new FilePath("!lib");

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public Optional<Long> getReleaseDate()
  {
    // The release date comes from the manifest, so it is loaded on first use.
    if (!dependsInitialized)
    {
      init();
    }

    // An empty string stands for no release date.
    if (getReleaseDateString().equals(""))
    {
      return Optional.empty();
    }
    return Optional.of(LicenseUtil.parseDate(getReleaseDateString()));
  }

  private void setReleaseDate(Optional<Long> releaseDate)
  {
    if (releaseDate.isPresent())
    {
      setReleaseDateString(LicenseUtil.formatDate((long) releaseDate.get()));
    }
    else
    {
      setReleaseDateString("");
    }
  }

  /**
   * Get the {@link RuntimeProfile} for this module.
   */
  public RuntimeProfile getRuntimeProfile()
  {
    // An empty or unknown profile string gives null, meaning the module isn't tied to a runtime
    // profile.
    return RuntimeProfile.valueOf(getRuntimeProfileString(), null);
  }

  /**
   * Set the {@link RuntimeProfile} for this module.
   */
  public void setRuntimeProfile(RuntimeProfile runtimeProfile)
  {
    setRuntimeProfileString((runtimeProfile == null) ? "" : runtimeProfile.name());
  }

  @Override
  public BVector getDependencies()
  {
    // Dependencies are loaded from the manifest lazily on first access.
    if (!dependsInitialized)
    {
      init();
    }
    return super.getDependencies();
  }

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  /**
   * Attempt to populate the CodeSigners associated with the module.
   */
  public void initCodeSigners(JarSignatureRegistry sigRegistry)
  {
    // Signers are read at most once, and only for a local instance whose file lives in a local
    // file store; in other cases the method returns without setting the initialized flag, so a
    // later call can try again.
    if (getSignersInitialized())
    {
      return;
    }

    if (!localInstance)
    {
      return;
    }

    BIFileStore store = ((BIFile) getInstallable().getInstallableFileOrd().get()).getStore();

    if (!(store instanceof BLocalFileStore))
    {
      return;
    }

    // The flag is set before reading, so a read that throws still counts as initialized and
    // records the exception message as the failure cause.
    setSignersInitialized(true);

    BVector signerSlots = getCodeSigners();
    signerSlots.removeAll();

    try
    {
      List<CodeSigner> signers = sigRegistry.getCodeSigners(((BLocalFileStore)store).getLocalFile());
      if (signers != null)
      {
        for(CodeSigner s: signers)
        {
          signerSlots.add(null, new BCodeSigner(s));
        }
      }

      setSignatureFailureCause(sigRegistry.getSignatureFailureCause(((BLocalFileStore)store).getLocalFile()));
    }
    catch(Exception e)
    {
      setSignatureFailureCause(e.getMessage());
    }
  }

  /**
   * Get the signature status of the module.
   */
  public List<ModuleSignatureStatusEnum> getSignatureStatus(CertificateChainValidator certValidator)
  {
    // Signers stay null, not empty, when never initialized, so the status check can tell "not
    // checked" from "no signers".
    List<CodeSigner> signers = null;
    if (getSignersInitialized())
    {
      signers = new ArrayList<>();
      BVector signerSlots = getCodeSigners();
      SlotCursor<Property> c = signerSlots.getProperties();
      while(c.next())
      {
        signers.add(((BCodeSigner)c.get()).getCodeSigner());
      }
    }
    return ModuleSignatureStatusEnum.getSignatureStatus(signers, getSignatureFailureCause(), certValidator);
  }

  /**
   * This initializes and populates fields based on the manifest,
   * unless the summary has already been initialized.
   * <p/>
   * This is appropriate if summary information such as name/version
   * will do for your purpose.
   */
  public void initSummary()
  {
    if (!summaryInitialized)
    {
      init();
    }
  }

  /**
   * Initialize this object from the file.
   */
  public void init()
  {
    // Only local instances without a loaded manifest read the jar; an invalid installable is
    // skipped, leaving the manifest null.
    if (manifest == null && localInstance)
    {
      if (!getInstallable().getIsValid())
      {
        return;
      }
      if (file != null)
      {
        try
        {
          // The jar is read in a privileged block so file access works under a security manager;
          // IO failures arrive wrapped and are unwrapped or rewrapped as runtime exceptions.
          AccessController.doPrivileged(new PrivilegedExceptionAction<Void>()
          {
            public Void run() throws IOException
            {
              InputStream manifestStream = DaemonFileUtil.getZipStream(file, new FilePath("META-INF/module.xml"));
              if (manifestStream == null)
              {
                // The lowercase manifest path is tried when the uppercase one isn't found; the
                // third lookup repeats the first path.
                manifestStream = DaemonFileUtil.getZipStream(file, new FilePath("meta-inf/module.xml"));
              }

              if (manifestStream == null)
              {
                manifestStream = DaemonFileUtil.getZipStream(file, new FilePath("META-INF/module.xml"));
              }

              // A null stream reaches loadManifest when no manifest entry exists in the jar.
              loadManifest(manifestStream);
              return null;
            }

          });
        }
        catch(PrivilegedActionException pae)
        {
          if (pae.getException() instanceof RuntimeException)
          {
            throw (RuntimeException)pae.getException();
          }
          else
          {
            throw new BajaRuntimeException(pae.getException());
          }
        }
      }
    }
  }

  /**
   * Get the dependency this module declares on the given
   * module.  Returns null if no dependency exists.
   */
  public BDependency getDependency(final String dependentModuleName)
  {
    // The name is escaped the same way loadManifest escaped the dependency slot names.
    return (BDependency) getDependencies().get(SlotPath.escape(dependentModuleName));
  }

  /**
   * Get the destination path for this module part,
   * e.g. "!modules/&lt;partName&gt;.jar", or ".sjar" for synthetic modules.
   */
  public FilePath getDestinationPath()
  {
    if (!getSynthetic())
    {
      return MODULES_PATH.merge(getPartName() + ".jar");
    }
    else
    {
      return MODULES_PATH.merge(getPartName() + ".sjar");
    }
  }

  @Override
  public BIcon getIcon()
  {
    return icon;
  }

  /**
   * Get InputStream for the underlying module file.
   */
  public InputStream getInputStream()
  {
    if (!localInstance)
    {
      throw new IllegalStateException("illegal call on proxy instance of BModulePart");
    }

    try
    {
      return
        AccessController.doPrivileged(
          new PrivilegedExceptionAction<InputStream>()
            {
              public InputStream run() throws IOException
              {
                return file.getInputStream();
              }
            }
        );
    }
    catch(PrivilegedActionException pae)
    {
      throw new LocalizableRuntimeException("platform",
                                            "LocalModulePart.exception.notFound",
                                            new Object[] { file.getFilePath() },
                                            pae.getException());
    }
  }

  /**
   * Get the ModuleManifest for this module.
   */
  public ModuleManifest getManifest()
  {
    if (!localInstance)
    {
      throw new IllegalStateException("illegal call on proxy instance of BModulePart");
    }

    init();
    return manifest;
  }

  /**
   * Get the formal version of the passed in module part name
   * Returns BVersion.ZERO if not listed
   */
  public BVersion getVersionRequired(String moduleName)
  {
    BDependency result = getDependency(moduleName);
    return result == null ? BVersion.ZERO : result.getVersion();
  }

  /**
   * Get the set of other module component Ids that this component
   * requires on (without regard to version).
   */
  public Set<String> getRequiredModuleNames()
  {
    HashSet<String> result = new HashSet<>();
    // Slot names are the escaped part names, so a name with characters that need escaping comes
    // back in its escaped form.
    for (Property p : getDependencies().getPropertiesArray())
    {
      result.add(p.getName());
    }
    return result;
  }

  /**
   * Return module dependencies added for any related module parts for the given runtime
   * profiles.
   * @param enabledRuntimeProfiles may be empty
   * @return a set of dependencies for any related module parts
   */
  public Set<BDependency> dependenciesForRelatedParts(Set<RuntimeProfile> enabledRuntimeProfiles)
  {
    Set<BDependency> result = new HashSet<>();
    for (SlotCursor<Property> c = getRelatedModulePartNames().getProperties(); c.next();)
    {
      // Each related part slot is named after a runtime profile; only parts for enabled profiles
      // become dependencies.
      if (enabledRuntimeProfiles.contains(RuntimeProfile.valueOf(c.property().getName())))
      {
        result.add(BDependency.forModule(c.get().toString()));
      }
    }
    return result;
  }

  /**
   * Return true if this part 'upgrades' the part in the parameter.
   */
  public boolean isUpgradeFor(BModulePart part)
  {
    initSummary();

    // If the given part already meets this part's version as a minimum, this is an upgrade only
    // when its build time is strictly later; a lower installed version always counts as an
    // upgrade.
    if (part.getVersion().meetsVersionRequirement(getVersion(), BVersionRelation.minimum))
    {
      if (part.getBuildAbsTime() == null || getBuildAbsTime() == null)
      {
        return false;
      }
      else
      {
        if (getBuildAbsTime().compareTo(part.getBuildAbsTime()) > 0)
        {
          return true;
        }
        else
        {
          return false;
        }
      }

    }
    return true;
  }

  /**
   * Return true if this part 'updated' the part in the parameter.
   */
  public boolean isUpdateFor(BModulePart part)
  {
    return isUpdateFor(part, null);
  }

  public boolean isUpdateFor(BModulePart part, BDaemonPlatform targetPlatform)
  {
    initSummary();

    // A target whose module content differs from the part's archived content always needs the
    // update, whatever the versions.
    if (targetPlatform != null && targetPlatform.getModuleContent() != part.getArchiveContent())
    {
      return true;
    }

    // With equivalent versions, only an identical build time means no update; missing build times
    // are treated as an update.
    if (part.getVersion().equivalent(getVersion()))
    {
      if (part.getBuildAbsTime() == null || getBuildAbsTime() == null)
      {
        return true;
      }
      else if (getBuildAbsTime().equals(part.getBuildAbsTime()))
      {
        return false;
      }
      else
      {
        return true;
      }
    }
    return true;
  }

  public String toString(Context cx)
  {
    return "Module: " + getPartName() + " " + getVersion();
  }

////////////////////////////////////////////////////////////////
// Module -jar archive roundtripping
////////////////////////////////////////////////////////////////

  /**
   * Write the actual package archive data for this module
   * to the receiving stream.  Note that the stream
   * will remain open for further modules on the backend.
   */
  public void writePackageArchive(BDaemonPlatform targetPlatform, ZipOutputStream zOut)
         throws Exception
  {
    writePackageArchive(targetPlatform.getModuleContent(), targetPlatform.getStripLineNumbers(), zOut);
  }

  /**
   * Write the actual package archive data for this module
   * to the receiving stream.  Note that the stream
   * will remain open for further modules on the backend.
   */
  public void writePackageArchive(BModuleContent moduleContent, boolean stripLineNumbers, ZipOutputStream zOut)
         throws Exception
  {
    if (!localInstance)
    {
      throw new IllegalStateException("illegal call on proxy instance of BModulePart");
    }

    // init loads the manifest first so getManifest and includePath have filter rules to work with.
    init();
    try (ZipInputStream in = new ZipInputStream(getInputStream()))
    {
      ClassCondenser condenser = new ClassCondenser();

      ZipEntry entry;
      // Each entry is either the rewritten manifest, a copied or condensed included entry, or
      // dropped when the manifest excludes its directory for this module content.
      while((entry = in.getNextEntry()) != null)
      {
        // The manifest is matched case-insensitively so both META-INF and meta-inf spellings are
        // rewritten for the target content, not copied.
        if (entry.getName().equalsIgnoreCase("meta-inf/module.xml"))
        {
          // write out the filtered manifest
          ByteArrayOutputStream bOut = new ByteArrayOutputStream();
          getManifest().write(moduleContent, bOut);

          // The new entry keeps the original name but gets the filtered size and the current time.
          ZipEntry xmlEntry = new ZipEntry(entry.getName());
          xmlEntry.setSize(bOut.size());
          xmlEntry.setTime(System.currentTimeMillis());
          zOut.putNextEntry(xmlEntry);
          zOut.write(bOut.toByteArray(), 0, bOut.size());
          zOut.closeEntry();
        }
        else if (getManifest().includePath(getDirectoryName(entry), moduleContent))
        {
          // Class files are re-encoded without line numbers only when stripLineNumbers is set; the
          // new entry gets a fresh ZipEntry because the condensed size differs from the original.
          if (stripLineNumbers && entry.getName().endsWith(".class"))
          {
            zOut.putNextEntry(new ZipEntry(entry.getName()));
            condenser.condense(in, zOut, false);   // false - don't keep line numbers
          }
          else
          {
            // Copying the ZipEntry keeps the original name, time and other metadata for entries
            // passed through byte for byte.
            ZipEntry copyEntry = new ZipEntry(entry);
            copyEntry.setCompressedSize(-1);
            zOut.putNextEntry(copyEntry);
            byte[] b = new byte[65000];
            int bytesRead = in.read(b);
            while(bytesRead >= 0)
            {
              zOut.write(b, 0, bytesRead);
              bytesRead = in.read(b);
            }
          }

          zOut.closeEntry();
        }
      }
    }
    catch(IOException ioe)
    {
      throw new LocalizableRuntimeException("platform",
                                  "ModulePart.exception.writePackageArchive",
                                  new Object[] { getPartName() },
                                  ioe);
    }
  }


////////////////////////////////////////////////////////////////
// Manifest loading
////////////////////////////////////////////////////////////////

  private void loadManifest(XElem manifestDom)
  {
    loadManifest(ModuleManifest.make(manifestDom));
  }

  private void loadManifest(InputStream manifestStream)
  {
    loadManifest(manifestStream, true);
  }

  private void loadManifest(InputStream manifestStream, boolean closeStream)
  {
    loadManifest(ModuleManifest.make(manifestStream, closeStream));
  }

  /**
   * Update this module part's summary and dependencies
   * based on the passed in manifest.
   */
  private void loadManifest(ModuleManifest manifest)
  {
    // The manifest is always stored and its status always applied, but summary and dependency
    // fields are copied only once each, so summary values already taken from module info are not
    // overwritten.
    this.manifest = manifest;
    setStatus(manifest.getStatus());

    if (!summaryInitialized)
    {
      setPartName(manifest.getModulePartName());
      setModuleName(manifest.getModuleName());
      setBuildAbsTime(manifest.getBuildAbsTime());
      // The version is copied so later edits to this part's version can't change the manifest's
      // version object.
      setVersion((BVersion)manifest.getVersion().newCopy());
      setDescription(manifest.getDescription());
      setArchiveContent(manifest.getModuleContent());
      setManifestSchemaVersion(manifest.getManifestSchemaVersion());
      setRuntimeProfile(manifest.getRuntimeProfile());

      summaryInitialized = true;
    }

    if (!dependsInitialized)
    {
      // Dependencies are keyed by escaped part name so getDependency can look one up with the same
      // escaping; a repeated name in the manifest would collide on the same slot name.
      BVector v = (BVector)get(dependencies);
      v.removeAll();
      for (BDependency dep : manifest.getDependencies())
      {
        v.add(SlotPath.escape(dep.getPartName()), dep.newCopy());
      }
      v = (BVector)get(exclusions);
      v.removeAll();
      for (BDependency excl : manifest.getExclusions())
      {
        // The "excl?" name lets the vector pick a unique slot name for each exclusion.
        v.add("excl?", excl);
      }
      v = (BVector)get(relatedModulePartNames);
      v.removeAll();
      for (Map.Entry<RuntimeProfile, String> entry : manifest.getRelatedModulePartNames().entrySet())
      {
        // Related part names are keyed by runtime profile name, which dependenciesForRelatedParts
        // parses back with RuntimeProfile.valueOf.
        v.add(entry.getKey().name(), BString.make(entry.getValue()));
      }
      dependsInitialized = true;
    }

    // These fields are refreshed on every manifest load, unlike the once-only summary and
    // dependencies.
    setBuildDate(manifest.getBuildDate());
    setBuildHost(manifest.getBuildHost());
    setArchiveDate(manifest.getArchiveDate());
    setArchiveHost(manifest.getArchiveHost());
    setPreferredSymbol(manifest.getPreferredSymbol());
    setIsNre(manifest.isNreModule());
    setIsInstallable(manifest.isInstallable());
    setReleaseDate(manifest.getReleaseDate());
  }

  /**
  * Get the directory part of the full path.
  */
 private String getDirectoryName(ZipEntry entry)
 {
   if (!localInstance)
   {
     throw new IllegalStateException("illegal call on proxy instance of BModulePart");
   }
   if (entry.isDirectory())
   {
     return entry.getName();
   }
   // A file with no slash in its name sits at the archive root, so its directory is the empty
   // string; e.g. "a/b/C.class" gives "a/b".
   int lastSlash = entry.getName().lastIndexOf('/');
   if (lastSlash < 0)
   {
     return "";
   }
   else
   {
     return entry.getName().substring(0, lastSlash);
   }
 }

 public long getFilteredFileSize(BDaemonPlatform targetPlatform)
 {
   return getFilteredFileSize(targetPlatform.getModuleContent(), targetPlatform.getStripLineNumbers());
 }

 // Returns the size the archive would have after filtering, by writing it into a counting stream
 // rather than a buffer; proxy instances and doc content return the unfiltered installable size.
 public long getFilteredFileSize(BModuleContent moduleContent, boolean stripLineNumbers)
 {
   //pointless to do this unless there is actual content that will be filtered.
   if (!localInstance || moduleContent == BModuleContent.doc)
   {
     // Doc content filters nothing, so the archive would come out the same size and the write is
     // skipped.
     return getInstallable().getInstallableFileSize();
   }

   try
   {
     ByteCounter byteCounter = new ByteCounter();
     ZipOutputStream zipOut = new ZipOutputStream(byteCounter);

     // The counter sees the full zip, central directory included, only after close, so size is
     // read after close.
     writePackageArchive(moduleContent, stripLineNumbers, zipOut);
     zipOut.closeEntry();
     zipOut.flush();
     zipOut.close();
     byteCounter.flush();

     byteCounter.close();
     return byteCounter.size();
   }
   catch(Exception e)
   {
     // On any failure the size falls back to the unfiltered installable file size.
     e.printStackTrace();
   }
   
   return getInstallable().getInstallableFileSize();
 }

////////////////////////////////////////////////////////////////
// Module Transfer
////////////////////////////////////////////////////////////////

  public boolean canMakeTransferElements()
  {
    return localInstance;
  }

  public FileTransferMessageElement makeTransferElement(BDaemonPlatform target)
  {
    if (!localInstance)
    {
      // The transfer element reads the local jar, so a proxy instance can't make one.
      throw new IllegalStateException("illegal call on proxy instance of BModuleInstallable");
    }
    return new ModuleFileTransferElement(this, target.getDaemonSession());
  }

////////////////////////////////////////////////////////////////
// ModuleFileTransferElement
////////////////////////////////////////////////////////////////

  /**
   * Class to package a local .jar file for transmission across a DaemonSession.
   * Prior to transmission, the module may be filtered based on the target platform's
   * module content.  If no filtering is necessary, the original module's file is
   * simply transferred.
   */
  private static class ModuleFileTransferElement
    extends FileTransferMessageElement
  {
    public ModuleFileTransferElement(BModulePart sourceModule, BDaemonSession session)
    {
      super(sourceModule.getDestinationPath(), session.getFileSpace());

      this.sourceModule = sourceModule;
      this.session = session;
    }

    /**
     * Return an InputStream for the source file.  In the case of a -jar file that requires
     * filtering a new InputStream is returned that contains a byte array of the filtered (and possibly
     * modified) jar file contents.
     *
     * @return an InputStream positioned at the beginning of the payload
     * @throws IOException
     */
    @Override
    public InputStream getStream() throws IOException
    {
      try
      {
        if (modifyContents())
        {
          byte[] buf = getModifiedBuf();
          // The system property is read inside a privileged block so the lookup works under a
          // security manager; when true, a copy of the filtered jar is written to !moduleCopies
          // before sending.
          if (AccessController.doPrivileged((PrivilegedAction<Boolean>)() -> Boolean.getBoolean("niagara.install.copyProcessedModule")))
          {
            // This is a debugging aid.  Here we write the filtered jar to a local buffer for
            // inspection with other diff tools, etc.
            //
            // To use, run with the SystemProperty -Dniagara.install.copyProcessedModule=true
            // And find the results in the !moduleCopies folder
            BIFile copy = BFileSystem.INSTANCE.makeFile(new FilePath("!moduleCopies/" + sourceModule.getDestinationPath().getName()));
            BajaFileUtil.pipe(new ByteArrayInputStream(buf), copy.getOutputStream());
          }
          return new ByteArrayInputStream(buf);
        }
        else
        {
          return sourceModule.getInputStream();
        }
      }
      catch(Exception e)
      {
        throw new LocalizableRuntimeException("platform", "ModuleFileTransferElement.exception.read", e);
      }
    }

    /**
     * Return the size of the payload.
     */
    @Override
    public long getSize()
    {
      // The size must match the bytes getStream returns, so it uses the same modifyContents test
      // and the same cached buffer.
      if (modifyContents())
      {
        return getModifiedBuf().length;
      }
      else
      {
        return sourceModule.getFileSize();
      }
    }

    /**
     * Return BRemoteDaemonPlatform representing the target side of the DaemonSession.
     *
     * @return a remote daemon platform
     */
    private BDaemonPlatform getDaemonPlatform()
    {

      try
      {
        // A new remote platform is made from the session on each call, and modifyContents calls
        // this every time; checked exceptions are wrapped so callers only see runtime exceptions.
        return BRemoteDaemonPlatform.make(session, null);
      }
      catch(RuntimeException re)
      {
        throw re;
      }
      catch(Exception e)
      {
        throw new BajaRuntimeException(e);
      }
    }

    /**
     * Filtering applies only when the manifest schema is 3 or lower and the remote platform's
     * module content isn't doc; otherwise the jar file is sent unchanged.
     */
    private boolean modifyContents()
    {
      // Only modules with a manifest schema of 3 or older are filtered,
      // and only when the target's module content isn't doc
      return sourceModule.getManifestSchemaVersion() <= 3 &&
             getDaemonPlatform().getModuleContent() != BModuleContent.doc;
    }

    /**
     * The filtered archive is built once and cached, so getSize and getStream return the same
     * bytes; a failed write throws and nothing is cached.
     */
    private byte[] getModifiedBuf()
    {
      if (buf == null)
      {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        ZipOutputStream zipOut = new ZipOutputStream(byteOut);
        try
        {
          sourceModule.writePackageArchive(getDaemonPlatform(), zipOut);
        }
        catch(Exception e)
        {
          // a failed write is reported and no buffer is cached
          throw new BajaRuntimeException(e);
        }
        finally
        {
          try
          {
            zipOut.closeEntry();
            zipOut.flush();
            zipOut.close();
          }
          catch(Exception e)
          {
            // This is a best effort to clean up, and in context may be called within another exception
            // so swallow this exception and allow the source one to report.
          }
        }
        buf = byteOut.toByteArray();
      }
      return buf;
    }

    /**
     * Return a catalog icon for this class.
     *
     * @return a module icon
     */
    @Override
    public BIcon getIcon()
    {
      return icon;
    }

    /**
     * Icon resource for the module.
     */
    private static final BIcon icon = BIcon.std("module.png");

    /**
     * The source module.
     */
    private BModulePart sourceModule;

    /**
     * The DaemonSession with our target.
     */
    private BDaemonSession session;

    /**
     * An optional byte[] for the filtered contents of the source module.
     * The buffer will only be used when the source module needs to be modified for target's module content.
     */
    private byte[] buf = null;

  }

  /**
   * Use an OutputStream to capture only the size so no intermediate buffer is needed when we don't need the full
   * output
   */
  private class ByteCounter
    extends OutputStream
  {
    @Override
    public void write(byte[] b) throws IOException
    {
      size += b.length;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
      size += len;
    }

    @Override
    public void write(int b) throws IOException
    {
      size += 1;
    }

    public long size(){
      return size;
    }

    private long size = 0;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private BIFile file = null;

  /**
   * Flag indicating that this is the "true" BModulePart, that
   * was instantiated from a file on the local server.
   */
  private boolean localInstance = false;

  /**
   * Flag indicating that this object has received
   * a summary based on the module.xml or module info
   */
  private boolean summaryInitialized = false;

  /**
   * Flag indicating that this object has received
   * its dependencies based on the module.xml
   */
  private boolean dependsInitialized = false;

  private ModuleManifest manifest = null;

////////////////////////////////////////////////////////////////
// Icon
////////////////////////////////////////////////////////////////

  private static final BIcon icon = BPart.getPartTypeIcon(BModulePart.TYPE);

}
