/*
 * Fetches the license documents for the local host from the portal, then the certificates for the
 * vendors those licenses name, and writes each one as a file under the Niagara home's security
 * directories. main drives the sequence: connectivity check, license query, vendor extraction
 * through licenseToVendors, certificate query, then copyLicenses before copyCertificates. Both
 * copy methods name their files through getFilePrefix, and main logs any exception instead of
 * throwing it.
 */
package com.tridium.portal.util;

import com.tridium.portal.api.PortalApi;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.xml.XElem;

/**
 * Utility class for downloading licenses and certificates from the portal
 * to the appropriate directories in the station.
 */
public final class LicenseDownload
{

  /**
   * Private constructor prevents instances, since every member is static.
   */
  private LicenseDownload() {}

  /**
   * Command line utility to download licensing to a station.
   * Note: Will overwrite existing license and certificate files of the same name.
   */
  public static void main(final String[] args)
  {
    try
    {
      if (PortalApi.checkConnectivity())
      {
        // Query portal for licenses associated with this host.
        final XElem[] masterElements = PortalApi.getLicenses(
          PortalApi.MY_HOST_ID, PortalApi.getLocalBrandId(), Sys.getBajaVersion());

        if ((masterElements == null) || (masterElements.length == 0))
        {
          log.warning("No licenses found.");
          return;
        }

        // Only the first returned element is read; its "license" children are the licenses written
        // and scanned for vendors.
        final XElem[] licenses = masterElements[0].elems("license");

        final String[] vendors = licenseToVendors(licenses);

        // Use license vendors to find matching certificates.
        final XElem[] certificates = PortalApi.getCertificates(vendors);

        // Runs only after the certificate query returns, so an exception from that query reaches
        // the catch before any license file is written.
        copyLicenses(licenses);

        if ((certificates == null) || (certificates.length == 0))
        {
          log.warning("No certificates found.");
        }
        else
        {
          copyCertificates(certificates);
        }

        // Success.
        log.info("Successfully imported licenses for host " + PortalApi.MY_HOST_ID);
      }
      else
      {
        log.warning("Unable to connect to portal.");
      }
    }
    catch (final Exception e)
    {
      // Only the message is logged at SEVERE; the stack trace is added only when FINE logging is
      // on.
      log.log(Level.SEVERE, "Could not connect to portal: {0}", e.getLocalizedMessage());
      if (log.isLoggable(Level.FINE)) log.log(Level.FINE, "Caused by: ", e);
    }
  }

  ///////////////////////////////////////////////////////////////////
  // Save license and certificate files to station
  ///////////////////////////////////////////////////////////////////

  public static void copyLicenses(final XElem[] licenses)
    throws Exception
  {
    final File dir = new File(Sys.getNiagaraHome(), "security" + File.separator + "licenses");

    // An existing directory is reused; a failed mkdirs ends the copy with a BajaRuntimeException
    // before any file is written.
    if (!dir.exists() && !dir.mkdirs())
      throw new BajaRuntimeException("Cannot create directory " + dir.getAbsolutePath());

    for (final XElem license : licenses)
    {
      // Licenses that map to the same prefix share one file name, so the later element in the
      // array overwrites the earlier one.
      final File f = new File(dir, getFilePrefix(license) + ".license");
      log.fine("writing license file '" + f + "'...");
      license.write(f);
    }
  }

  public static void copyCertificates(final XElem[] certificates)
    throws Exception
  {
    final File dir = new File(Sys.getNiagaraHome(), "security" + File.separator + "certificates");

    if (!dir.exists() && !dir.mkdirs())
      throw new BajaRuntimeException("Cannot create directory " + dir.getAbsolutePath());

    for (final XElem certificate : certificates)
    {
      final File f = new File(dir, getFilePrefix(certificate) + ".certificate");
      log.fine("writing certificate file '" + f + "'...");
      certificate.write(f);
    }
  }

  private static String getFilePrefix(final XElem license)
  {
    for (final XElem feature : license.elems("feature"))
    {
      // The first "brand" feature carrying a brandId decides the prefix; without one, the
      // license's vendor attribute is used.
      if ("brand".equals(feature.get("name", null)))
      {
        final String result = feature.get("brandId", null);
        if (result != null)
        {
          return TextUtil.capitalize(result);
        }
      }
    }
    return TextUtil.capitalize(license.get("vendor"));
  }

  ///////////////////////////////////////////////////////////////////
  // Utility methods
  ///////////////////////////////////////////////////////////////////

  public static String[] licenseToVendors(final XElem[] licenses)
  {
    // The set drops duplicates, so three licenses from two vendors yield a two-entry array in no
    // fixed order, and licenses without a vendor are skipped.
    final Set<String> vendorsFound = new HashSet<>();

    for (final XElem license : licenses)
    {
      final String vendor = license.get("vendor", null);

      if (vendor != null)
      {
        vendorsFound.add(vendor);
      }
    }

    return vendorsFound.toArray(new String[0]);
  }

  ///////////////////////////////////////////////////////////////////
  // Attributes
  ///////////////////////////////////////////////////////////////////

  private static final Logger log = Logger.getLogger("portalApi");
}
