/*
 * Tracks whether a Niagara station's licenses and certificates are current by reading its license
 * and certificate files over the platform daemon session. The poll action builds a license summary
 * and then certificate summaries, passes both to PortalLicenseUtil, and sets the status to
 * upToDate or outOfDate, or to unknown on any error. After every attempt that passes the initial
 * operational check, it stamps lastUpdate. makeLicenseSummary and makeCertificateSummaries also
 * store their results in the licenseSummary and certificateSummaries properties. The certificate
 * step reads its vendor list from the stored license summary, so it depends on makeLicenseSummary
 * having run first. getExistingLicenses makes the same connection checks and returns the raw
 * license files.
 */
package com.tridium.provisioningNiagara.license;

import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.platform.SystemFilePaths;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.license.BCertificateSummary;
import com.tridium.platform.license.BEnvLicenseSummary;
import com.tridium.platform.license.LicenseInfo;
import com.tridium.platform.license.PortalLicenseUtil;
import com.tridium.provisioningNiagara.BPlatformConnection;
import com.tridium.provisioningNiagara.BProvisioningStationExt;
import com.tridium.sys.license.dom.CertificateDatabase;
import com.tridium.sys.license.dom.LicenseDatabase;
import com.tridium.sys.license.dom.VendorCertificate;
import com.tridium.sys.license.dom.VendorLicense;

import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.baja.file.BDirectory;
import javax.baja.file.BIFile;
import javax.baja.naming.SlotPath;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BIcon;
import javax.baja.sys.BVector;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * BLicenseStationExt is the provisioning station extension that tracks
 * the license and certificate status of a Niagara station.
 */
public class BLicenseStationExt
  extends BProvisioningStationExt
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off

////////////////////////////////////////////////////////////////
// Property "lastUpdate"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code lastUpdate} property.
   * @see #getLastUpdate
   * @see #setLastUpdate
   */
  public static final Property lastUpdate = newProperty(1, BAbsTime.NULL, null);
  
  /**
   * Get the {@code lastUpdate} property.
   * @see #lastUpdate
   */
  public BAbsTime getLastUpdate() { return (BAbsTime)get(lastUpdate); }
  
  /**
   * Set the {@code lastUpdate} property.
   * @see #lastUpdate
   */
  public void setLastUpdate(BAbsTime v) { set(lastUpdate, v, null); }

////////////////////////////////////////////////////////////////
// Property "licenseStatus"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code licenseStatus} property.
   * @see #getLicenseStatus
   * @see #setLicenseStatus
   */
  public static final Property licenseStatus = newProperty(1, BLicenseStatus.unknown, null);
  
  /**
   * Get the {@code licenseStatus} property.
   * @see #licenseStatus
   */
  public BLicenseStatus getLicenseStatus() { return (BLicenseStatus)get(licenseStatus); }
  
  /**
   * Set the {@code licenseStatus} property.
   * @see #licenseStatus
   */
  public void setLicenseStatus(BLicenseStatus v) { set(licenseStatus, v, null); }

////////////////////////////////////////////////////////////////
// Property "licenseSummary"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code licenseSummary} property.
   * @see #getLicenseSummary
   * @see #setLicenseSummary
   */
  public static final Property licenseSummary = newProperty(1, new BEnvLicenseSummary(), null);
  
  /**
   * Get the {@code licenseSummary} property.
   * @see #licenseSummary
   */
  public BEnvLicenseSummary getLicenseSummary() { return (BEnvLicenseSummary)get(licenseSummary); }
  
  /**
   * Set the {@code licenseSummary} property.
   * @see #licenseSummary
   */
  public void setLicenseSummary(BEnvLicenseSummary v) { set(licenseSummary, v, null); }

////////////////////////////////////////////////////////////////
// Property "certificateSummaries"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code certificateSummaries} property.
   * @see #getCertificateSummaries
   * @see #setCertificateSummaries
   */
  public static final Property certificateSummaries = newProperty(1, new BVector(), null);
  
  /**
   * Get the {@code certificateSummaries} property.
   * @see #certificateSummaries
   */
  public BVector getCertificateSummaries() { return (BVector)get(certificateSummaries); }
  
  /**
   * Set the {@code certificateSummaries} property.
   * @see #certificateSummaries
   */
  public void setCertificateSummaries(BVector v) { set(certificateSummaries, v, null); }

