/*
 * Models an installable file as a component whose read-only properties hold its parts,
 * dependencies, exclusions, name, version and file location. The static factories pick a concrete
 * subtype from the file extension: "dist", then "jar" or "sjar", then a registry lookup. They copy
 * the file's ORD, name and size onto a new instance with setInstallableFileProperties, and for
 * local use they also call makeLocalInstance. Dependency queries merge the top-level and per-part
 * dependencies, keeping the superseding one for each PartSpec, and check OS, architecture, generic
 * and model dependencies against a daemon platform. The part spec is computed from the first part
 * on first use and then cached.
 */
package com.tridium.install.installable;

import com.tridium.install.BDaemonPlatform;
import com.tridium.install.BDependency;
import com.tridium.install.BVersion;
import com.tridium.install.PartSpec;
import com.tridium.install.part.BArchPart;
import com.tridium.install.part.BGenericPart;
import com.tridium.install.part.BModelPart;
import com.tridium.install.part.BOsPart;
import com.tridium.install.part.BPart;
import com.tridium.platform.daemon.BModuleContent;
import com.tridium.platform.daemon.file.StoreCache;
import com.tridium.platform.daemon.message.FileTransferMessageElement;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.platform.tcpip.BTcpIpHostSettings;
import com.tridium.sys.license.LicenseUtil;
import com.tridium.sys.license.dom.VendorLicense;

import java.io.File;
import java.util.Optional;
import java.util.TreeMap;

import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.BLocalFileStore;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.Array;
import javax.baja.platform.ICancelHint;
import javax.baja.sys.BComponent;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;

/**
 * Installable abstracts installable entities, such as a distribution file, module JAR, or
 * DDC module JAR, etc.
 */
@NiagaraType
@NiagaraProperty(name = "parts", type = "baja:Vector", defaultValue = "new BVector()", flags = Flags.READONLY)
@NiagaraProperty(name = "dependencies", type = "baja:Vector", defaultValue = "new BVector()", flags = Flags.READONLY)
@NiagaraProperty(name = "exclusions", type = "baja:Vector", defaultValue = "new BVector()", flags = Flags.READONLY)
@NiagaraProperty(name = "installableName", type = "String", defaultValue = "unknown", flags = Flags.READONLY)
@NiagaraProperty(name = "description", type = "String", defaultValue = "", flags = Flags.READONLY)
@NiagaraProperty(name = "version", type = "baja:Version", defaultValue = "BVersion.makeZero()", flags = Flags.READONLY)
@NiagaraProperty(name = "installableFileOrd", type = "baja:Ord", defaultValue = "BOrd.NULL", flags = Flags.READONLY)
@NiagaraProperty(name = "installableFileName", type = "String", defaultValue = "unknown", flags = Flags.READONLY)
@NiagaraProperty(name = "installableFileSize", type = "long", defaultValue = "-1", flags = Flags.READONLY)
@NiagaraProperty(name = "updateModuleContent", type = "boolean", defaultValue = "false", flags = Flags.READONLY)
@NiagaraProperty(name = "newModuleContent", type = "platform:ModuleContent", defaultValue = "BModuleContent.doc", flags = Flags.READONLY)
@NiagaraProperty(name = "newOsTimeZone", type = "baja:TimeZone", defaultValue = "BTimeZone.NULL", flags = Flags.READONLY)
@NiagaraProperty(name = "isValid", type = "boolean", defaultValue = "true", flags = Flags.READONLY)
@NiagaraProperty(name = "isStandalone", type = "boolean", defaultValue = "false", flags = Flags.READONLY)
@NiagaraProperty(name = "isInstallable", type = "boolean", defaultValue = "true", flags = Flags.READONLY)
@NiagaraProperty(name = "updateRuntimeProfilesEnabled", type = "boolean", defaultValue = "false", flags = Flags.READONLY)
@NiagaraProperty(name = "enabledRuntimeProfileNames", type = "String", defaultValue = "", flags = Flags.READONLY)
@NiagaraProperty(name = "releaseDateString", type = "String", defaultValue = "", flags = Flags.READONLY)
public abstract class BInstallable extends BComponent implements Comparable<Object> 
{
  // Holds the BPart children that getPart, getPart(String) and makeInstallableForPart look up,
  // either by escaped slot name or by iterating in slot order.
  public static final Property parts = newProperty(Flags.READONLY, new BVector(), null);
  public BVector getParts() { return (BVector)get(parts); }
  public void setParts(BVector v) { set(parts, v, null); }

