/*
 * Reads a distribution archive's dist.xml manifest into component properties and per-path
 * file-handling rules, then turns the archive into a sequence of file-transfer messages for a
 * target platform daemon. The constructor finds the manifest through a zip space for a local
 * store, or by streaming the entries for any other store, and loadDistManifest fills the
 * properties, the remove and clean path sets and the transform maps. FTMECursor then yields, in
 * this order, deletions of paths to remove, archive entries filtered by their transform, the
 * merged platform bog, and clean-up deletions produced by CleanElementsCursor. Every method that
 * reads the archive synchronizes on zipFile, and the cursor-based methods accept only a local
 * instance.
 */
package com.tridium.install.installable;

import com.tridium.install.BDaemonPlatform;
import com.tridium.install.BDependency;
import com.tridium.install.part.BPart;
import com.tridium.platform.SystemFilePaths;
import com.tridium.platform.daemon.BModuleContent;
import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.daemon.file.BCacheAccessPolicy;
import com.tridium.platform.daemon.file.BDaemonDirectoryStore;
import com.tridium.platform.daemon.file.BDaemonFileSpace;
import com.tridium.platform.daemon.file.BDaemonFileStore;
import com.tridium.platform.daemon.file.DirectoryCursor;
import com.tridium.platform.daemon.file.FilePathComparator;
import com.tridium.platform.daemon.file.StoreCache;
import com.tridium.platform.daemon.message.ByteArrayFileTransferElement;
import com.tridium.platform.daemon.message.DeleteFileTransferMessageElement;
import com.tridium.platform.daemon.message.FileFileTransferElement;
import com.tridium.platform.daemon.message.FileTransferMessageElement;
import com.tridium.platform.daemon.message.GetBogFileMessage;
import com.tridium.platform.daemon.task.CancelableDaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.platform.tcpip.BTcpIpHostSettings;
import com.tridium.sys.license.dom.VendorLicense;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.baja.file.BIFile;
import javax.baja.file.BIFileStore;
import javax.baja.file.BLocalFileStore;
import javax.baja.file.FilePath;
import javax.baja.file.zip.BZipFile;
import javax.baja.file.zip.BZipSpace;
import javax.baja.file.zip.ZipPath;
import javax.baja.naming.SlotPath;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.util.Array;
import javax.baja.platform.ICancelHint;
import javax.baja.platform.install.BFileReconciler;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BIcon;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.PatternFilter;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;
import javax.baja.xml.XWriter;

/**
 * The Distribution class is Baja binding class for accessing
 * the contents of Distribution (installable and bundle) files (*.dist).
 */
