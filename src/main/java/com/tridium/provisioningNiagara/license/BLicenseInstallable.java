package com.tridium.provisioningNiagara.license;

import com.tridium.install.BDaemonPlatform;
import com.tridium.install.installable.BInstallable;
import com.tridium.platform.daemon.file.StoreCache;
import com.tridium.platform.daemon.message.ByteArrayFileTransferElement;
import com.tridium.platform.daemon.message.FileTransferMessageElement;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.platform.license.BCertificateSummary;
import com.tridium.platform.license.BEnvLicenseSummary;
import com.tridium.platform.license.CertificateInfo;
import com.tridium.platform.license.LicenseInfo;
import com.tridium.sys.license.dom.VendorCertificate;
import com.tridium.sys.license.dom.VendorLicense;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.baja.platform.ICancelHint;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLicenseInstallable is responsible for installing licenses and certificates on a station. It composes the byte
 * stream for each license and certificate and transfers it to the target host via the Niagara Platform Daemon.
 */
public class BLicenseInstallable
  extends BInstallable
{
  /*-
  class LicenseInstallable
  {
    properties
    {
      installableName : String = "licenses"
      description : String = "Installs licenses and/or certificates for a station"
    }
    actions
    {
    }
  }
   -*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off

////////////////////////////////////////////////////////////////
// Property "installableName"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code installableName} property.
   * @see #getInstallableName
   * @see #setInstallableName
   */
  public static final Property installableName = newProperty(1, "licenses", null);

////////////////////////////////////////////////////////////////
// Property "description"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code description} property.
   * @see #getDescription
   * @see #setDescription
   */
  public static final Property description = newProperty(1, "Installs licenses and/or certificates for a station", null);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLicenseInstallable.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
//@formatter:on

  public void addLicense(VendorLicense license)
  {
    // The second argument is null for every license added here.
    licenses.add(new LicenseInfo(license, null));
  }

  public void addCertificate(VendorCertificate cert)
  {
    certs.add(new CertificateInfo(cert, null));
  }

  /**
   * Gets the converted license info.
   */
  public BEnvLicenseSummary[] getLicenseSummaries()
  {
    return BEnvLicenseSummary.make(licenses.toArray(new LicenseInfo[licenses.size()]));
  }

  /**
   * Get the converted certificates info.
   */
  public BCertificateSummary[] getCertificateSummaries()
  {
    return BCertificateSummary.make(certs.toArray(new CertificateInfo[certs.size()]));
  }

  /**
   * Returns the processing flags of this installable.
   */
  public long getProcessingFlags(BDaemonPlatform targetPlatform, DaemonSessionTaskListener taskListener)
  {
    return processingFlags;
  }

  /**
   * Sets the reboot processing flag so that the target is rebooted after installation.
   */
  public void setRebootFlag()
  {
    // The reboot bit is ORed into the existing flags, so the initial value stays set and repeat
    // calls change nothing.
    processingFlags |= 0x10000L;
  }

  /**
   * Packs the licenses and certificates into an array of transfer elements to send to
   * the target Niagara Daemon.
   */
  public FileTransferMessageElement[] getTransferElements(BDaemonPlatform target, StoreCache cache,
                                                          ICancelHint cancelHint, DaemonSessionTaskListener taskListener)
    throws Exception
  {
    List<FileTransferMessageElement> result = new ArrayList<>();

    for (LicenseInfo info : licenses)
    {
      // A license is only sent when its host id is "*" or equals the target's host id; others are
      // silently skipped. Certificates below are sent without any host check.
      if (info.vendorLicense.getHostId().equals("*") || info.vendorLicense.getHostId().equals(target.getHostId()))
      {
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        // Each file is composed fully in memory before it becomes a transfer element.
        info.write(bytesOut, true);
        // The install path depends on whether the target is Niagara 4.
        result.add(new ByteArrayFileTransferElement(info.getInstalledFilePath(target.getIsNiagara4()),
                                                    bytesOut.toByteArray(), target.getDaemonSession().getFileSpace()));
      }
    }

    for (CertificateInfo cert : certs)
    {
      ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
      cert.write(bytesOut, true);
      result.add(new ByteArrayFileTransferElement(cert.getInstalledFilePath(target.getIsNiagara4()),
                                                  bytesOut.toByteArray(), target.getDaemonSession().getFileSpace()));
    }

    return result.toArray(new FileTransferMessageElement[result.size()]);
  }

  /**
   * As per BInstallable spec, return self.
   */
  @Override
  public BInstallable makeLocalInstance()
  {
    // This instance is returned as its own local instance, so the same license and certificate
    // lists are shared.
    return this;
  }

  /**
   * Nothing to release.
   */
  public void close() throws Exception
  {

  }

  /**
   * Both lists only grow; nothing here removes entries.
   */
  private List<LicenseInfo> licenses = new ArrayList<>();
  private List<CertificateInfo> certs = new ArrayList<>();

  // by default, not set to reboot
  private long processingFlags = 1L;
}