  // Holds only the top-level dependencies; getAllDependencies also folds in each part's own
  // dependencies, while getUnmetPlatformDependencies looks only at this vector.
  public static final Property dependencies = newProperty(Flags.READONLY, new BVector(), null);
  public BVector getDependencies() { return (BVector)get(dependencies); }
  public void setDependencies(BVector v) { set(dependencies, v, null); }

  public static final Property exclusions = newProperty(Flags.READONLY, new BVector(), null);
  public BVector getExclusions() { return (BVector)get(exclusions); }
  public void setExclusions(BVector v) { set(exclusions, v, null); }

  // The default "unknown" also works as a marker: setInstallableFileProperties replaces the name
  // with the file name only while it still equals "unknown".
  public static final Property installableName = newProperty(Flags.READONLY, "unknown", null);
  public String getInstallableName() { return getString(installableName); }
  public void setInstallableName(String v) { setString(installableName, v, null); }

  public static final Property description = newProperty(Flags.READONLY, "", null);
  public String getDescription() { return getString(description); }
  public void setDescription(String v) { setString(description, v, null); }

  public static final Property version = newProperty(Flags.READONLY, BVersion.makeZero(), null);
  public BVersion getVersion() { return (BVersion)get(version); }
  public void setVersion(BVersion v) { set(version, v, null); }

  // Stays BOrd.NULL until setInstallableFileProperties runs; getLocalInstallableFile returns null
  // while it is null, and equivalent and compareTo treat installables with equivalent ORDs as the
  // same.
  public static final Property installableFileOrd = newProperty(Flags.READONLY, BOrd.NULL, null);
  public BOrd getInstallableFileOrd() { return (BOrd)get(installableFileOrd); }
  public void setInstallableFileOrd(BOrd v) { set(installableFileOrd, v, null); }

  public static final Property installableFileName = newProperty(Flags.READONLY, "unknown", null);
  public String getInstallableFileName() { return getString(installableFileName); }
  public void setInstallableFileName(String v) { setString(installableFileName, v, null); }

  // A value of -1 means no file size has been recorded yet.
  public static final Property installableFileSize = newProperty(Flags.READONLY, -1L, null);
  public long getInstallableFileSize() { return getLong(installableFileSize); }
  public void setInstallableFileSize(long v) { setLong(installableFileSize, v, null); }

  public static final Property updateModuleContent = newProperty(Flags.READONLY, false, null);
  public boolean getUpdateModuleContent() { return getBoolean(updateModuleContent); }
  public void setUpdateModuleContent(boolean v) { setBoolean(updateModuleContent, v, null); }

  public static final Property newModuleContent = newProperty(Flags.READONLY, BModuleContent.doc, null);
  public BModuleContent getNewModuleContent() { return (BModuleContent)get(newModuleContent); }
  public void setNewModuleContent(BModuleContent v) { set(newModuleContent, v, null); }

  public static final Property newOsTimeZone = newProperty(Flags.READONLY, BTimeZone.NULL, null);
  public BTimeZone getNewOsTimeZone() { return (BTimeZone)get(newOsTimeZone); }
  public void setNewOsTimeZone(BTimeZone v) { set(newOsTimeZone, v, null); }

  public static final Property isValid = newProperty(Flags.READONLY, true, null);
  public boolean getIsValid() { return getBoolean(isValid); }
  public void setIsValid(boolean v) { setBoolean(isValid, v, null); }

  public static final Property isStandalone = newProperty(Flags.READONLY, false, null);
  public boolean getIsStandalone() { return getBoolean(isStandalone); }
  public void setIsStandalone(boolean v) { setBoolean(isStandalone, v, null); }

  public static final Property isInstallable = newProperty(Flags.READONLY, true, null);
  public boolean getIsInstallable() { return getBoolean(isInstallable); }
  public void setIsInstallable(boolean v) { setBoolean(isInstallable, v, null); }