public class BDistribution extends BInstallable
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off
//properties
  /*
    The distribution build date
   */
  public static final Property buildDate = newProperty(1, "unknown", null);

  public String getBuildDate() { return getString(buildDate); }

  public void setBuildDate(String v) { setString(buildDate, v, null); }
  /*
    The distribution build host
   */
  public static final Property buildHost = newProperty(1, "unknown", null);

  public String getBuildHost() { return getString(buildHost); }

  public void setBuildHost(String v) { setString(buildHost, v, null); }
  /*
    Boolean flag set to true if a reboot is required after installation of this distribution file
   */
  public static final Property reboot = newProperty(1, false, null);

  /**
   * getProcessingFlags reads this flag together with the other boolean properties and turns each
   * one that is true into a bit of its result.
   */
  public boolean getReboot() { return getBoolean(reboot); }

  public void setReboot(boolean v) { setBoolean(reboot, v, null); }
  /*
    Module content that is required by distribution file
   */
  public static final Property requiredModuleContent = newProperty(1, BModuleContent.doc, null);

  public BModuleContent getRequiredModuleContent() { return (BModuleContent)get(requiredModuleContent); }

  public void setRequiredModuleContent(BModuleContent v) { set(requiredModuleContent, v, null); }
  /*
    Boolean flag set to true if a platform application must be stopped
   */
  public static final Property noRunningApp = newProperty(1, true, null);

  public boolean getNoRunningApp() { return getBoolean(noRunningApp); }

  public void setNoRunningApp(boolean v) { setBoolean(noRunningApp, v, null); }
  /*
    Boolean flag set to true if a station must be
   stopped in order to safely install this distribution file
   */
  public static final Property noRunningStation = newProperty(1, true, null);

  public boolean getNoRunningStation() { return getBoolean(noRunningStation); }

  public void setNoRunningStation(boolean v) { setBoolean(noRunningStation, v, null); }
  /*
    Boolean flag set to true if an update to a daemon executable is required.
   */
  public static final Property daemonUpdate = newProperty(1, false, null);

  public boolean getDaemonUpdate() { return getBoolean(daemonUpdate); }

  public void setDaemonUpdate(boolean v) { setBoolean(daemonUpdate, v, null); }
  /*
    Boolean flag set to true if time zone of the OS will be updated during the installation.
   */
  public static final Property updateOsTz = newProperty(1, false, null);

  public boolean getUpdateOsTz() { return getBoolean(updateOsTz); }

  public void setUpdateOsTz(boolean v) { setBoolean(updateOsTz, v, null); }
  /*
    Boolean flag set to true if the installable's file entries have absolute paths
   */
  public static final Property absoluteElementPaths = newProperty(1, false, null);

  /**
   * When true, getEntryDestPath returns archive entry paths unchanged or with a leading slash;
   * when false it maps their first directory to a '~' or '!' prefixed path.
   */
  public boolean getAbsoluteElementPaths() { return getBoolean(absoluteElementPaths); }

  public void setAbsoluteElementPaths(boolean v) { setBoolean(absoluteElementPaths, v, null); }
  /*
    Boolean flag set to true if an OS update is required
   */
  public static final Property osInstall = newProperty(1, false, null);

  public boolean getOsInstall() { return getBoolean(osInstall); }

  public void setOsInstall(boolean v) { setBoolean(osInstall, v, null); }
  /*
    Host id used by the host id replace rule
   */
  public static final Property hostId = newProperty(1, "unknown", null);

  /**
   * REPLACE_HOSTID compares this value with the target's host id, ignoring case; loadDistManifest
   * overwrites the "unknown" default only when the manifest supplies a non-null host id.
   */
  public String getHostId() { return getString(hostId); }

  public void setHostId(String v) { setString(hostId, v, null); }

  //type
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDistribution.class);
//@formatter:on
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  ///////////////////////////////////////////////////////////////////////////
  // Construction
  ///////////////////////////////////////////////////////////////////////////

  public BDistribution()
  {
    // No archive is attached, so the manifest stays null and localInstance stays false; the
    // cursor-based methods reject such an instance.
    zipFile = null;
  }

  /**
   * Delegates with no cancel hint and closes the archive once the manifest has been read.
   */
  public BDistribution(BIFile pFile)
  {
    this(pFile, null, true);
  }

  /**
   * Delegates with no cancel hint; pCloseFile decides whether the archive and stream are closed
   * after loading.
   */
  public BDistribution(BIFile pFile, boolean pCloseFile)
  {
    this(pFile, null, pCloseFile);
  }

  /**
   * Delegates with the given cancel hint and closes the archive after loading.
   */
  public BDistribution(BIFile pFile, ICancelHint cancelHint)
  {
    this(pFile, cancelHint, true);
  }

  /**
   * Opens pFile as a zip archive and loads META-INF/dist.xml into this component. A missing
   * manifest or any failure other than cancellation leaves the object marked invalid instead of
   * throwing, so callers must check getIsValid before they ask for transfer elements, flags or
   * TCP/IP changes.
   */
  public BDistribution(BIFile pFile, ICancelHint cancelHint, boolean pCloseFile)
  {
    // Checking the hint before the archive is opened lets a request that is already canceled fail
    // without touching the file.
    checkCanceled(cancelHint);

    zipFile = new BZipFile(pFile.getStore());
    // The store type fixes the mode for the object's whole life: only a BLocalFileStore gives a
    // local instance, which can later be walked by FTMECursor and registerInstallableResources.
    localInstance = (pFile.getStore() instanceof BLocalFileStore);
    checkCanceled(cancelHint);

    // The archive object is the lock shared by every method that opens or walks the zip, so
    // manifest loading cannot interleave with a transfer scan.
    synchronized (zipFile)
    {
      // Runs before the manifest is read, so file properties are set even when the archive later
      // proves invalid.
      setInstallableFileProperties(pFile);

      try
      {
        if (localInstance)
        {
          // Looks up the uppercase entry path first and then the lowercase spelling; other
          // mixed-case spellings are not tried on this branch, unlike the streaming branch below,
          // which matches the name ignoring case.
          BZipSpace space = (BZipSpace) zipFile.open();
          BIFile manifestFile = space.findFile(new ZipPath("META-INF/dist.xml"));
          if (manifestFile == null)
          {
            manifestFile = space.findFile(new ZipPath("meta-inf/dist.xml"));
          }
          checkCanceled(cancelHint);
          if (manifestFile != null)
          {
            // pCloseFile is passed on, so the manifest loader is told whether it may close the
            // entry stream.
            manifest = DistributionManifest.make(manifestFile.getInputStream(), pCloseFile);
          }
        }
        else
        {
          // A non-local store is read sequentially, so every entry is scanned; if more than one
          // entry matches the manifest name, the last one parsed wins.
          ZipInputStream in = new ZipInputStream(pFile.getInputStream());
          ZipEntry entry;
          while ((entry = in.getNextEntry()) != null)
          {
            // Cancellation is checked per entry so a long archive can be abandoned; the stream is
            // closed first only if this object owns it.
            if (canceled(cancelHint))
            {
              if (pCloseFile)
              {
                in.close();
              }
              throw new ICancelHint.CanceledException();
            }
            if (entry.getName().equalsIgnoreCase("meta-inf/dist.xml"))
            {
              manifest = DistributionManifest.make(XParser.make(in).parse(false));
            }
          }
          if (pCloseFile)
          {
            in.close();
          }
        }

        // Without a manifest the archive is not a usable distribution; the properties keep their
        // defaults.
        if (manifest == null)
        {
          setIsValid(false);
        }
        else
        {
          loadDistManifest(manifest, cancelHint);
        }

        // The archive is closed only when loading succeeded and the caller asked for it; a
        // kept-open archive is closed later through close().
        if (pCloseFile)
        {
          zipFile.close();
        }
      }
      catch (ICancelHint.CanceledException ce)
      {
        // Cancellation is rethrown so the generic handler below does not turn it into an invalid
        // mark.
        throw ce;
      }
      catch (Exception e)
      {
        // any exception all by itself should disqualify this file as a usable distribution file
        // just mark it invalid
        setIsValid(false);
      }
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // methods
  ///////////////////////////////////////////////////////////////////////////

  @Override
  public void close()
    throws Exception
  {
    // An instance built with the no-argument constructor has no archive and nothing to close.
    if (zipFile != null)
    {
      // The close runs inside doPrivileged so it uses this code's permissions rather than those of
      // the caller.
      AccessController.doPrivileged((PrivilegedAction<Void>)() -> {
        zipFile.close();
        return null;
      });
    }
  }

  /**
   * Returns this when the archive already sits on a local store; otherwise it re-resolves the
   * installable file's ord and parses it again with default options, and returns null if the ord
   * cannot be resolved.
   */
  public BInstallable makeLocalInstance()
  {
    if (localInstance)
    {
      return this;
    }

    try
    {
      // The new instance closes its archive after loading, because the one-argument constructor
      // passes pCloseFile as true.
      return AccessController.doPrivileged((PrivilegedAction<BInstallable>)() -> new BDistribution((BIFile)getInstallableFileOrd().get()));
    }
    catch (UnresolvedException ue)
    {
      return null;
    }
  }

  @Override
  public FileTransferMessageElement[] getTransferElements(BDaemonPlatform target, StoreCache cache, ICancelHint cancelHint, DaemonSessionTaskListener taskListener)
    throws Exception
  {
    // An invalid archive has no manifest rules, so a scan would have nothing meaningful to
    // transfer.
    if (!getIsValid())
    {
      throw new IllegalStateException("can't get transfer elements for an invalid distribution file");
    }

    synchronized (zipFile)
    {

      Array<FileTransferMessageElement> resultList = new Array<FileTransferMessageElement>(FileTransferMessageElement.class);

      // The cursor does all the work; this method only drains it, so the element order is the
      // cursor's order: removals, archive entries, platform bog, then clean-up deletions.
      FTMECursor c = new FTMECursor(target, cache, cancelHint, taskListener);
      while (c.next())
      {
        resultList.add(c.get());
      }

      if (LOG.isLoggable(Level.FINE))
      {
        LOG.fine("FileTransferMessageElement result array:");
        for (int i = 0; i < resultList.size(); i++)
        {
          LOG.fine("[" + i + "]" + resultList.get(i));
        }
      }

      // Trims the array to its used size before returning it.
      return resultList.trim();
    }
  }

  /**
   * Returns whatever the manifest supplied, which may be null; getProcessingFlags treats null as
   * no TCP/IP change.
   */
  public BTcpIpHostSettings getTcpIpChanges()
  {
    if (!getIsValid())
    {
      throw new IllegalStateException("can't get tcp/ip changes for an invalid distribution file");
    }
    return tcpIpChanges;
  }

  /**
   * An invalid archive never satisfies a dependency.
   */
  @Override
  public boolean meets(BDependency depend, DaemonSessionTaskListener listener)
  {
    if (!getIsValid())
    {
      return false;
    }
    // For a dependency on a distribution type, the dependency's part name is used as a pattern
    // against this installable's name and the version must meet it too; any other dependency type
    // is left to the base class.
    if (depend.getPartType().is(TYPE))
    {
      return (new PatternFilter(depend.getPartName()).accept(getInstallableName())) &&
             getVersion().meets(depend);
    }
    return super.meets(depend, listener);
  }

  /**
   * Builds a bit mask by ORing one constant for each condition that holds. For example, a
   * distribution with only reboot and noRunningStation set yields 0x10000 | 2 = 0x10002; with the
   * default properties, where noRunningApp and noRunningStation are true, the result is 3.
   */
  public long getProcessingFlags(BDaemonPlatform targetPlatform, DaemonSessionTaskListener taskListener)
  {
    if (!getIsValid())
    {
      throw new IllegalStateException("can't get processing flags for an invalid distribution file");
    }

    long result = 0;
    if (getReboot())
    {
      result = result | 0x10000L;
    }
    if (getOsInstall())
    {
      result = result | 0x20000L;
    }
    if (getDaemonUpdate())
    {
      result = result | 0x40000L;
    }
    if (getNoRunningApp())
    {
      result = result | 1L;
    }
    if (getNoRunningStation())
    {
      result = result | 2L;
    }
    if (getUpdateOsTz())
    {
      result = result | 0x200000L;
    }
    // TCP/IP settings add their bit only when the manifest supplied them and they are not marked
    // read-only.
    if (getTcpIpChanges() != null && !getTcpIpChanges().getIsReadonly())
    {
      result = result | 0x80000L;
    }
    // Both this bit and the next one come from loadDistManifest, which sets them only when the
    // manifest carries new module content or an updated runtime-profile list.
    if (getUpdateModuleContent())
    {
      result = result | 0x100000L;
    }
    if (getUpdateRuntimeProfilesEnabled())
    {
      result = result | 0x400000L;
    }
    return result;
  }

  /**
   * Only one case is restricted: the license vendor and this version's vendor both equal the
   * literal compared below, ignoring case, and the installable name starts with "nre" in any case.
   * Every other combination passes at once.
   */
  @Override
  public boolean meetsLicenseCriteria(VendorLicense vendorLicense)
  {
    if (vendorLicense.getVendor().equalsIgnoreCase("tridium") &&
        getVersion().getVendor().equalsIgnoreCase("tridium") &&
        getInstallableName().toLowerCase().startsWith("nre"))
    {
      // A release date marks released software, which is judged by maintenance expiration if the
      // license has one, and by license version otherwise.
      if (getReleaseDate().isPresent())
      {
        if (vendorLicense.getMaintenanceExpiration().isPresent())
        {
          // The distribution is allowed when maintenance runs at least until the release date; an
          // expiration equal to the release date still passes.
          return vendorLicense.getMaintenanceExpiration().get() >= getReleaseDate().get();
        }
        else
        {
          // Without a maintenance expiration the license version must be at least the
          // distribution's vendor version reduced to its minor version; the license version is
          // compared against that minor version.
          return vendorLicense.getVersion().compareTo(getVersion().getVendorVersion().toMinorVersion()) >= 0;
        }
      }
      else
      {
        // Unreleased software needs all three: an unreleased-access expiration, that expiration
        // not yet past the current time, and a license version at least the distribution's minor
        // version.
        return vendorLicense.getUnreleasedSwAccessExpiration().isPresent() &&
          vendorLicense.getUnreleasedSwAccessExpiration().get() >= BAbsTime.now().getMillis() &&
          vendorLicense.getVersion().compareTo(getVersion().getVendorVersion().toMinorVersion()) >= 0;
      }
    }
    return true;
  }

  /**
   * The set is sorted by FilePathComparator, so a path equal under that comparator is stored once.
   * Add paths before a scan starts, because the cursor iterates this TreeSet lazily and a TreeSet
   * iterator fails once its set changes.
   */
  public void addDirPathToClean(FilePath path)
  {
    dirPathsToClean.add(path);
  }

  /**
   * Returns null when the manifest has no platform element, which makes FTMECursor skip the
   * platform bog step. Otherwise it asks the daemon for the current platform bog file and returns
   * an XML graph that keeps the existing services and adds the manifest's services whose names are
   * new.
   */
  public XElem getUpdatedPlatformBog(BDaemonPlatform target)
    throws ConnectException, AuthenticationException
  {
    if (distFilePlatformElement == null)
    {
      return null;
    }

    // get the current platform bog file contents, merge the platform data from this image with it

    GetBogFileMessage msg = new GetBogFileMessage(SystemFilePaths.getPlatformBogPath(target.getIsNiagara4()), target.getDaemonSession().getFileSpace(), false);

    // A null stream is treated as no existing bog file, so the default container graph is used.
    InputStream platformBogStream = target.getDaemonSession().getInputStream(msg, msg.getMessageTimeout());
    try
    {
      HashSet<String> existingPlatformServiceNames = new HashSet<>();

      XElem rootElement;
      if (platformBogStream == null)
      {
        rootElement = getDefaultPlatformXML();
      }
      else
      {
        // Merging is skipped only when the manifest's platform element sets merge to false; in
        // that case the existing file is discarded in favor of a fresh default graph.
        if (distFilePlatformElement.getb("merge", true)) // default true when attribute absent
        {
          rootElement = XParser.make(platformBogStream).parse();
          XElem platElement = rootElement.elem(0);
          // If the first child of the existing file is not a platform service container, its whole
          // contents are dropped and the default graph is used instead.
          if (!platElement.get("t").endsWith(":PlatformServiceContainer"))
          {
            rootElement = getDefaultPlatformXML();
          }
          else
          {
            // collect all the names of the existing platform services
            for (XElem service : platElement.elems("p"))
            {
              // Service names are collected so that services already on the target keep their
              // current settings rather than being replaced by the manifest's copies.
              existingPlatformServiceNames.add(service.get("n"));
            }
          }
        }
        else
        {
          platformBogStream.close();
          rootElement = getDefaultPlatformXML();
        }
      }

      // merge the new services
      XElem platElement = rootElement.elem(0);
      // Services are matched by their "n" attribute. For example, with existing services {a, b}
      // and manifest services {b, c}, only c is appended and the target's own b is kept.
      for (XElem mergeService : distFilePlatformElement.elems("p"))
      {
        if (!existingPlatformServiceNames.contains(mergeService.get("n")))
        {
          // A copy is added rather than the manifest element itself, leaving
          // distFilePlatformElement free to be merged again on a later call.
          platElement.addContent(mergeService.copy());
        }
      }
      return rootElement;
    }
    catch (Exception e)
    {
      // Any failure while parsing or merging is reported as a single localizable error about the
      // platform bog.
      throw new LocalizableRuntimeException("platform", "Distribution.exception.platformBog", e);
    }
  }

  /**
   * Builds the smallest valid graph: a bajaObjectGraph root holding one empty platform service
   * container named "platform". It is used when the target has no usable bog file or merging is
   * turned off.
   */
  private XElem getDefaultPlatformXML()
  {
    XElem rootElement = new XElem("bajaObjectGraph");
    rootElement.addAttr("version", "1.0");
    XElem platElement = new XElem("p");
    platElement.addAttr("n", "platform");
    platElement.addAttr("m", "platform=platform");
    platElement.addAttr("t", "platform:PlatformServiceContainer");
    rootElement.addContent(platElement);
    return rootElement;
  }

  /**
   * May be null when the manifest could not be found or parsed.
   */
  public DistributionManifest getManifest()
  {
    return manifest;
  }

  /**
   * Answers whether installing would change the target, stopping at the first difference. A module
   * content change counts first. If the manifest provides any parts, their installed versions
   * alone decide the answer. Otherwise the archive is scanned with the same cursor that builds the
   * transfer list.
   */
  public boolean hasFileUpdates(final BDaemonPlatform target, final StoreCache cache,
                                final ICancelHint cancelHint,
                                final DaemonSessionTaskListener taskListener)
    throws Exception
  {
    if (!getIsValid())
    {
      throw new IllegalStateException("can't check file updates with an invalid distribution file");
    }

    // Module content counts only when the manifest asks to update it and the new content differs
    // from the target's current content.
    if (getUpdateModuleContent() &&
        !getNewModuleContent().equals(target.getModuleContent()))
    {
      LOG.fine("hasFileUpdates returning true - module content change");
      return true;
    }

    // first check parts

    boolean hasCheckedParts = false;
    // Only slots of type BPart are visited; a part missing on the target, or one whose version is
    // not equivalent, makes the answer true at once.
    SlotCursor<Property> c = getParts().getProperties();          // loop over parts
    while (c.next(BPart.class))
    {
      hasCheckedParts = true;
      BPart dp = (BPart) c.get();
      // The target looks the part up by name and type spec, so a part with the same name but
      // another type counts as not installed.
      BPart pp = target.getPart(dp.getPartName(), dp.getType().getTypeSpec(), taskListener);  // look for part on target
      if (pp == null)
      {
        if (LOG.isLoggable(Level.FINE))
        {
          LOG.fine("hasFileUpdates returning true - part not installed: " + dp.getPartName());
        }
        return true;
      }
      if (!dp.getVersion().equivalent(pp.getVersion()))            // version is not the same
      {
        if (LOG.isLoggable(Level.FINE))
        {
          LOG.fine("hasFileUpdates returning true - part " + dp.getPartName() + " " +
                   dp.getVersion() + " != " + pp.getVersion());
        }
        return true;
      }
    }
    // When parts were present and all matched, the answer is false without opening the archive.
    if (hasCheckedParts)
    {
      // when parts are present, their versions decide; the zip file entries are not consulted
      return false;
    }

    synchronized (zipFile)
    {
      // The cursor yields only elements that its transforms decided to send, along with deletions
      // and the merged bog, so most yielded elements already mean that an update is needed.
      FTMECursor entryCursor = new FTMECursor(target, cache, cancelHint, taskListener);
      while (entryCursor.next())
      {
        checkCanceled(cancelHint);

        final FilePath entryPath = entryCursor.get().getFilePath();
        // Entries under the stage directory get their own CRC check against the file on the
        // target; every other element except platform.bog means something would be sent or
        // deleted, so it counts as an update.
        if (entryPath.getBody().startsWith("/niagara/bin/stage") ||
            entryPath.getBody().startsWith("!bin/stage"))
        {
          // get a directory store two levels above the entry so that we can use it to get the file's CRC
          BDaemonDirectoryStore binDir = BDaemonDirectoryStore.make(target.getDaemonSession().getFileSpace(),
                                                                    entryPath.getParent().getParent(),
                                                                    false,
                                                                    true,
                                                                    false,
                                                                    cache);

          checkCanceled(cancelHint);
          if (binDir == null)                       // binary directory does not exist on target
          {
            if (LOG.isLoggable(Level.FINE))  LOG.fine("hasFileUpdates returning true - binary dir does not exist: " + entryPath.getParent().getParent().getBody());
            return true;
          }

          BDaemonFileStore currentFile = (BDaemonFileStore)binDir.getChild(entryPath.getName(), BCacheAccessPolicy.lazyFetch);
          checkCanceled(cancelHint);
          if (currentFile == null)  // file does not exist on target
          {
            if (LOG.isLoggable(Level.FINE))  LOG.fine("hasFileUpdates returning true - " + entryPath.getName() + " does not exist");
            return true;
          }
          long currentCrc = currentFile.getCrc();

          checkCanceled(cancelHint);
          // For example, "/niagara/bin/stage/x" becomes the zip entry name "niagara/bin/stage/x",
          // and "!bin/stage/x" becomes "bin/stage/x".
          String entry = entryPath.getBody().substring(1);      // zip file entry paths don't start with "/"
          // The archive is opened inside the loop for each stage entry, while the lock on zipFile
          // is still held.
          BZipSpace space = (BZipSpace) zipFile.open();
          long distCrc = DaemonFileUtil.getCrc(space.findFile(new FilePath(entry)));

          // Any CRC difference, in either direction, counts as an update; equal CRCs let the scan
          // continue with the next element.
          if (currentCrc != distCrc)  // CRC mismatch
          {
            if (LOG.isLoggable(Level.FINE))  LOG.fine("hasFileUpdates returning true - crc mismatch for entry " + entry);
            return true;
          }
        }
        else if (!entryPath.getName().equals("platform.bog"))
        {
          if (LOG.isLoggable(Level.FINE))
          {
            LOG.fine("hasFileUpdates returning true - " + entryPath.getBody() + " not present or out of date on remote host");
          }
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Puts each installable resource bundled in the manifest into the local registry, but only if
   * the registry has no installable that already satisfies the resource's dependency element.
   */
  public void registerInstallableResources(DaemonSessionTaskListener listener)
    throws Exception
  {
    // Proxy instances have no readable archive space, so resources cannot be extracted from them.
    if (!localInstance)
    {
      throw new IllegalStateException("Cannot call registerInstallableResources() on proxy instance");
    }

    synchronized (zipFile)
    {
      BZipSpace space = null;
      // This relies on the constructor having loaded a manifest; the method reads the manifest's
      // resource list directly.
      for (BundleManifest.InstallableResourceMetadata resourceMetadata : manifest.getInstallableResources())
      {
        BInstallable inst = LocalInstallableRegistry.getInstance().findInstallable(
          BDependency.make(resourceMetadata.makeDependencyElem()),
          listener
        );

        if (inst == null)
        {
          // The archive is opened lazily, at most once, and only when at least one resource is
          // actually missing from the registry.
          if (space == null)
          {
            space = (BZipSpace) zipFile.open();
          }
          // The resource's content entry path from the manifest is looked up in the archive, and
          // its stream, file name and version are handed to the registry.
          BIFile resourceFile = space.findFile(new ZipPath(resourceMetadata.getContentEntryPath()));
          LocalInstallableRegistry.getInstance().register(
            resourceMetadata.getInstallableName(),
            resourceFile.getFileName(),
            resourceMetadata.getVersion(),
            resourceFile.getInputStream(),
            listener
          );
        }
      }
    }
  }

  /**
   * When true, every exact per-file rule except DO_NOT_COPY and REPLACE_HOSTID is treated as
   * ALWAYS_REPLACE. Directory rules and the default rule are unaffected. The flag is read at each
   * lookup, so it must be set before the scan runs.
   */
  public void setAlwaysReplace(boolean value)
  {
    alwaysReplace = value;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Utility
  ///////////////////////////////////////////////////////////////////////////

  private void checkCanceled(ICancelHint cancelHint)
  {
    // Turns a cancel request into CanceledException so deep loops can stop with a single call.
    if (canceled(cancelHint))
    {
      throw new ICancelHint.CanceledException();
    }
  }

  private boolean canceled(ICancelHint cancelHint)
  {
    // A null hint is never canceled.
    return (cancelHint != null && cancelHint.isCanceled());
  }

  /**
   * Returns null when either the parent directory or the file is missing on the target; an I/O
   * error while listing the directory is reported with this archive's path.
   */
  private BDaemonFileStore getCurrentStore(FilePath path, BDaemonPlatform platform, StoreCache cache)
  {
    BDaemonDirectoryStore dir;
    try
    {
      dir = BDaemonDirectoryStore.make(
        platform.getDaemonSession().getFileSpace(),
        path.getParent(),
        false,
        true,
        false,
        cache);
    }
    catch (IOException ioe)
    {
      throw new LocalizableRuntimeException("platform", "Distribution.exception.readContents",
        new Object[]{zipFile.getFilePath().getBody()}, ioe);
    }
    // The child is fetched under the lazyFetch cache policy.
    return dir == null ? null : (BDaemonFileStore) dir.getChild(path.getName(), BCacheAccessPolicy.lazyFetch);
  }

  /**
   * Create a target platform file path from a zip file entry path
   */
  private FilePath getEntryDestPath(FilePath entryPath)
  {
    // Absolute mode returns the entry path unchanged. Otherwise the first directory decides the
    // prefix: niagara_user_home maps to '~' and niagara_home maps to '!'. Any other path keeps its
    // whole body behind '!'.
    if (getAbsoluteElementPaths())
    {
      return entryPath;
    }

    String entryPathBody = entryPath.getBody();
    if (entryPath.isLocalAbsolute())
    {
      // A leading slash is removed first, so "/niagara_home/lib/a.jar" and
      // "niagara_home/lib/a.jar" map to the same result.
      entryPathBody = entryPathBody.substring(1);
    }

    // For "niagara_home/lib/a.jar" the separator sits at index 12, giving the location
    // "niagara_home" and the rest "lib/a.jar", which becomes "!lib/a.jar".
    int firstSep = entryPathBody.indexOf('/');
    String relativeLocation = null;
    // A body without '/' leaves the location null, so it falls to the last branch and the whole
    // name is kept, e.g. "a.txt" becomes "!a.txt".
    if (firstSep > 0)
    {
      relativeLocation = entryPathBody.substring(0, firstSep);
      entryPathBody = entryPathBody.substring(firstSep+1);
    }
    char prefix = '!';
    if ("niagara_user_home".equals(relativeLocation))
    {
      prefix = '~';
    }
    else if ("niagara_home".equals(relativeLocation))
    {
      prefix =  '!';
    }
    else
    {
      // An unrecognized first directory is kept as part of the path. For example, "modules/m.jar"
      // becomes "!modules/m.jar" rather than losing its "modules" segment.
      entryPathBody = entryPath.isLocalAbsolute()
                      ? entryPath.getBody().substring(1)
                      : entryPath.getBody();
    }
    return new FilePath(prefix + entryPathBody);
  }

  /**
   * Create a target platform file path from a zip file entry name
   */
  private FilePath getEntryDestPath(String entryName)
  {
    // Absolute mode only makes sure there is one leading slash, e.g. "etc/x" becomes "/etc/x".
    if (getAbsoluteElementPaths())
    {
      return entryName.charAt(0) == '/'
             ? new FilePath(entryName)
             : new FilePath("/" + entryName);
    }

    // Same mapping as the FilePath overload except for the fallback prefix; this overload builds
    // paths from rule entry names in the manifest.
    String entryPath = entryName;
    if (entryName.charAt(0) == '/')
    {
      entryPath = entryName.substring(1);
    }

    final int firstSep = entryPath.indexOf('/');
    String relativeLocation = null;
    if (firstSep > 0)
    {
      relativeLocation = entryPath.substring(0, firstSep);
      entryPath = entryPath.substring(firstSep+1);
    }
    // In this overload an unrecognized first directory falls back to '~'. For example, "etc/y"
    // becomes "~etc/y" and "niagara_home/bin/x" becomes "!bin/x".
    char prefix = '~';
    if ("niagara_user_home".equals(relativeLocation))
    {
      prefix = '~';
    }
    else if ("niagara_home".equals(relativeLocation))
    {
      prefix =  '!';
    }
    else
    {
      entryPath = entryName.charAt(0) == '/' ? entryName.substring(1) : entryName;
    }
    return new FilePath(prefix + entryPath);
  }

  /**
   * Maps the manifest's numeric replace rule to a transform: 0 never, 1 always, 2 CRC, 3 do not
   * copy, 4 host id, and -1 the manifest default. Any other number makes loading fail with
   * IllegalStateException.
   */
  private MessageElementTransform getTransformForReplaceRule(int manifestReplaceRule)
  {
    switch (manifestReplaceRule)
    {
      case 1 :
        return ALWAYS_REPLACE;
      case 0 :
        return NEVER_REPLACE;
      case 2 :
        return CRC_REPLACE;
      case 3 :
        return DO_NOT_COPY;
      case 4 :
        return REPLACE_HOSTID;
      // DEFAULT_REPLACE delegates to defaultReplaceTransform whenever it runs, not to the value
      // that field holds now.
      case -1:
        return DEFAULT_REPLACE;
      default :
        throw new IllegalStateException("Unrecognized replacement rule");
    }
  }

  private MessageElementTransform getTransformForReplaceRule(BundleManifest.FileHandlingRule manifestRule)
  {
    // A rule with a reconciler ignores its numeric replace rule and lets the reconciler decide the
    // destination contents.
    if (manifestRule.reconciler != null)
    {
      return new Reconcile(manifestRule.reconciler);
    }
    else
    {
      return getTransformForReplaceRule(manifestRule.replaceRule);
    }
  }

  /**
   * Load the properties and file handling rules of this distribution from its manifest
   *
   * @param manifest distribution manifest
   */
  private void loadDistManifest(DistributionManifest manifest, ICancelHint cancelHint)
  {
    // A manifest named "backup" is registered under the name "backupdist"; every other name is
    // used as it is.
    if (manifest.getInstallableName().equals("backup"))
    {
      setInstallableName("backupdist");
    }
    else
    {
      setInstallableName(manifest.getInstallableName());
    }
    setDescription(manifest.getDescription());
    setBuildDate(manifest.getBuildDate());
    setBuildHost(manifest.getBuildHost());
    setReboot(manifest.isRebootRequired());
    setIsStandalone(manifest.isStandalone());
    setNewOsTimeZone(manifest.getNewOsTimeZone());
    // The time zone update flag is derived rather than read: it is true whenever the manifest's
    // new OS time zone is non-null.
    setUpdateOsTz(!getNewOsTimeZone().isNull());
    setNoRunningApp(manifest.noRunningApp());
    setNoRunningStation(manifest.noRunningStation());
    setAbsoluteElementPaths(manifest.useAbsoluteElementPaths());
    setOsInstall(manifest.isOsUpdateRequired());
    setDaemonUpdate(manifest.isDaemonBinaryUpdateRequired());
    setReleaseDate(manifest.getReleaseDate());
    if (manifest.getHostId() != null)
    {
      setHostId(manifest.getHostId());
    }
    setVersion(manifest.getInstallableVersion());
    distFilePlatformElement = manifest.getPlatformXml();

    // The default transform is set before the rule loop. Entries that match no file rule and no
    // directory rule use it.
    defaultReplaceTransform = getTransformForReplaceRule(manifest.getDefaultReplaceRule());
    // Each rule is sorted into one of three stores by its class. Its path is first converted to a
    // platform path by getEntryDestPath, and the cursor later converts that to a daemon URI.
    for (BundleManifest.FileHandlingRule rule : manifest.getFileHandlingRules())
    {
      // Remove rules name target paths to delete; FTMECursor sends deletions for them before any
      // file is copied, and only for paths that exist.
      if (rule instanceof BundleManifest.RemoveRule)
      {
        pathsToRemove.add(getEntryDestPath(rule.entryPath));
      }
      else if (rule instanceof BundleManifest.DirHandlingRule)
      {
        BundleManifest.DirHandlingRule dirHandlingRule = (BundleManifest.DirHandlingRule)rule;
        dirTransformsByPath.put(getEntryDestPath(dirHandlingRule.entryPath), getTransformForReplaceRule(dirHandlingRule));
        // A directory rule with clean set also adds its path to the clean set, so files there that
        // are not in the archive get deleted after the copy.
        if (dirHandlingRule.clean)
        {
          dirPathsToClean.add(getEntryDestPath(dirHandlingRule.entryPath));
        }
      }
      else
      {
        // A later file rule whose path equals an earlier one under FilePathComparator replaces it
        // in the TreeMap.
        fileTransformsByPath.put(getEntryDestPath(rule.entryPath), getTransformForReplaceRule(rule));
      }
    }

    for (BDependency dep : manifest.getDependencies())
    {
      getDependencies().add("dep?", dep);
    }

    for (BDependency anExcl : manifest.getExclusions())
    {
      getExclusions().add("excl?", anExcl);
    }

    for (BPart part : manifest.getProvidedParts(this))
    {
      // Part names are escaped with SlotPath.escape because they become slot names under the parts
      // component.
      getParts().add(SlotPath.escape(part.getPartName()), part);
    }

    tcpIpChanges = manifest.getTcpIpSettings();

    // add the module content if present
    BModuleContent newContent = manifest.getUpdateModuleContent();
    // Both optional update sections set a flag that getProcessingFlags and hasFileUpdates read;
    // the flag is false when the manifest omits the section.
    if (newContent == null)
    {
      setUpdateModuleContent(false);
    }
    else
    {
      setUpdateModuleContent(true);
      setNewModuleContent(newContent);
    }

    // add the profiles enabled update element if present
    String newEnabledProfiles = manifest.getUpdatedRuntimeProfilesEnabled();
    // A null profile list means the manifest leaves the enabled runtime profiles unchanged.
    if (newEnabledProfiles == null)
    {
      setUpdateRuntimeProfilesEnabled(false);
    }
    else
    {
      setUpdateRuntimeProfilesEnabled(true);
      setEnabledRuntimeProfileNames(newEnabledProfiles);
    }
  }

  /**
   * Protects an archive file from clean-up. If fileURI lies under a directory to clean, the file
   * and each of its ancestors are added to the keep set. For example, "/a/b/c.txt" adds
   * "/a/b/c.txt", "/a/b" and "/a", but not the root, which has depth 0. Only the first matching
   * clean directory is used.
   */
  private void updateUrisToKeep(BDaemonPlatform target, Set<FilePath> urisToKeep, FilePath fileURI)
  {
      for (FilePath dirPathToClean : dirPathsToClean)
      {
        // dirURI, like fileURI, is relative to the daemon service's root
        FilePath dirURIToClean = target.getDaemonSession().getFileSpace().toDaemonUriPath(dirPathToClean);
        // The directory path is converted to a daemon URI so that it is compared with fileURI in
        // the same form.
        if (DaemonFileUtil.isSubPath(fileURI, dirURIToClean))
        {
          FilePath subURI = fileURI;
          while (subURI.depth() > 0)
          {
            urisToKeep.add(subURI);
            subURI = subURI.getParent();
          }
          break;
        }
      }
  }

  ///////////////////////////////////////////////////////////////////////////
  // Icon
  ///////////////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return ICON; }
  private static final BIcon ICON = BIcon.std("modules.png");

  ///////////////////////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////////////////////

  public static final Logger LOG = Logger.getLogger("platform.dist");
  /**
   * Final and shared as the lock for every archive access; it is null only for the no-argument
   * constructor.
   */
  private final BZipFile zipFile;

  /**
   * Platform element from the manifest; null means no platform bog merge happens.
   */
  private XElem distFilePlatformElement;

  /**
   * Read on each call to getTransformForEntryURI; see setAlwaysReplace.
   */
  private boolean alwaysReplace = false;

  /**
   * These collections are filled only while loading the manifest, or through addDirPathToClean,
   * and hold platform paths. The comparator gives them a fixed iteration order and merges paths it
   * considers equal.
   */
  private final TreeSet<FilePath> pathsToRemove = new TreeSet<FilePath>(FilePathComparator.INSTANCE);
  private final TreeSet<FilePath> dirPathsToClean = new TreeSet<FilePath>(FilePathComparator.INSTANCE);
  /**
   * File rules are matched exactly, while directory rules are matched by the deepest directory
   * that contains the entry; see getTransformForEntryURI.
   */
  private final TreeMap<FilePath, MessageElementTransform> fileTransformsByPath = new TreeMap<FilePath, MessageElementTransform>(FilePathComparator.INSTANCE);
  private final TreeMap<FilePath, MessageElementTransform> dirTransformsByPath = new TreeMap<FilePath, MessageElementTransform>(FilePathComparator.INSTANCE);

  /**
   * True only when the archive came from a BLocalFileStore.
   */
  private boolean localInstance = false;
  private BTcpIpHostSettings tcpIpChanges = null;
  private DistributionManifest manifest = null;

  /**
   * Decides what happens to one archive entry: it returns the transfer element to send, or null to
   * skip the entry.
   */
  private interface MessageElementTransform
  {
    FileTransferMessageElement getElement(BIFile newFile, FilePath destPath, BDaemonPlatform targetPlatform, StoreCache cache);
  }

  /**
   * Sends the archive entry to destPath unconditionally, whatever already exists on the target.
   */
  private final MessageElementTransform ALWAYS_REPLACE = new MessageElementTransform()
  {
    public FileTransferMessageElement getElement(BIFile newFile, FilePath destPath, BDaemonPlatform targetPlatform, StoreCache cache)
    {
      return new FileFileTransferElement(destPath, newFile, targetPlatform.getDaemonSession().getFileSpace());
    }
  };

  /**
   * Copies only when nothing exists at the destination; an existing file is never overwritten.
   */
  private final MessageElementTransform NEVER_REPLACE = new MessageElementTransform()
  {
    public FileTransferMessageElement getElement(BIFile newFile, FilePath destPath, BDaemonPlatform targetPlatform, StoreCache cache)
    {
      BDaemonFileStore currentFile = getCurrentStore(destPath, targetPlatform, cache);
      if (currentFile ==  null)
      {
        return ALWAYS_REPLACE.getElement(newFile, destPath, targetPlatform, cache);
      }
      else
      {
        if (LOG.isLoggable(Level.FINE))
        {
          LOG.fine("FTMECursor.nextZipEntry skipping " + destPath.getBody() + " rule=never");
        }
        return null;
      }
    }
  };

  /**
   * Skips the entry in every case. The entry's URI was still added to the keep set before this
   * rule ran, so clean-up will not delete the target file either.
   */
  private final MessageElementTransform DO_NOT_COPY = new MessageElementTransform()
  {
    public FileTransferMessageElement getElement(BIFile newFile, FilePath destPath, BDaemonPlatform targetPlatform, StoreCache cache)
    {
      if (LOG.isLoggable(Level.FINE))
      {
        LOG.fine("FTMECursor.nextZipEntry skipping " + destPath.getBody() + " rule=nocopy");
      }
      return null;
    }
  };

  /**
   * Copies when the target file is missing, when its CRC cannot be read, or when the CRCs differ.
   * For example, a target CRC of 0x1A2B against an entry CRC of 0x1A2C sends the file, while equal
   * values skip it.
   */
  private final MessageElementTransform CRC_REPLACE = new MessageElementTransform()
  {
    public FileTransferMessageElement getElement(BIFile newFile, FilePath destPath, BDaemonPlatform targetPlatform, StoreCache cache)
    {
      BDaemonFileStore currentFile = getCurrentStore(destPath, targetPlatform, cache);
      if (currentFile == null)
      {
        if (LOG.isLoggable(Level.FINE))
        {
          LOG.fine("not found " + destPath.getBody());
        }
        return ALWAYS_REPLACE.getElement(newFile, destPath, targetPlatform, cache);
      }

      long newFileCrc = DaemonFileUtil.getCrc(newFile);
      // The -1 is never compared, because a failed read returns before the comparison.
      long currentFileCrc = -1;
      try
      {
        currentFileCrc = currentFile.getCrc();
      }
      catch (IOException ioe)
      {
        LOG.log(Level.SEVERE, "Error calculating CRC for " + destPath.getBody(), ioe);
        return ALWAYS_REPLACE.getElement(newFile, destPath, targetPlatform, cache);
      }

      if (currentFileCrc != newFileCrc)
      {
        if (LOG.isLoggable(Level.FINE))
        {
          LOG.fine("CRC mismatch for " + destPath.getBody() + " " + currentFileCrc + " != " + newFileCrc);
        }
        return ALWAYS_REPLACE.getElement(newFile, destPath, targetPlatform, cache);
      }
      else
      {
        if (LOG.isLoggable(Level.FINE))
        {
          LOG.fine("FTMECursor.nextZipEntry skipping " + destPath.getBody() + " rule=crc current crc is " + currentFileCrc + ", entry crc is " + newFileCrc);
        }
        return null;
      }
    }
  };

  /**
   * Copies only when the target reports a host id equal to this distribution's host id, ignoring
   * case. A target without a host id, or with a different one, gets nothing.
   */
  private final MessageElementTransform REPLACE_HOSTID = new MessageElementTransform()
  {
    public FileTransferMessageElement getElement(BIFile newFile, FilePath destPath, BDaemonPlatform targetPlatform, StoreCache cache)
    {
      String targetHostId = targetPlatform.getHostId();
      if (targetHostId == null)
      {
        return null;
      }
      else if (targetHostId.equalsIgnoreCase(getHostId()))
      {
        return ALWAYS_REPLACE.getElement(newFile, destPath, targetPlatform, cache);
      }
      else
      {
        return null;
      }
    }
  };

  /**
   * Resolves defaultReplaceTransform at call time, so rules mapped from -1 follow whatever default
   * the manifest set.
   */
  private final MessageElementTransform DEFAULT_REPLACE = new MessageElementTransform()
  {
    public FileTransferMessageElement getElement(BIFile newFile, FilePath destPath, BDaemonPlatform targetPlatform, StoreCache cache)
    {
      return defaultReplaceTransform.getElement(newFile, destPath, targetPlatform, cache);
    }
  };

  /**
   * Instance fields are initialized in textual order, so CRC_REPLACE already exists here; it stays
   * the default unless loadDistManifest replaces it.
   */
  private MessageElementTransform defaultReplaceTransform = CRC_REPLACE;

  ///////////////////////////////////////////////////////////////////////////
  // class FTMECursor
  ///////////////////////////////////////////////////////////////////////////

  private class FTMECursor
  {
    /**
     * Prepares a single pass over one target. It fills the keep set with the platform bog paths
     * and, when licenses are read-only, the license and certificate directories. It also converts
     * the platform-path rule maps into daemon-URI maps so that entries and rules are compared in
     * the same form.
     */
    public FTMECursor(BDaemonPlatform pTarget, StoreCache pCache, ICancelHint pCancelHint, DaemonSessionTaskListener pTaskListener)
    {
      if (!localInstance)
      {
        throw new IllegalStateException("illegal call on proxy instance of BDistribution");
      }
      target = pTarget;
      cache = pCache;
      cancelHint = pCancelHint;
      taskListener = pTaskListener;

      // Read once per cursor. When true, license and certificate files are neither copied from the
      // archive nor deleted by clean-up.
      licenseReadonly = pTarget.getDaemonSession().getHostProperties().getIsLicenseReadonly();

      // We never delete any of these paths
      urisToKeep.add(SystemFilePaths.getPlatformBogPath(pTarget.getIsNiagara4()));

      // Both the version-specific path from SystemFilePaths and a fixed path under etc or lib are
      // kept, so clean-up never deletes the platform bog.
      if (pTarget.getIsNiagara4())
      {
        urisToKeep.add(new FilePath("/niagara/etc/platform.bog"));
      }
      else
      {
        urisToKeep.add(new FilePath("/niagara/lib/platform.bog"));
      }

      // Never delete licenses or certificates if they're readonly
      if (licenseReadonly)
      {
        urisToKeep.add(new FilePath("/niagara/security/licenses"));
        urisToKeep.add(new FilePath("/niagara/security/certificates"));
      }

      // Rule keys are converted with the target's file space, so the same distribution yields
      // different URIs for different targets.
      for (Map.Entry<FilePath, MessageElementTransform> fileEntry : fileTransformsByPath.entrySet())
      {
        fileTransformsByURI.put(pTarget.getDaemonSession().getFileSpace().toDaemonUriPath(fileEntry.getKey()), fileEntry.getValue());
      }
      for (Map.Entry<FilePath, MessageElementTransform> fileEntry : dirTransformsByPath.entrySet())
      {
        dirTransformsByURI.put(pTarget.getDaemonSession().getFileSpace().toDaemonUriPath(fileEntry.getKey()), fileEntry.getValue());
      }
    }

    public FileTransferMessageElement get()
    {
      return current;
    }

    /**
     * Advances through the phases in a fixed order. Removals are exhausted first. The clean
     * directories are then loaded into the cache once. After that, archive entries, the platform
     * bog and clean-up run one after another, with short-circuit evaluation moving on only when a
     * phase has no more elements.
     */
    public boolean next()
      throws AuthenticationException, IOException
    {
      if (nextRemove())
      {
        return true;
      }
      // load the directories to clean into the cache once
      if (!cachePrimed)
      {
        // The directory stores built here are discarded; the call matters only for the cache,
        // which the later per-entry lookups use.
        for (FilePath cleanPath : dirPathsToClean)
        {
          BDaemonDirectoryStore.make(target.getDaemonSession().getFileSpace(), cleanPath, true, true, false, cache);
        }
        cachePrimed = true;
      }
      // nextClean depends on nextZipEntry having exhausted the archive first, because files copied
      // from it must already be in the keep set.
      return nextZipEntry() || nextPlatformBog() || nextClean();
    }

    /**
     * Runs at most once per cursor. It writes the merged platform graph, with an XML prolog, into
     * memory and sends it as a byte-array transfer to the version-specific bog path.
     */
    private boolean nextPlatformBog()
      throws ConnectException, AuthenticationException
    {
      if (platformBogChecked)
        return false;
      platformBogChecked = true;

      XElem rootElement = getUpdatedPlatformBog(target);
      if (rootElement == null)
        return false;

      try
      {
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        XWriter out = new XWriter(bytesOut);
        out.prolog();
        rootElement.write(out);
        out.flush();
        current = new ByteArrayFileTransferElement(SystemFilePaths.getPlatformBogPath(target.getIsNiagara4()), bytesOut.toByteArray(), target.getDaemonSession().getFileSpace());
        return true;
      }
      catch (Exception e)
      {
        throw new LocalizableRuntimeException("platform", "Distribution.exception.platformBog", e);
      }
    }

    /**
     * Yields a delete element for each path to remove that exists on the target; paths that are
     * already absent are passed over silently.
     */
    private boolean nextRemove()
      throws AuthenticationException, IOException
    {
      if (pathsToRemoveIterator == null)
      {
        pathsToRemoveIterator = pathsToRemove.iterator();
      }
      while (pathsToRemoveIterator.hasNext())
      {
        checkCanceled(cancelHint);
        FilePath path = pathsToRemoveIterator.next();
        // The lookup goes through the shared cache, so it can reuse directory listings already
        // fetched during the same scan.
        BIFileStore store = target.getDaemonSession().getFileSpace().findStore(cache, path, false, false);
        if (store != null)
        {
          current = new DeleteFileTransferMessageElement(path, target.getDaemonSession().getFileSpace());
          return true;
        }
      }
      return false;
    }

    /**
     * Walks the archive's non-directory entries and returns after the first entry whose transform
     * produces an element. The directory cursor lives in the FTMECursor, so the next call resumes
     * after that entry.
     */
    private boolean nextZipEntry()
    {
      DaemonSessionTask task = null;
      try
      {
        if (entryDirectoryCursor == null)
        {
          checkCanceled(cancelHint);
          // The archive is opened under doPrivileged, so the zip space is created with this code's
          // permissions.
          entryDirectoryCursor = AccessController.doPrivileged((PrivilegedAction<DirectoryCursor>)() -> new DirectoryCursor((BZipSpace) zipFile.open()));
        }
        while (entryDirectoryCursor.nextNonDirectory())
        {
          checkCanceled(cancelHint);
          FilePath entryURI = target.getDaemonSession().getFileSpace().toDaemonUriPath(getEntryDestPath(entryDirectoryCursor.getFile().getFilePath()));
          // Entries whose URI has more than two levels and whose name at index 1 is meta-inf are
          // skipped, so the manifest and other metadata are never copied.
          if (entryURI.depth() > 2 && entryURI.nameAt(1).equalsIgnoreCase("meta-inf"))
            continue;
          else if (licenseReadonly && (entryURI.getName().endsWith(".license") || entryURI.getName().endsWith(".certificate")))
          {
            // Only license and certificate files are skipped here; the other files in those
            // folders are handled normally.
            if (LOG.isLoggable(Level.FINE))
            {
              LOG.fine("FTMECursor.nextZipEntry skipping " + entryURI.getBody() + " because target licenses are readonly");
            }
          }
          else if (!entryURI.getName().equals("platform.bog"))
          {
            // Entries named platform.bog are never copied from the archive, because
            // nextPlatformBog supplies the merged version. Every other entry is added to the keep
            // set before its transform runs, so clean-up spares it even when the transform skips
            // it.
            updateUrisToKeep(target, urisToKeep, entryURI);
            task = new CancelableDaemonSessionTask(getLexicon(), "Distribution.fileCheck.title",
              "Distribution.fileCheck.message", new Object[]{entryURI.getBody()}, cancelHint);
            if (taskListener != null)
              taskListener.taskStarted(task);
            // The transform receives the daemon URI as the destination, so elements, CRC lookups
            // and deletions all use the URI form.
            current = getTransformForEntryURI(entryURI).getElement(entryDirectoryCursor.getFile(), entryURI, target,
              cache);
            // Returning true leaves the directory cursor on this entry; the finally block still
            // reports the task as finished.
            if (current != null)
            {
              return true;
            }
            if (taskListener != null)
              taskListener.taskFinished(task);
          }
        }
        return false;
      }
      finally
      {
        if (task != null && taskListener != null)
          taskListener.taskFinished(task);
      }
    }

    /**
     * An exact file rule wins, subject to alwaysReplace. Otherwise the rule of the deepest
     * directory that contains the entry is used, and if none applies, the default. For example,
     * with directory rules /a as CRC and /a/b as never, the entry /a/b/c gets never, because /a/b
     * has depth 2 against depth 1.
     */
    private MessageElementTransform getTransformForEntryURI(FilePath entryURI)
    {
      MessageElementTransform result = fileTransformsByURI.get(entryURI);
      if (result != null)
      {
        // alwaysReplace cannot force a copy where the manifest forbids it or ties the copy to a
        // host id.
        if (alwaysReplace && result != DO_NOT_COPY && result != REPLACE_HOSTID)
        {
          return ALWAYS_REPLACE;
        }
        else
        {
          return result;
        }
      }
      else
      {
        result = defaultReplaceTransform;

        // now search for most specific containing dirURI
        int matchDepth = 0;
        for (FilePath ruleURI : dirTransformsByURI.keySet())
        {
          // A rule is considered only if it is deeper than the best match so far, so a shallower
          // containing directory never replaces a deeper one.
          if (ruleURI.depth() > matchDepth)
          {
            if (DaemonFileUtil.isSubPath(entryURI, ruleURI))
            {
              result = dirTransformsByURI.get(ruleURI);
              matchDepth = ruleURI.depth();
            }
          }
        }

        return result;
      }
    }

    /**
     * Yields deletions for target files under the clean directories that are not in the keep set,
     * one directory at a time. It continues the current directory's cursor before it moves to the
     * next directory in the set.
     */
    private boolean nextClean()
    {
      DaemonSessionTask task = null;
      try
      {
        // The check itself advances the archive cursor, so calling this before the archive pass
        // has ended throws rather than skipping entries.
        if (entryDirectoryCursor == null || entryDirectoryCursor.nextNonDirectory())
        {
          throw new IllegalStateException("nextClean must be called after nextZipEntry() is completed");
        }
        else
        {
          if (cleanElementsCursor != null && cleanElementsCursor.next())
          {
            current = cleanElementsCursor.get();
            return true;
          }
          else
          {
            // Dropping the exhausted cursor lets the loop below start a fresh one for the next
            // directory.
            cleanElementsCursor = null;

            // The clean-check task is started once, when the directory iterator is created.
            if (dirPathToCleanIterator == null)
            {
              task = new CancelableDaemonSessionTask(getLexicon(), "Distribution.cleanCheck", "Distribution.cleanCheck", cancelHint);
              if (taskListener != null)  taskListener.taskStarted(task);
              dirPathToCleanIterator = dirPathsToClean.iterator();
            }
            while (dirPathToCleanIterator.hasNext())
            {
              checkCanceled(cancelHint);

              FilePath dirPath = dirPathToCleanIterator.next();
              BDaemonDirectoryStore dir;
              try
              {
                // Each directory is listed fresh from the target, and a listing failure is
                // reported against this archive's path.
                dir = BDaemonDirectoryStore.make(target.getDaemonSession().getFileSpace(),
                  dirPath, true, false, false, cache);
              }
              catch (IOException ioe)
              {
                throw new LocalizableRuntimeException("platform", "Distribution.exception.readContents",
                  new Object[]{zipFile.getFilePath().getBody()}, ioe);
              }
              // Clean directories that do not exist on the target are skipped.
              if (dir != null)
              {
                // A new recursive cursor starts for this directory, sharing the keep set that the
                // archive pass built.
                cleanElementsCursor = new CleanElementsCursor(urisToKeep, dir, cancelHint);
                if (cleanElementsCursor.next())
                {
                  current = cleanElementsCursor.get();
                  return true;
                }
              }
            }
          }
          if (task != null && taskListener != null)  taskListener.taskFinished(task);
          return false;
        }
      }
      finally
      {
        if (task != null && taskListener != null)  taskListener.taskFinished(task);
      }
    }

    /**
     * Daemon URIs that clean-up must never delete; filled in the constructor and by nextZipEntry.
     */
    private final TreeSet<FilePath> urisToKeep = new TreeSet<FilePath>(FilePathComparator.INSTANCE);
    private final TreeMap<FilePath, MessageElementTransform> fileTransformsByURI =
      new TreeMap<FilePath, MessageElementTransform>(FilePathComparator.INSTANCE);
    private final TreeMap<FilePath, MessageElementTransform> dirTransformsByURI =
      new TreeMap<FilePath, MessageElementTransform>(FilePathComparator.INSTANCE);

    private final BDaemonPlatform target;
    private final StoreCache cache;
    private final DaemonSessionTaskListener taskListener;
    private final ICancelHint cancelHint;
    /**
     * These fields hold the cursor's position in each phase, so repeated next calls resume where
     * the last one stopped.
     */
    private boolean cachePrimed = false;
    private Iterator<FilePath> pathsToRemoveIterator = null;
    private FileTransferMessageElement current = null;
    private DirectoryCursor entryDirectoryCursor = null;
    private Iterator<FilePath> dirPathToCleanIterator = null;
    private CleanElementsCursor cleanElementsCursor = null;
    /**
     * Prevents the platform bog from being merged and sent more than once.
     */
    private boolean platformBogChecked = false;
    private boolean licenseReadonly = false;
  }

  /**
   * Deletes a directory tree depth-first. It yields a delete for every file not in the keep set,
   * recurses into subdirectories, and finally deletes the directory itself if nothing inside was
   * kept and the directory is not kept itself.
   */
  private class CleanElementsCursor
  {
    public CleanElementsCursor(Set<FilePath> pURIsToKeep, BDaemonDirectoryStore pDir, ICancelHint pCancelHint)
    {
      urisToKeep = pURIsToKeep;
      dir = pDir;
      dirURI = pDir.getDaemonSession().getFileSpace().toDaemonUriPath(dir.getFilePath());
      cancelHint = pCancelHint;
      try
      {
        // The children are listed once, here. A failure is reported against the directory's URI,
        // and the whole cursor then fails to construct.
        kids = dir.getChildren(BCacheAccessPolicy.lazyFetch, true, false, false);
      }
      catch (Exception e)
      {
        throw new LocalizableRuntimeException("platform", "Distribution.exception.dirList",
          new Object[] {dirURI.getBody()}, e);
      }
    }

    public DeleteFileTransferMessageElement get()
    {
      return current;
    }

    /**
     * For example, with directory /d holding a kept file f1 and a subdirectory s that holds f2,
     * the yields are: delete /d/s/f2, then delete /d/s. f1 is passed over, which sets
     * emptyWhenDone to false, so /d itself is not deleted.
     */
    public boolean next()
    {
      // Once the final directory decision has been made, the cursor stays exhausted.
      if (finished)
        return false;
      if (innerCursor != null)
      {
        if (innerCursor.next())
        {
          current = innerCursor.get();
          return true;
        }
        else
        {
          // A subdirectory that kept something makes this directory non-empty as well, so no
          // ancestor of a kept file is deleted.
          emptyWhenDone = emptyWhenDone && innerCursor.emptyWhenDone;
          innerCursor = null;
        }
      }

      while (ixKid < kids.size())
      {
        // kidURI, like fileURI, is relative to the daemon service's root
        FilePath kidURI = dir.getDaemonFileSpace().toDaemonUriPath(kids.get(ixKid).getFilePath());
        checkCanceled(cancelHint);
        if (kids.get(ixKid).isDirectory())
        {
          // The index moves past the subdirectory before recursing, so when the inner cursor is
          // exhausted the loop continues with the next sibling.
          innerCursor = new CleanElementsCursor(urisToKeep, (BDaemonDirectoryStore) kids.get(ixKid), cancelHint);
          ixKid++;
          if (innerCursor.next())
          {
            current = innerCursor.get();
            return true;
          }
        }
        else if (!urisToKeep.contains(kidURI))
        {
          // A file not in the keep set yields one delete element, and the index moves on so the
          // next call resumes with the following child.
          if (LOG.isLoggable(Level.FINE))
          {
              LOG.fine("clean file " + kidURI.getBody());
          }
          current = new DeleteFileTransferMessageElement(kidURI, dir.getDaemonFileSpace());
          ixKid++;
          return true;
        }
        else  // one of the files we can't delete
        {
          // A kept file stays, so this directory cannot be removed at the end.
          ixKid++;
          emptyWhenDone = false;
        }
      }

      // The directory itself is judged only after all its children, so its delete comes after the
      // deletes for its contents.
      finished = true;

      // if the dir is empty and we can delete it, tell the daemon to delete it

      if (emptyWhenDone  && !urisToKeep.contains(dirURI))
      {
        if (LOG.isLoggable(Level.FINE))
        {
            LOG.fine("clean dir " + dirURI.getBody());
        }
        current = new DeleteFileTransferMessageElement(dirURI, dir.getDaemonFileSpace());
        return true;
      }

      return false;
    }

    private final Set<FilePath> urisToKeep;
    private CleanElementsCursor innerCursor = null;
    /**
     * Used both to decide whether this directory is kept and as the path of its own delete
     * element.
     */
    private final FilePath dirURI;  // path relative to daemon service root
    private DeleteFileTransferMessageElement current = null;
    private final BDaemonDirectoryStore dir;
    private Array<BIFileStore> kids;
    private int ixKid = 0;
    private final ICancelHint cancelHint;
    private boolean finished = false;
    /**
     * Starts true and is cleared when any file directly inside is kept or any subdirectory reports
     * that it kept something.
     */
    private boolean emptyWhenDone = true;
  }

  /**
   * Transform backed by a BFileReconciler. A missing target file is copied as it is; otherwise the
   * reconciler receives both files and their CRCs and decides whether to replace the contents, and
   * with what bytes.
   */
  private class Reconcile implements MessageElementTransform
  {
    public Reconcile(BFileReconciler reconciler)
    {
      this.reconciler = reconciler;
    }

    public FileTransferMessageElement getElement(BIFile newFile, FilePath destPath, BDaemonPlatform targetPlatform,
      StoreCache cache)
    {
      final BDaemonFileStore currentStore = getCurrentStore(destPath, targetPlatform, cache);
      if (currentStore == null)
      {
        return ALWAYS_REPLACE.getElement(newFile, destPath, targetPlatform, cache);
      }
      else
      {
        try
        {
          final BFileReconciler.ReconciliationResults results = reconciler.reconcile(newFile, DaemonFileUtil.getCrc(newFile),
                                                                     targetPlatform.getDaemonSession().getFileSpace().makeFile(currentStore),
                                                                     currentStore.getCrc());
          // A null result, or one that declines replacement, leaves the target file untouched.
          if (results == null || !results.shouldReplaceContents())
          {
            return null;
          }
          else
          {
            // The element streams the reconciler's output rather than the archive entry, so the
            // target receives the reconciled contents.
            return new ReconciliationResultsFTME(destPath, targetPlatform.getDaemonSession().getFileSpace(), results);
          }
        }
        catch (Exception e)
        {
          throw new LocalizableRuntimeException("platform", "Distribution.exception.readContents",
                                                new Object[] {zipFile.getFilePath().getBody()}, e);
        }
      }
    }

    private final BFileReconciler reconciler;
  }

  /**
   * Transfer element whose contents and size come from reconciliation results rather than from a
   * file. Checked exceptions other than IOException are wrapped in BajaRuntimeException to fit the
   * overridden signatures.
   */
  private static class ReconciliationResultsFTME
    extends FileTransferMessageElement
  {
    public ReconciliationResultsFTME(FilePath pPath, BDaemonFileSpace space, BFileReconciler.ReconciliationResults results)
    {
      super(pPath, space);
      this.results = results;
    }

    @Override
    public InputStream getStream()
      throws IOException
    {
      try
      {
        return results.getInputStream();
      }
      catch (IOException | RuntimeException ioe)
      {
        // IOException and runtime exceptions pass through unchanged; only the other checked
        // exceptions are wrapped below.
        throw ioe;
      }
      catch (Exception e)
      {
        throw new BajaRuntimeException(e);
      }
    }

    @Override
    public long getSize()
    {
      try
      {
        return results.getSize();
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

    private final BFileReconciler.ReconciliationResults results;
  }
}
