/*
 * Updates the licenses and vendor certificates of a batch of Niagara stations. doRun runs
 * doRunPrivileged with this code's own permissions. A first pass over the devices records each
 * reachable station's license summary and certificate summaries by host ID, and keeps the newest
 * certificate summary per vendor. License updates then come from PortalLicenseUtil, either as
 * general updates or, when changeBrand is set, as licenses for the named brand; if none are found
 * there, they come from the local LicenseDatabase. A second pass schedules each station's licenses
 * and newer certificates in one BLicenseInstallable, and installComplete copies the result back
 * onto the station's license extension.
 */
package javax.baja.provisioningNiagara.license;

import com.tridium.crypto.core.cert.CertificateChainValidator;
import com.tridium.install.BDependency;
import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.install.InstallScenario;
import com.tridium.install.installable.BDeleteFileInstallable;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.nd.BNiagaraStation;
import com.tridium.platcrypto.daemon.BPlatCryptoManager;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.task.DaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.platform.license.BCertificateSummary;
import com.tridium.platform.license.BEnvLicenseSummary;
import com.tridium.platform.license.BVendorLicenseSummary;
import com.tridium.platform.license.LicenseInfo;
import com.tridium.platform.license.LicenseModel;
import com.tridium.platform.license.LicenseSync;
import com.tridium.platform.license.PortalLicenseUtil;
import com.tridium.provisioningNiagara.BPlatformConnection;
import com.tridium.provisioningNiagara.BProvisioningNiagaraNetworkExt;
import com.tridium.provisioningNiagara.NiagaraNetworkJobOp;
import com.tridium.provisioningNiagara.license.BLicenseInstallable;
import com.tridium.provisioningNiagara.license.BLicenseStationExt;
import com.tridium.provisioningNiagara.license.BLicenseStatus;
import com.tridium.sys.license.dom.CertificateDatabase;
import com.tridium.sys.license.dom.LicenseDatabase;
import com.tridium.sys.license.dom.VendorCertificate;
import com.tridium.sys.license.dom.VendorLicense;
import com.tridium.util.ThrowableUtil;

import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.batchJob.driver.BNetworkJobStep;
import javax.baja.batchJob.driver.BNetworkStepDetails;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.file.BIFile;
import javax.baja.job.BJobState;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.TextUtil;
import javax.baja.platform.ICancelHint;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.BVector;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.Version;
import javax.baja.xml.XElem;

/**
 * Check for any updates to device licenses and apply them.
 */
@NiagaraType
/*
 Enable the property to indicate if the user is requesting license update
 to a different brand ID
 */
@NiagaraProperty(
  name = "changeBrand",
  type = "boolean",
  defaultValue = "false"
)
/*
 Enable configuring the new brand for the devices when "changeBrand" is set
 to true. The default value is empty string, indicating no brand ID change
 request for the current workflow.
 */