  public static final Property updateRuntimeProfilesEnabled = newProperty(Flags.READONLY, false, null);
  public boolean getUpdateRuntimeProfilesEnabled() { return getBoolean(updateRuntimeProfilesEnabled); }
  public void setUpdateRuntimeProfilesEnabled(boolean v) { setBoolean(updateRuntimeProfilesEnabled, v, null); }

  public static final Property enabledRuntimeProfileNames = newProperty(Flags.READONLY, "", null);
  public String getEnabledRuntimeProfileNames() { return getString(enabledRuntimeProfileNames); }
  public void setEnabledRuntimeProfileNames(String v) { setString(enabledRuntimeProfileNames, v, null); }

  // An empty string means no release date; getReleaseDate and setReleaseDate convert between this
  // text and a millisecond value through LicenseUtil.
  public static final Property releaseDateString = newProperty(Flags.READONLY, "", null);
  public String getReleaseDateString() { return getString(releaseDateString); }
  public void setReleaseDateString(String v) { setString(releaseDateString, v, null); }

  @Override
  public Type getType() { return TYPE; }

  /**
   * Return the combination of all nested and tacked
   * dependencies.
   * <p>
   * This may return a zero-size array, but never null.
   */
  final public BDependency[] getAllDependencies()
  {
    // Keyed by PartSpec, so each spec appears at most once and the result comes out in PartSpec
    // order rather than slot order.
    TreeMap<PartSpec,BDependency> resultMap = new TreeMap<>();

    for(SlotCursor<Property> d = getDependencies().getProperties(); d.next(); )
      updateDependencyMap(resultMap, (BDependency)d.get());

    // Part dependencies are merged after the top-level ones, so a part's dependency replaces a
    // top-level one for the same spec only when it supersedes it.
    for(SlotCursor<Property> p = getParts().getProperties(); p.next(); )
    {
      BPart part = (BPart)p.get();
      for(SlotCursor<Property> d2 = part.getDependencies().getProperties(); d2.next(); )
        updateDependencyMap(resultMap, (BDependency)d2.get());
    }

    // convert back to array
    BDependency[] result = new BDependency[resultMap.size()];
    // Fills the presized array with the surviving dependencies in ascending key order.
    resultMap.values().toArray(result);
    return result;
  }

  /**
   * Update the dependency map with the dependency item.
   */
  private void updateDependencyMap(TreeMap<PartSpec,BDependency> resultMap,
                                   BDependency newDepend)
  {
    // check if this dependency is already in the map
    BDependency currentDep = resultMap.get(newDepend.getPartSpec());

    // if this dependency is higher than current dependency, then replace the current dependency
    if ((currentDep==null) || newDepend.supersedes(currentDep))
      resultMap.put(newDepend.getPartSpec(), newDepend);
  }

  /**
   * Return the combination of all exclusions.
   * <p>
   * This may return a zero-size array, but never null.
   */
  public BDependency[] getAllExclusions()
  {
    // Typed with BDependency.class so that trim can return a BDependency[] of exactly the
    // collected size, which is empty when there are no exclusions.
    Array<BDependency> result = new Array<BDependency>(BDependency.class);
    for( SlotCursor<Property> d = getExclusions().getProperties(); d.next(); )
      result.add((BDependency)d.get());

    return result.trim();
  }
  
  /**
   * Return the dependencies of this Installable that the given
   * Daemon Platform does not meet.  Only OS, architecture, generic
   * and model part dependencies are checked.
   *
   * @return array of copies of the unmet dependencies.
   */
  public Array<BDependency> getUnmetPlatformDependencies(BDaemonPlatform platform)
  {
    // Collects copies, so callers can change or reparent the returned dependencies without
    // touching this installable's dependencies vector.
    Array<BDependency> resultArray = new Array<BDependency>(BDependency.class);
    for( SlotCursor<Property> c = getDependencies().getProperties(); c.next(); )
    {
      BDependency depend = (BDependency)c.get();
      Type dependType = depend.getPartType();
      // OS dependencies take two paths. When the platform's OS part name matches, only that OS
      // part's installability decides. When it does not match, the whole check is handed to
      // platform.meets.
      if( dependType.is(BOsPart.TYPE) )
      { 
        if( platform.getOsPart().matchesName(depend.getPartName()) )
        {  
          if( !platform.getOsPart().isInstallable() )
            resultArray.add((BDependency)depend.newCopy());
        }
        else if( !platform.meets(depend) )
          resultArray.add((BDependency)depend.newCopy());        
      }
      else if( ( dependType.is(BArchPart.TYPE)  || 
                 dependType.is(BGenericPart.TYPE) ||
                 dependType.is(BModelPart.TYPE) ) && 
                 !platform.meets(depend) )
      {
        // A dependency on any other part type, such as a module, is never reported here, even when
        // the platform lacks it.
        resultArray.add((BDependency)depend.newCopy());
      }
    }
    return resultArray;
  }