////////////////////////////////////////////////////////////////
// Action "poll"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code poll} action.
   * @see #poll()
   */
  public static final Action poll = newAction(16, null);
  
  /**
   * Invoke the {@code poll} action.
   * @see #poll
   */
  public void poll() { invoke(poll, null, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLicenseStationExt.class);
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
//@formatter:on


  @Override
  public String getDisplayNameInParent(Context cx)
  {
    // The display name comes from the module lexicon key LicenseStationExt, whatever slot name the
    // extension has in its parent.
    return Lexicon.make(TYPE.getModule(), cx).getText("LicenseStationExt");
  }


  /**
   * Implements the poll action; the status comes from a privileged comparison between the
   * station's current licenses and certificates and the updated ones that PortalLicenseUtil
   * reports.
   */
  public void doPoll()
    throws Exception
  {

    // Returns before the try block, so an unoperational extension keeps its old status and
    // lastUpdate is not stamped.
    if (isUnoperational())
    {
      return;
    }

    try
    {
      AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {

        // makeLicenseSummary runs before makeCertificateSummaries here, which matters because the
        // certificate step reads its vendors from the stored license summary.
        VendorLicense[] lics = PortalLicenseUtil.getUpdatedLicenses(new BEnvLicenseSummary[]
        {
          makeLicenseSummary()
        }, LicenseDatabase.LOCAL_INSTANCE);

        VendorCertificate[] certs = PortalLicenseUtil.getUpdatedCertificates(makeCertificateSummaries(),
                                                                             CertificateDatabase.LOCAL_INSTANCE);

        // Example: no updated licenses and no updated certificates gives upToDate, while a single
        // newer license gives outOfDate.
        if ((lics.length == 0) && (certs.length == 0))
        {
          setLicenseStatus(BLicenseStatus.upToDate);
        }
        else
        {
          setLicenseStatus(BLicenseStatus.outOfDate);
        }

        return null;
      });
    }
    catch (Exception e)
    {
      // Any failure, including the precondition exceptions from the two make methods, sets the
      // status to unknown instead of keeping the previous value.
      setLicenseStatus(BLicenseStatus.unknown);
      processException(e);
    }
    finally
    {
      // Set in the finally block, so lastUpdate records both successful and failed poll attempts.
      setLastUpdate(BAbsTime.now());
    }

  }

  /**
   * Returns one LicenseInfo for each .license file in the station's licenses directory. It makes
   * the same three precondition checks as the make methods and throws BajaRuntimeException when
   * any of them fails.
   */
  public List<LicenseInfo> getExistingLicenses()
    throws Exception
  {
    if (isUnoperational())
    {
      throw new BajaRuntimeException("License ext for " + getNiagaraStation().getDisplayName(null) +
                                       " status is " + getStatus());
    }

    // The platform connection is a mix-in on the same station, and its daemon session carries all
    // the file reads below.
    BPlatformConnection platformConn = (BPlatformConnection) getNiagaraStation().getMixIn(BPlatformConnection.TYPE);
    if (platformConn.isUnoperational())
    {
      throw new BajaRuntimeException("Platform connection for " + getNiagaraStation().getDisplayName(null) +
                                       " status is " + platformConn.getStatus());
    }

    BDaemonSession daemonSession = platformConn.getDaemonSession();
    if (daemonSession == null)
    {
      throw new BajaRuntimeException("Platform connection for " + getNiagaraStation().getDisplayName(null) +
                                       " is unavailable");
    }

    BRemoteDaemonPlatform platform = BRemoteDaemonPlatform.make(daemonSession, null, false);
    platform.checkSession(null);
    // When the licenses directory is absent, findFile gives null and the method returns an empty
    // list.
    BDirectory dir = (BDirectory) daemonSession.getFileSpace().findFile(
      SystemFilePaths.getLicensesDirPath(daemonSession.getFileSpace()));

    if (dir != null)
    {
      // read the remote licenses directory with privileges
      return AccessController.doPrivileged((PrivilegedExceptionAction<List<LicenseInfo>>) () -> {
        List<LicenseInfo> licenses = new ArrayList<>();

        for (BIFile file : dir.listFiles())
        {
          if ("license".equals(file.getExtension()))
          {
            licenses.add(new LicenseInfo(file));
          }
        }

        return licenses;
      });

    }

    return new ArrayList<>();
  }

  /**
   * Builds a new summary keyed by the remote platform's host id and brand, fills its vendor info
   * from each license file that parses, stores it in licenseSummary and returns it.
   */
  public BEnvLicenseSummary makeLicenseSummary()
    throws Exception
  {
    if (isUnoperational())
    {
      throw new BajaRuntimeException("License ext for " + getNiagaraStation().getDisplayName(null) +
                                       " status is " + getStatus());
    }

    BPlatformConnection platformConn = (BPlatformConnection) getNiagaraStation().getMixIn(BPlatformConnection.TYPE);
    if (platformConn.isUnoperational())
    {
      throw new BajaRuntimeException("Platform connection for " + getNiagaraStation().getDisplayName(null) +
                                       " status is " + platformConn.getStatus());
    }

    BDaemonSession daemonSession = platformConn.getDaemonSession();
    if (daemonSession == null)
    {
      throw new BajaRuntimeException("Platform connection for " + getNiagaraStation().getDisplayName(null) +
                                       " is unavailable");
    }

    BRemoteDaemonPlatform platform = BRemoteDaemonPlatform.make(daemonSession, null, false);
    platform.checkSession(null);
    // A null brand part yields a null brand name instead of an exception.
    String brandName = platform.getBrandPart().isNull() ? null : platform.getBrandPart().getPartName();
    BEnvLicenseSummary summary = new BEnvLicenseSummary(platform.getHostId(), brandName);

    BDirectory dir = (BDirectory) daemonSession.getFileSpace().findFile(
      SystemFilePaths.getLicensesDirPath(daemonSession.getFileSpace()));

    if (dir != null)
    {

      // read the remote licenses directory with privileges
      AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {
        for (BIFile file : dir.listFiles())
        {
          if ("license".equals(file.getExtension()))
          {
            try
            {
              VendorLicense license = VendorLicense.make(file);
              // Each parsed license is also added to the local license database, which is the same
              // instance doPoll passes to getUpdatedLicenses.
              LicenseDatabase.LOCAL_INSTANCE.add(license);
              summary.updateVendorInfo(license);
            }
            catch (Exception e)
            {
              // A file that fails to parse is logged and skipped, so one bad license does not fail
              // the whole summary.
              LOGGER.severe("Invalid license file - " + file + " for station " + getNiagaraStation().getDisplayName(null));
            }
          }
        }

        return null;
      });

    }

    // Stored even when the directory was missing; in that case the summary carries only the host
    // id and brand.
    setLicenseSummary(summary);

    return summary;
  }

  /**
   * Rebuilds the certificateSummaries vector from the station's .certificate files, then adds
   * empty entries for licensed vendors that have no certificate, and returns the same summaries as
   * an array.
   */
  public BCertificateSummary[] makeCertificateSummaries()
    throws Exception
  {
    if (isUnoperational())
    {
      throw new BajaRuntimeException("License ext for " + getNiagaraStation().getDisplayName(null) +
                                       " status is " + getStatus());
    }

    BPlatformConnection platformConn = (BPlatformConnection) getNiagaraStation().getMixIn(BPlatformConnection.TYPE);
    if (platformConn.isUnoperational())
    {
      throw new BajaRuntimeException("Platform connection for " + getNiagaraStation().getDisplayName(null) +
                                       " status is " + platformConn.getStatus());
    }

    BDaemonSession daemonSession = platformConn.getDaemonSession();
    if (daemonSession == null)
    {
      throw new BajaRuntimeException("Platform connection for " + getNiagaraStation().getDisplayName(null) +
                                       " is unavailable");
    }

    BDirectory dir = (BDirectory) daemonSession.getFileSpace().findFile(
      SystemFilePaths.getCertificatesDirPath(daemonSession.getFileSpace()));

    List<BCertificateSummary> certSummaries = new ArrayList<>();
    // The vector is emptied before the directory check, so when the certificates directory is
    // missing, only the empty per-vendor entries added below remain.
    getCertificateSummaries().removeAll();

    if (dir != null)
    {

      for (BIFile file : dir.listFiles())
      {
        if ("certificate".equals(file.getExtension()))
        {
          try
          {
            BCertificateSummary certSummary = BCertificateSummary.make(file);
            certSummaries.add(certSummary);
            // Each slot is named with the vendor name escaped by SlotPath.escape, which is the
            // same key the vendor lookup below uses.
            getCertificateSummaries().add(SlotPath.escape(certSummary.getVendor()), certSummary);
          }
          catch (Exception e)
          {
            // A certificate file that fails to parse is logged and left out of both the array and
            // the vector.
            LOGGER.severe("Invalid certificate file - " + file + " for station " + getNiagaraStation().getDisplayName(null));
          }
        }
      }

    }

    // Example: license vendors A and B with a certificate file only for A give a parsed summary
    // for A and an empty one for B. The vendors come from licenseSummary as last stored, so they
    // reflect the most recent makeLicenseSummary call.
    for (String vendor : getLicenseSummary().getVendors())
    {
      String propName = SlotPath.escape(vendor);
      Property p = getCertificateSummaries().getProperty(propName);
      if (p == null)
      {
        BCertificateSummary certSummary = BCertificateSummary.makeEmpty(vendor);
        certSummaries.add(certSummary);
        getCertificateSummaries().add(propName, certSummary);
      }
    }

    return certSummaries.toArray(new BCertificateSummary[certSummaries.size()]);
  }

  /**
   * Replaces the vector contents with newCopy of each given summary, each keyed by its escaped
   * vendor name.
   */
  public void setCertificateSummaries(BCertificateSummary[] summaries)
  {
    getCertificateSummaries().removeAll();
    for (BCertificateSummary summary : summaries)
    {
      getCertificateSummaries().add(SlotPath.escape(summary.getVendor()), summary.newCopy());
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public BIcon getIcon()
  {
    return icon;
  }

  /**
   * The standard doc.png icon, shared by all instances and returned from getIcon.
   */
  private static final BIcon icon = BIcon.std("doc.png");

  /**
   * Receives the severe messages for skipped license and certificate files.
   */
  private static final Logger LOGGER = Logger.getLogger("provisioningNiagara");
}