@NiagaraProperty(
  name = "brandName",
  type = "String",
  defaultValue = "BString.DEFAULT"
)
public class BUpdateLicensesJobStep
  extends BNetworkJobStep
  implements ICancelHint, NiagaraNetworkJobOp.InstallListener
{
  /**
   * When true, the portal lookup searches for licenses of brandName instead of general updates. It
   * also deletes every existing license file before each install and sets the reboot flag on the
   * installable.
   */
  public boolean getChangeBrand() { return getBoolean(changeBrand); }
  public void setChangeBrand(boolean v) { setBoolean(changeBrand, v, null); }
  /*@ The flag to change brand */
  public static final Property changeBrand = newProperty(0, false, null);

  /**
   * Compared case-insensitively with each host's current brand and with the brand of portal
   * licenses. When changeBrand is true it is also the brand used for the local database lookup,
   * where an empty value is only reported.
   */
  public String getBrandName() { return getString(brandName); }
  public void setBrandName(String v) { setString(brandName, v, null); }
  /*@ The new brand name */
  public static final Property brandName = newProperty(0, BString.DEFAULT, null);

 ////////////////////////////////////////////////////////////////
 // Type
 ////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUpdateLicensesJobStep.class);
  
////////////////////////////////////////////////////////////////
// Execution
////////////////////////////////////////////////////////////////

  protected void doRun(BBatchJobService svc, BNetworkStepDetails details, BDeviceNetwork nw, BDevice[] devices, DeviceNetworkJobOp opIn)
    throws Exception
  {
    // A checked exception thrown by doRunPrivileged reaches the caller wrapped in a
    // PrivilegedActionException, because AccessController.doPrivileged wraps checked exceptions
    // from a PrivilegedExceptionAction; runtime exceptions pass through unwrapped.
    AccessController.doPrivileged(
      (PrivilegedExceptionAction<Void>)() -> {
        doRunPrivileged(svc, details, nw, devices, opIn);
        return null;
      }
    );
  }

  /**
   * Works in four phases that share three host-keyed maps: collect station state, find license
   * updates, fetch newer certificates, then schedule installs per station. Cancellation is checked
   * at the start of each station and between the remote calls.
   */
  protected final void doRunPrivileged(BBatchJobService svc, BNetworkStepDetails details, BDeviceNetwork nw, BDevice[] devices, DeviceNetworkJobOp opIn)
    throws Exception
  {
    // The op must be a NiagaraNetworkJobOp, since its install method registers this step as the
    // listener that installComplete answers.
    final NiagaraNetworkJobOp op = (NiagaraNetworkJobOp)opIn;

    // Keyed by host ID, so a later station with the same host ID replaces an earlier one in this
    // map.
    Map<String, BEnvLicenseSummary> licenseSummaryByHostId = new HashMap<>();
    Map<String, Map<String, BCertificateSummary>> certInfoByHostId = new HashMap<>();
    // Holds the newest certificate summary per vendor across all stations, so the portal is asked
    // once per vendor for the whole batch instead of once per station.
    Map<String, BCertificateSummary> latestCertSummaryByVendor = new HashMap<>();

    final BProvisioningNiagaraNetworkExt nwExt = (BProvisioningNiagaraNetworkExt) Sys.getService(
      BProvisioningNiagaraNetworkExt.TYPE
    );

    // iterate all stations to figure out what is installed and get latest cert info.
    for (BDevice device : devices)
    {
      checkCanceled();
      // Every device in the batch must be a BNiagaraStation, or the cast throws.
      BNiagaraStation station = (BNiagaraStation) device;

      details.start("provisioningNiagara", "UpdateLicensesJobStep.getExisting", station.getDisplayName(null));

      BLicenseStationExt ext = (BLicenseStationExt) station.getMixIn(BLicenseStationExt.TYPE);
      // A station failing any of these four checks is not added to the maps, so it gets no license
      // or certificate update in later phases.
      if (ext.isUnoperational())
      {
        details.endFailed("provisioningNiagara", "UpdateLicensesJobStep.licenseExtUnoperational", new String[]{station.getDisplayName(null), BFormat.getEncodedPattern(ext.getStatus())});
        continue;
      }

      BPlatformConnection platformConn = (BPlatformConnection) station.getMixIn(BPlatformConnection.TYPE);
      if (platformConn.isUnoperational())
      {
        details.endFailed("provisioningNiagara", "UpdateLicensesJobStep.platformConnUnoperational", new String[]{station.getDisplayName(null), BFormat.getEncodedPattern(platformConn.getStatus())});
        continue;
      }

      BDaemonSession daemonSession = platformConn.getDaemonSession();
      if (daemonSession == null)
      {
        details.endFailed("provisioningNiagara", "UpdateLicensesJobStep.platformConnUnavailable", new String[]{station.getDisplayName(null)});
        continue;
      }

      if (daemonSession.getHostProperties().getIsLicenseReadonly())
      {
        details.endFailed("provisioningNiagara", "UpdateLicensesJobStep.licensesReadonly", new String[]{station.getDisplayName(null)});
        continue;
      }

      checkCanceled();
      BEnvLicenseSummary licenses = ext.makeLicenseSummary();
      licenseSummaryByHostId.put(licenses.getHostId(), licenses);

      checkCanceled();
      Map<String, BCertificateSummary> stationCertSummaryByVendor = new HashMap<>();
      BCertificateSummary[] certs = ext.makeCertificateSummaries();
      checkCanceled();
      // For each vendor, a summary replaces the stored one only when its generated value is
      // strictly greater. For example, if station A has 100 for a vendor and station B has 200,
      // B's summary is kept; on a tie the first station seen stays.
      for (BCertificateSummary cert : certs)
      {
        String vendor = cert.getVendor();
        stationCertSummaryByVendor.put(vendor, cert);

        BCertificateSummary latest = latestCertSummaryByVendor.get(vendor);
        if (latest == null || latest.getCertificateGenerated() < cert.getCertificateGenerated())
          latestCertSummaryByVendor.put(vendor, cert);
      }

      certInfoByHostId.put(licenses.getHostId(), stationCertSummaryByVendor);
    }

    // Now loop through all stations and get an updated license summary, if updates are available.
    // But first check all at once with Portal database. Only check these if accessing
    // the license database is enabled.

    Map<String, List<VendorLicense>> licenseUpdateByHostId = new HashMap<>();

    // Stays true only while no portal license has been collected. Setting it false anywhere
    // disables the local database fallback for every host, not just the one that found a license.
    boolean checkAgainstSupervisorLicenseDb = true;

    if (nwExt.getLicenses().getAllowLicenseServerAccess())
    {
      try
      {
        // Only the general-update branch sends this array to the portal; the brand branch queries
        // host by host.
        BEnvLicenseSummary[] licenseSummaries = new BEnvLicenseSummary[licenseSummaryByHostId.size()];
        licenseSummaryByHostId.values().toArray(licenseSummaries);
        // Get the list of licenses by host ID which are not the current
        // brand ID
        if (getChangeBrand())
        {
          log.log(Level.FINE, "Find branded licenses for brandId = " + getBrandName());
          for (Map.Entry<String, BEnvLicenseSummary> entry : licenseSummaryByHostId.entrySet())
          {
            String hostId = entry.getKey();
            log.log(Level.FINE, "host ID = " + hostId + " Brand ID = " + getBrandName());
            String existingLicenseBrand = entry.getValue().getBrandIdString();
            // The host already carries the requested brand, so there is nothing to change and it
            // is skipped with a message.
            if (existingLicenseBrand != null && existingLicenseBrand.equalsIgnoreCase(getBrandName()))
            {
              details.message("provisioningNiagara", "UpdateLicensesJobStep.brandChangeRequestFailed", new String[] { hostId, getBrandName() });
              log.fine(() -> String.format("Existing license for host id %s matches the requested brand", hostId));
              continue;
            }

            // Gathers the license version of each vendor on this host. The list is sorted newest
            // first, so the portal is queried for the newest version before older ones. For
            // example, with 4.10 and 4.9 present, 4.9 is only tried if 4.10 yields no branded
            // license.
            ArrayList<Version> existingVersions = new ArrayList<>();
            for (String vendor : entry.getValue().getVendors())
            {
              BVendorLicenseSummary licenseSummary = entry.getValue().getVendorInfo(vendor);
              Version licenseVersion = new Version(licenseSummary.getLicenseVersionString());
              existingVersions.add(licenseVersion);
            }

            // search the latest existing versions.
            existingVersions.sort(Comparator.<Version>reverseOrder());
            log.log(Level.FINE, "Existing versions = " + existingVersions.toString());
            boolean brandedLicenseFound = false;
            for (Version version : existingVersions)
            {
              List<LicenseModel> brandedModels = PortalLicenseUtil.getExistingLicenses(hostId, getBrandName(), version);

              // check the each available model
              for (LicenseModel brandedModel : brandedModels)
              {
                // check each vendor license in the model
                for (XElem licenseElem : brandedModel.getLicenseElements())
                {
                  // The license is built and loaded from the portal XML and added to the local
                  // database. That lets the local fallback lookup and later steps find it.
                  VendorLicense brandedLicense = VendorLicense.make("portal", licenseElem);
                  brandedLicense.load("portal", licenseElem);
                  // update local instance for reference.
                  LicenseDatabase.LOCAL_INSTANCE.add(brandedLicense);

                  Version vendorLicenseVersion = brandedLicense.getVersion();
                  String vendorLicenseBrand = brandedLicense.getBrandId();
                  // Only licenses whose brand matches brandName are used. The break leaves just
                  // the current model's element loop, so each further model can still add one
                  // license; the check below then stops at this version.
                  if (vendorLicenseBrand != null && vendorLicenseBrand.equalsIgnoreCase(getBrandName()))
                  {
                    log.log(Level.FINE, " Portal license version = " + vendorLicenseVersion);
                    log.log(Level.FINE, " Portal license brand = " + vendorLicenseBrand);
                    details.message("provisioningNiagara", "UpdateLicensesJobStep.brandedLicenseFound", new String[] { hostId, vendorLicenseBrand });

                    List<VendorLicense> hostLicenses = licenseUpdateByHostId.get(hostId);
                    if (hostLicenses == null)
                    {
                      hostLicenses = new ArrayList<>();
                      licenseUpdateByHostId.put(hostId, hostLicenses);
                    }

                    hostLicenses.add(brandedLicense);

                    checkAgainstSupervisorLicenseDb = false;
                    brandedLicenseFound = true;
                    break;
                  }
                }
              }
              if (brandedLicenseFound)
              {
                break;
              }
            }

            // fill missing pieces
            if (brandedLicenseFound)
            {
              // Makes sure each branded license's vendor has a certificate entry, empty if the
              // station had none. That way the certificate query and the second pass also check
              // that vendor. Licenses with no vendor are passed over.
              Map<String, BCertificateSummary> stationCertSummaryByVendor = certInfoByHostId.get(hostId);
              for (VendorLicense hostLicense : licenseUpdateByHostId.get(hostId))
              {
                if (hostLicense.getBrandId().equalsIgnoreCase(getBrandName()))
                {
                  String brandedLicenseVendor = hostLicense.getVendor();
                  if (brandedLicenseVendor == null)
                  {
                    continue;
                  }
                  if (!stationCertSummaryByVendor.containsKey(brandedLicenseVendor))
                  {
                    log.log(Level.FINE, "Existing certificate was not found for" + brandedLicenseVendor);
                    stationCertSummaryByVendor.put(brandedLicenseVendor, BCertificateSummary.makeEmpty(brandedLicenseVendor));
                  }
                  if (!latestCertSummaryByVendor.containsKey(brandedLicenseVendor))
                  {
                    latestCertSummaryByVendor.put(brandedLicenseVendor, BCertificateSummary.makeEmpty(brandedLicenseVendor));
                  }
                }
              }
            }
          }
        }
        else
        {
          // User has not requested a brand change; fetch and process the
          // latest license updates.
          for (VendorLicense updatedLicense : PortalLicenseUtil.getPortalUpdates(licenseSummaries))
          {
            String vendor = updatedLicense.getVendor();

            // update local instance for reference.
            LicenseDatabase.LOCAL_INSTANCE.add(updatedLicense);

            List<VendorLicense> hostLicenses = licenseUpdateByHostId.get(updatedLicense.getHostId());
            if (hostLicenses == null)
            {
              hostLicenses = new ArrayList<>();
              licenseUpdateByHostId.put(updatedLicense.getHostId(), hostLicenses);
            }
            hostLicenses.add(updatedLicense);

            Map<String, BCertificateSummary> stationCertSummaryByVendor = certInfoByHostId.get(updatedLicense.getHostId());
            // An empty placeholder summary adds the vendor to both the per-station check and the
            // batch certificate query, even when no station had that vendor's certificate.
            if (!stationCertSummaryByVendor.containsKey(vendor))
              stationCertSummaryByVendor.put(vendor, BCertificateSummary.makeEmpty(vendor));
            if (!latestCertSummaryByVendor.containsKey(vendor))
              latestCertSummaryByVendor.put(vendor, BCertificateSummary.makeEmpty(vendor));

            checkAgainstSupervisorLicenseDb = false;
          }
        }
      }
      catch (Exception e)
      {
        // Still continue to check the supervisor database
        log.log(Level.FINE, "Exception getting license update information", e);
        // A portal failure is only reported. Any licenses already collected stay queued, and the
        // local fallback still runs if none were collected.
        details.message("provisioningNiagara", "UpdateLicensesJobStep.licenseSyncFailed", new String[] { ThrowableUtil.dumpToString(e) });
      }
    }

    if (checkAgainstSupervisorLicenseDb)
    {
      // Didn't find any Portal updates. Check supervisor license database.
      for (BEnvLicenseSummary currentLicenseSummary : licenseSummaryByHostId.values())
      {
        // With a brand change the local lookup uses the requested brand; otherwise it uses the
        // host's current brand. An empty brand is reported, but the lookup still proceeds.
        String licenseBrand = getChangeBrand() ? getBrandName() : currentLicenseSummary.getBrandId();
        if (licenseBrand.length() == 0)
        {
          details.message("provisioningNiagara", "UpdateLicensesJobStep.emptyBrandId", currentLicenseSummary.getHostId());
        }
        List<VendorLicense> hostLicenses = licenseUpdateByHostId.get(currentLicenseSummary.getHostId());

        VendorLicense[] supLicenses = LicenseDatabase.LOCAL_INSTANCE.getLicenses(currentLicenseSummary.getHostId(), licenseBrand);

        for (VendorLicense supLicense : supLicenses)
        {
          // A local license is queued only if it was generated after the host's installed license
          // for the same vendor. For example, installed 1000 and local 1200 means it is added;
          // 1000 against 1000 means it is not.
          if (supLicense.getGenerated() > currentLicenseSummary.getLicenseGenerated(supLicense.getVendor()))
          {
            if (hostLicenses == null)
            {
              hostLicenses = new ArrayList<>();
              licenseUpdateByHostId.put(currentLicenseSummary.getHostId(), hostLicenses);
            }
            log.log(Level.FINE,
                    "Adding license from local database for host ID " + currentLicenseSummary.getHostId() + " and brand " +
                    licenseBrand);
            hostLicenses.add(supLicense);
          }
        }
      }
    }

    // Check online database for certificate update.
    if (nwExt.getLicenses().getAllowLicenseServerAccess())
    {
      try // Don't want to do anything with certificates if license updates are disabled
      {
        // Sends the newest per-vendor summaries in one request. Any newer certificates go into the
        // local certificate database, which the second pass reads to decide what to install.
        BCertificateSummary[] certSummaries = new BCertificateSummary[latestCertSummaryByVendor.size()];
        latestCertSummaryByVendor.values().toArray(certSummaries);
        VendorCertificate[] updatedCerts = PortalLicenseUtil.getPortalUpdates(certSummaries);
        for (VendorCertificate aResult : updatedCerts)
        {
          log.log(Level.FINE, "Adding certificate to local database for vendor " + aResult.getVendor());
          CertificateDatabase.LOCAL_INSTANCE.add(aResult);
        }
      }
      catch (Exception e)
      {
        // A certificate failure is only reported, so licenses found earlier are still scheduled.
        details.message("provisioningNiagara", "UpdateLicensesJobStep.certSyncFailed", new String[] { ThrowableUtil.dumpToString(e) });
      }
    }

    checkCanceled();

    // Now iterate devices again and update any discovered updates
    for (BDevice device : devices)
    {
      checkCanceled();
      BNiagaraStation station = (BNiagaraStation) device;

      BLicenseStationExt ext = (BLicenseStationExt) station.getMixIn(BLicenseStationExt.TYPE);
      // Repeats the first pass's checks so skipped stations, already reported there, are skipped
      // again. The read-only license check is not repeated here.
      if (ext.isUnoperational())
        continue; // unoperational (already output message)

      BPlatformConnection platformConn = (BPlatformConnection) station.getMixIn(BPlatformConnection.TYPE);
      if (platformConn.isUnoperational())
        continue; // unoperational (already output message)

      BDaemonSession daemonSession = platformConn.getDaemonSession();
      if (daemonSession == null)
        continue; // unable to access host (already output message)

      // schedule all updated licenses in a single license installable

      BLicenseInstallable installable = null;

      // A copy is updated with each scheduled license and provides the host ID for the certificate
      // lookup below, while the extension's own summary is left untouched.
      BEnvLicenseSummary newLicenseSummary = (BEnvLicenseSummary) ext.getLicenseSummary().newCopy();

      List<VendorLicense> hostLicenses = licenseUpdateByHostId.get(ext.getLicenseSummary().getHostId());
      if (hostLicenses != null && hostLicenses.size() > 0)
      {
        for (VendorLicense license : hostLicenses)
        {
          // The existing license list is read again and synced against just this one license for
          // each update. sync.toRemove then holds the installed files that this license replaces.
          List<LicenseInfo> existingLicenses = ext.getExistingLicenses();
          VendorLicense[] vendorLicenseArray = { license };
          LicenseInfo[] toInstall = LicenseInfo.make(vendorLicenseArray);
          LicenseSync<LicenseInfo> sync = PortalLicenseUtil.syncLicenses(ext.getLicenseSummary().getHostId(), existingLicenses.toArray(new LicenseInfo[0]), toInstall);
          // If the file name changes only by changing the case, the
          // existing license file should be deleted.
          if (!getChangeBrand() && licenseFileCapitalChange(sync.toRemove, license))
          {
            deleteExistingLicenseFile(sync.toRemove, details, daemonSession);
          }
          //
          // If the licenses are requested for a new brand, then
          // delete the existing license files before attempting to
          // install the new file.
          //
          if (getChangeBrand())
          {
            // With a brand change, all existing license files are removed before each new license
            // is scheduled.
            deleteExistingLicenseFile(existingLicenses, details, daemonSession);
          }
          // track the update in the new license summary
          newLicenseSummary.updateVendorInfo(license);

          // The installable is created and registered with the op on the first license or
          // certificate. Every later item for this station is added to the same object.
          if (installable == null)
          {
            op.install(station, installable = new BLicenseInstallable(), this);
          }
          installable.addLicense(license);

          if (getChangeBrand())
          {
            // A brand change marks the installable as needing a reboot.
            installable.setRebootFlag();
          }

          details.message("provisioningNiagara", "UpdateLicensesJobStep.scheduleLicense", new String[]{license.getLicenseName(), station.getDisplayName(null)});
        }
      }
      else
      {
        details.message("provisioningNiagara", "UpdateLicensesJobStep.noUpdatedLicenses", station.getDisplayName(null));
      }

      // add any outdated certificates into the same installable

      BVector newCertificateSummaries = (BVector) ext.getCertificateSummaries().newCopy();

      // iterate all the vendor certificates (for this station)
      Map<String, BCertificateSummary> stationCertSummaryByVendor = certInfoByHostId.get(newLicenseSummary.getHostId());
      boolean anyCertUpdates = false;
      for (String vendor : stationCertSummaryByVendor.keySet())
      {
        BCertificateSummary existingSummary = stationCertSummaryByVendor.get(vendor);
        // A missing per-vendor entry is treated as an empty summary, so the comparison below still
        // works.
        if (existingSummary == null)
          existingSummary = BCertificateSummary.makeEmpty(vendor);

        // check to see if there is an updated vendor certificate available.
        VendorCertificate cert = CertificateDatabase.LOCAL_INSTANCE.getCertificate(vendor);
        if (cert == null)
        {
          // With no certificate known locally, only vendors that the station has no certificate
          // for are reported; a station that already has one is left alone silently.
          if (existingSummary.isEmpty())
          {
            // this is an unregistered type
            details.message("provisioningNiagara", "UpdateLicensesJobStep.vendorCertMissing", new String[]{vendor, station.getDisplayName(null)});
          }
        }
        else
        {
          // determine if the local certificate is more recent than the remote
          if (existingSummary.getCertificateGenerated() < cert.getGenerated())
          {
            updateCertSummaries(newCertificateSummaries, cert);

            if (installable == null)
            {
              op.install(station, installable = new BLicenseInstallable(), this);
            }
            installable.addCertificate(cert);


            details.message("provisioningNiagara", "UpdateLicensesJobStep.scheduleCert", new String[]{cert.getVendor(), station.getDisplayName(null)});

            anyCertUpdates = true;
          }
        }
      }

      // This message is written for each station that got no new certificate, whether or not any
      // licenses were scheduled.
      if (!anyCertUpdates)
        details.message("provisioningNiagara", "UpdateLicensesJobStep.noUpdatedCerts", station.getDisplayName(null));
    }
  }

  /**
   * Returns true only when the first file to remove and the new license's installed file name
   * differ, yet TextUtil.capitalize of the old name equals the new name exactly. An empty list, or
   * any exception while building the names, gives false.
   */
  private boolean licenseFileCapitalChange(List<LicenseInfo> toRemove, VendorLicense toInstall)
  {
    boolean capChange = false;
    if (toRemove.isEmpty())
      return false;
    try
    {
      BIFile removeFile = toRemove.get(0).getFile();
      String removeFileName = removeFile.getFileName();
      VendorLicense[] vendorLicenseArray = { toInstall };
      LicenseInfo[] toInstallInfo = LicenseInfo.make(vendorLicenseArray);
      boolean fileMatch = removeFileName.contentEquals(toInstallInfo[0].getInstalledFileName());
      capChange = TextUtil.capitalize(removeFileName).contentEquals(toInstallInfo[0].getInstalledFileName());
      return !fileMatch && capChange;
    }
    catch (Exception e)
    {
      return false;
    }

  }

  /**
   * Does nothing for a null or empty list. Otherwise it builds one delete installable per file and
   * solves an install scenario against the station's daemon, with no other modules or
   * dependencies. It commits only if the scenario can commit, so a scenario that cannot commit
   * deletes nothing and reports no error from here.
   */
  private void deleteExistingLicenseFile(List<LicenseInfo> toDelete, BNetworkStepDetails details, BDaemonSession daemonSession) throws Exception
  {
    if (toDelete == null || toDelete.isEmpty())
      return;
    List<BInstallable> deleteInstallables = new ArrayList<>();
    // delete old LicenseInfo object
    for (LicenseInfo existingLicense : toDelete)
    {
      log.log(Level.FINE, "Deleting license " + existingLicense.file.getAbsoluteOrd().toString(null));
      details.message("provisioningNiagara",
              "UpdateLicensesJobStep.deletingLicense",
              new String[]{existingLicense.file.getFileName(), existingLicense.vendorLicense.getHostId()});
      deleteInstallables.add(new BDeleteFileInstallable(existingLicense.file));
    }

    // Task progress during the delete is forwarded to the step details through this listener.
    Listener listener = new Listener(details);
    InstallScenario removeLicenseScenario =
            new InstallScenario(BRemoteDaemonPlatform.make(daemonSession, null, false),
                    listener,
                    new String[0],
                    new BDependency[0],
                    deleteInstallables.toArray(new BDeleteFileInstallable[0]),
                    LocalInstallableRegistry.getInstance(),
                    CertificateChainValidator.make(new BPlatCryptoManager(daemonSession))).solve();

    if (removeLicenseScenario.canCommit())
    {
      removeLicenseScenario.commit(listener, this);
    }
  }

  private void updateCertSummaries(BVector summaries, VendorCertificate cert)
  {
    // The vendor name is escaped into a legal slot name. An existing summary for that vendor is
    // replaced, and a new one is added otherwise.
    String propName = SlotPath.escape(cert.getVendor());
    Property prop = summaries.getProperty(propName);
    if (prop == null)
      summaries.add(propName, BCertificateSummary.make(cert));
    else summaries.set(prop, BCertificateSummary.make(cert));
  }

  /**
   * Station was updated
   */
  public void installComplete(BDeviceStepDetails details, BInstallable installable, NiagaraNetworkJobOp op)
  {
    // Only a successful install updates the extension; a failed one leaves the old summaries, time
    // and status in place. Only the first license summary from the installable is kept.
    if (details.getState() == BJobState.success)
    {
      BNiagaraStation station = (BNiagaraStation) details.getDevice();
      BLicenseStationExt ext = (BLicenseStationExt) station.getMixIn(BLicenseStationExt.TYPE);

      BLicenseInstallable licInst = (BLicenseInstallable)installable;

      BEnvLicenseSummary[] licenseSummaries = licInst.getLicenseSummaries();
      if (licenseSummaries.length > 0)
        ext.setLicenseSummary(licenseSummaries[0]);

      ext.setCertificateSummaries(licInst.getCertificateSummaries());

      ext.setLastUpdate(BAbsTime.now());
      ext.setLicenseStatus(BLicenseStatus.upToDate);
    }
  }

  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("doc.png");

////////////////////////////////////////////////////////////////
// Listener
////////////////////////////////////////////////////////////////

  protected static class Listener implements DaemonSessionTaskListener
  {
    public Listener(BNetworkStepDetails details) { this.details = details; }

    public void taskStarted(DaemonSessionTask task)
    {
      taskUpdated(task);
    }

    public void taskUpdated(DaemonSessionTask task)
    {
      // lastTaskMessage starts as null, so the first message is always written.
      if (!task.getMessage().equals(lastTaskMessage))
      {
        details.message(task.getMessage());
        lastTaskMessage = task.getMessage();
      }
    }

    public void taskFinished(DaemonSessionTask task)
    {
      taskUpdated(task);
    }

    /**
     * The daemon task started through this listener is never offered for cancellation.
     */
    public boolean isCancelEnabled() { return false; }

    private BNetworkStepDetails details;
    private String lastTaskMessage = null;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  protected static final java.util.logging.Logger log = java.util.logging.Logger.getLogger("provisioningNiagara");
}