  // Equivalence rests only on the file ORD, so two installables of different types that point at
  // the same file are equivalent.
  public boolean equivalent(Object obj)
  {
    if( obj instanceof BInstallable )
    {
      BInstallable inst = (BInstallable)obj;
      return inst.getInstallableFileOrd().equivalent(getInstallableFileOrd());
    }
    return false;
  }

  // Comparator /////////////////////////////////////////////////////////////////

  /**
   * Installables with equivalent file ORDs compare equal.  Otherwise
   * installables are ordered by type, then by installable name in
   * reverse order, then by version.  Other objects are compared by
   * their string form.
   */
  public int compareTo(Object obj)
  {
    // Equivalent ORDs short-circuit to 0 before any name or version comparison.
    if (equivalent(obj))
      return 0;

    if (obj != null && obj instanceof BInstallable)
    {
      BInstallable inst = (BInstallable) obj;
      if (getType().equals(inst.getType()))
      {
        // The operands are reversed, so names sort in descending order. With this name "a" and the
        // other name "b", "b".compareTo("a") is positive and "a" sorts after "b".
        int result = inst.getInstallableName().compareTo(getInstallableName());
        if (result == 0)
          return getVersion().compareTo(inst.getVersion());
        return result;
      }
      else
        return getType().toString().compareTo(inst.getType().toString());
    }
    else
      return toString().compareTo(obj.toString());
  }

  // Convenience overload that passes no listener.
  public final BPart getPart(String name)
  {
    return getPart(name, null);
  }
  
  /**
   * Get the named part from the Installable parts list.
   * <p>
   * @param name - The part goal name to get.
   * 	Wildcards are supported and may yield the first matching part in 
   *	the slot iteration.
   */
  public BPart getPart(String name, DaemonSessionTaskListener listener)
  {
    // A wildcard name scans only BPart slots in slot order and returns the first one whose
    // matchesName accepts the name, or null if none does.
    if( BPart.isWildcardName(name) )
    {
      for(SlotCursor<Property> c = getParts().getProperties(); c.next(BPart.class);)
      {
        BPart p = (BPart)c.get();
        if( p.matchesName(name) )
          return p;
      }
      return null;
    }
    // A plain name is escaped to its slot name and looked up directly, which gives null when no
    // such slot exists; the listener is not used on either path.
    return (BPart)getParts().get(SlotPath.escape(name));
  }
  
  /**
   * Register the installable resources with the local stores.
   * The default implementation does nothing.
   */
  public void registerInstallableResources(DaemonSessionTaskListener listener) throws Exception 
  {
  }
  
  /**
   * Return {@code true} if this BInstallable meets the
   * provided dependency.
   */
  public final boolean meets(BDependency depend)
  {
    // Delegates with a null listener, so subclasses that override the two-argument form also
    // change this result.
    return meets(depend, null);
  }
  
  public boolean meets(BDependency depend, DaemonSessionTaskListener listener)
  {
    // The part is found by the dependency's part name, so wildcard names are allowed. A missing
    // part means the dependency is not met; otherwise the part's own meets check decides.
    BPart part = getPart(depend.getPartName(), listener);
    return (part != null) && part.meets(depend);
  }

  /**
   * Return true if the installable may be installed under the given
   * vendor license.  Default is true, override as required.
   */
  public boolean meetsLicenseCriteria(VendorLicense dLicense)
  {
    // Subclasses that restrict installation by license override this method.
    return true;
  }

  public String toString(Context cx)
  {
    // When the version renders as empty or only whitespace, the bare name is shown; otherwise the
    // lexicon's name-and-version pattern is used.
    String versionString = getVersion().toString(cx);
    if (versionString.trim().length() == 0)
      return getInstallableName();
    else
      return BVersion.nameVersionText.getText(cx, new Object[] { getInstallableName(), versionString });
  }

  // FileTransfer //////////////////////////////////////////////////////////////
  
  public abstract FileTransferMessageElement[] getTransferElements(BDaemonPlatform channel, StoreCache fileStoreCache, ICancelHint cancelHint, DaemonSessionTaskListener listener)
    throws Exception;

  ///////////////////////////////////////////////////////////////////////////
  // Installable - Installable Type Helpers
  ///////////////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BInstallable.class);

  // Each flag is a distinct single bit, so several can be combined with bitwise OR in one
  // processing-flags value and tested with AND. The low bits concern running apps and stations,
  // and the bits from 0x10000 upward concern platform-level actions.
  public static final long FLAG_NO_RUNNING_APP         = 0x0000000000000001L;
  public static final long FLAG_NO_RUNNING_STATION     = 0x0000000000000002L;
  public static final long FLAG_UPDATE_RUNNING_STATION = 0x0000000000000004L;
  public static final long FLAG_REBOOT                 = 0x0000000000010000L;
  public static final long FLAG_OS_INSTALL             = 0x0000000000020000L;
  public static final long FLAG_UPDATE_DAEMON          = 0x0000000000040000L;
  public static final long FLAG_UPDATE_TCPIP           = 0x0000000000080000L;
  public static final long FLAG_UPDATE_CONTENT         = 0x0000000000100000L;
  public static final long FLAG_UPDATE_OS_TZ           = 0x0000000000200000L;
  public static final long FLAG_UPDATE_RUNTIME_PROFILES= 0x0000000000400000L;

  // Subclasses report here which of the FLAG_ bits apply when installing onto the given platform.
  public abstract long getProcessingFlags(BDaemonPlatform fox, DaemonSessionTaskListener listener);

  // Returns this installable only when a part slot with that exact escaped name exists, and null
  // otherwise; wildcards are not matched here, unlike getPart.
  public BInstallable makeInstallableForPart(String partName)
  {
    return getParts().get(SlotPath.escape(partName)) != null ? this : null;
  }

  // By default no TCP/IP host changes are applied.
  public BTcpIpHostSettings getTcpIpChanges()
  {
    return null;
  }

  /**
   * Get the first part in this installable, or null if there is none.
   */
  public BPart getPart()
  {
    // The loop body returns on its first pass, and next(BPart.class) skips slots that are not
    // parts, so the first BPart in slot order is returned.
    for (SlotCursor<Property> c = getParts().getProperties(); c.next(BPart.class);)
      return (BPart) c.get();
    return null;
  }

  /**
   * PartSpec for this installable.
   */
  public PartSpec getPartSpec()
  {
    // Computed once and cached; a later change to the parts vector does not change the cached
    // spec.
    if (partSpec == null)
    {
      BPart p = getPart();
      // With no parts, the spec is built from the installable's own name and type.
      if (p == null)
        partSpec = new PartSpec(getInstallableName(), getType());
      else
        partSpec = p.getPartSpec();
    }
    return partSpec;
  }
  // Lazily filled cache for getPartSpec; null means not yet computed.
  private PartSpec partSpec = null;

  /**
   * Returns the parsed release date, or an empty optional if none is set.
   */
  public Optional<Long> getReleaseDate()
  {
    // An empty string yields an empty Optional without calling the parser.
    if (getReleaseDateString().equals("")) 
      return Optional.empty();
    return Optional.of(LicenseUtil.parseDate(getReleaseDateString()));
  }

  /**
   * Sets the release date to the specified date, or clears it when empty.
   */
  public void setReleaseDate(Optional<Long> releaseDate)
  {
    // An empty Optional clears the stored text to "", which getReleaseDate then reads back as no
    // date.
    if (releaseDate.isPresent()) setReleaseDateString(LicenseUtil.formatDate(releaseDate.get()));
    else setReleaseDateString("");
  }

  /**
   * Close any resources opened by this Installable instance.
   */
  public abstract void close()throws Exception;

  // make(Type, BIFile) calls this on a freshly created instance after the file properties are set,
  // and returns its result instead of that instance.
  public abstract BInstallable makeLocalInstance();

  // Precondition: pFile must not be null. The ORD, name and size are copied from the file, and the
  // file name becomes the installable name only when no name other than "unknown" has been set.
  protected void setInstallableFileProperties(BIFile pFile)
  {
    setInstallableFileOrd(pFile.getOrdInSession());
    setInstallableFileName(pFile.getFileName());
    setInstallableFileSize(pFile.getSize());
    if( getInstallableName().equals("unknown") )
      setInstallableName(pFile.getFileName());
  }

  public File getLocalInstallableFile()
  {
    if (!getInstallableFileOrd().isNull())
    {
      try
      {
        // Resolving the ORD can throw; any exception yields null. Only a file held in a local file
        // store maps to a java.io.File, and files in any other store give null.
        BIFile file = (BIFile)getInstallableFileOrd().get();
        if (file != null && file.getStore() instanceof BLocalFileStore)
          return ((BLocalFileStore)file.getStore()).getLocalFile();
      }
      catch (Exception e)
      {
        return null;
      }
    }
    return null;
  }

  // Return true if the file's extension maps to a known installable type
  public static boolean isInstallableFile(BIFile pFile)
  {
    // Null inputs and directories are never installable files.
    if (pFile == null || pFile instanceof BIDirectory) return false;

    if (pFile.getExtension() != null)
    {
      // Uses the same extension order as make and makeRemote, so a file accepted here is one that
      // make can turn into an instance. For example, "x.dist" is accepted before the registry is
      // consulted.
      if (pFile.getExtension().equals("dist"))
        return true;

      if (pFile.getExtension().equals("jar") || pFile.getExtension().equals("sjar"))
        return true;

      // Extensions other than dist, jar and sjar are accepted only if the registry maps them to a
      // type; a null result means the extension is unknown.
      Type installableType = LocalInstallableRegistry.getInstance().getInstallableTypeForExt(pFile.getExtension());

      if (installableType != null)
        return true;

      return false;
    }
    return false;
  }

  // Make a default local installable from a given file
  public static BInstallable make(BIFile pFile)
  {
    // Returns null for a null input, a directory, a file with no extension or an extension that no
    // type claims.
    if (pFile == null || pFile instanceof BIDirectory) return null;

    if (pFile.getExtension() != null)
    {
      if (pFile.getExtension().equals("dist"))
        return make(BDistribution.TYPE, pFile);

      if (pFile.getExtension().equals("jar") || pFile.getExtension().equals("sjar"))
        return make(BModuleInstallable.TYPE, pFile);

      Type installableType = LocalInstallableRegistry.getInstance().getInstallableTypeForExt(pFile.getExtension());

      if (installableType != null)
        return make(installableType, pFile);

      return null;
    }
    return null;
  }

  public static BInstallable make(Type pSpec, BIFile pFile)
  {
    // pSpec must name a BInstallable subtype that can be instantiated, or the cast fails. The file
    // properties are set on the new instance before makeLocalInstance is called on it.
    BInstallable result = (BInstallable) pSpec.getInstance();
    result.setInstallableFileProperties(pFile);
    return result.makeLocalInstance();
  }

  // Create a remote installable stub from a file, without making a local instance.

  public static BInstallable makeRemote(BIFile pFile)
  {
    // Uses the same extension dispatch as make but ends in makeRemote(Type, BIFile), so
    // makeLocalInstance is never called.
    if (pFile == null || pFile instanceof BIDirectory) return null;

    if (pFile.getExtension() != null)
    {
      if (pFile.getExtension().equals("dist"))
        return makeRemote(BDistribution.TYPE, pFile);

      if (pFile.getExtension().equals("jar") || pFile.getExtension().equals("sjar"))
        return makeRemote(BModuleInstallable.TYPE, pFile);

      Type installableType = LocalInstallableRegistry.getInstance().getInstallableTypeForExt(pFile.getExtension());

      if (installableType != null)
        return makeRemote(installableType, pFile);

      return null;
    }
    return null;
  }

  public static BInstallable makeRemote(Type pSpec, BIFile pFile)
  {
    // The new instance is returned as-is, carrying only the file ORD, name and size and, when
    // unset, a name taken from the file.
    BInstallable result = (BInstallable) pSpec.getInstance();
    result.setInstallableFileProperties(pFile);
    return result;
  }
}
