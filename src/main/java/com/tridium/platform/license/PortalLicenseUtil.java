package com.tridium.platform.license;

import com.tridium.file.types.text.BCertificateFile;
import com.tridium.file.types.text.BLicenseFile;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.fox.sys.file.BFoxFileStore;
import com.tridium.platform.daemon.message.ByteArrayFileTransferElement;
import com.tridium.platform.daemon.message.FileTransferMessage;
import com.tridium.platform.daemon.message.FileTransferMessageElement;
import com.tridium.platform.fox.BLicenseChannel;
import com.tridium.sys.license.dom.CertificateDatabase;
import com.tridium.sys.license.dom.Feature;
import com.tridium.sys.license.dom.LicenseDatabase;
import com.tridium.sys.license.dom.VendorCertificate;
import com.tridium.sys.license.dom.VendorLicense;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.baja.file.BIFile;
import javax.baja.sys.BModule;
import javax.baja.sys.ModuleNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.util.Version;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * Helper class which interacts with the portalApi module if the module is
 * available in Workbench or the station. If the portalApi module is not
 * present, methods which would normally interact with the api throw an
 * UnsupportedOperationException.
 *
 */
public class PortalLicenseUtil
{

////////////////////////////////////////////////////////////////
// Static methods
////////////////////////////////////////////////////////////////

  /**
   * Create an IFileInfo implementation for the given file. Depending on the
   * installation where the file is located, some of the methods in the
   * IFileInfo may return null if not available.
   *
   * @param file File
   * @return A LicenseInfo or CertificateInfo if the file is of the appropriate
   *         type. Null if the file isn't a license or certificate file.
   */
  public static IFileInfo makeFileInfo(BIFile file) throws Exception
  {
    BLicenseChannel channel = null;

    // Only attempt to connect to the license channel if the platform supports
    // it.
    if (file.getSession() instanceof BFoxSession)
    {
      BFoxSession session = (BFoxSession) file.getSession();

      // Any failure while probing the version or looking up the channel is ignored, and the
      // file-based path is used instead.
      try
      {
        Version remoteVersion =
          (Version) session.fw(404,
            "platform", "rt", null, null);
        // compareTo returning anything other than -1 means the remote version is at or above the
        // threshold. Older platforms, or a null reply, leave the channel null and the file is read
        // directly.
        if (remoteVersion != null &&
            remoteVersion.compareTo(new Version("3.7.201")) != -1)
        {
          channel = (BLicenseChannel)
            session.getConnection().getChannels().get("license",
              BLicenseChannel.TYPE);
        }
      }
      catch (Exception ex)
      {
        // Swallow the exception
      }
    }

    // Check the file type and try to get an InputStream for the LicenseInfo
    // and CertificateInfo. If the BLicenseChannel is available, we can read
    // the file via the channel. Otherwise we'll fall back to using the file.
    if (file instanceof BLicenseFile)
    {
      if (channel != null)
      {
        try
        {
          // The cast assumes a Fox session's file store is a BFoxFileStore. A failed cast or read
          // falls through to the file-based constructor below.
          InputStream in = channel.read((BFoxFileStore) file.getStore());
          return new LicenseInfo(XParser.make(in).parse(true), file);
        }
        catch (Exception ex)
        {
          // Swallow the exception and fall back to the file.
        }
      }
      return new LicenseInfo(file);
    }
    else if (file instanceof BCertificateFile)
    {
      if (channel != null)
      {
        try
        {
          InputStream in = channel.read((BFoxFileStore) file.getStore());
          return new CertificateInfo(XParser.make(in).parse(true), file);
        }
        catch (Exception ex)
        {
          // Swallow the exception and fall back to the file.
        }
      }
      return new CertificateInfo(file);
    }

    // Files that are neither license nor certificate files give null, even when a channel was
    // found.
    return null;
  }

  private static boolean initialized = false;
  private static Class<?> portalApiClass = null;

  /**
   * @return True if the api is available.
   */
  public static synchronized boolean isApiAvailable()
  {
    // Module lookup runs only once per JVM. A failed lookup is cached as unavailable until
    // restart. The method is synchronized so the two static fields are set together.
    if (!initialized)
    {
      try
      {
        BModule portalApiModule = Sys.loadModule("portalApi");
        portalApiClass = portalApiModule.loadClass("com.tridium.portal.api.PortalApi");
      }
      catch (ClassNotFoundException cnf)
      {
        portalApiClass = null;
      }
      catch (ModuleNotFoundException cnf)
      {
        portalApiClass = null;
      }

      initialized = true;
    }
    // Every portal call below checks this first and throws UnsupportedOperationException when the
    // module or class is missing.
    return (portalApiClass != null);
  }

  /**
   * @return Whether The Platform Administrator should
   * automatically attempt to fetch licenses from the Portal.
   */
  public static boolean autoFetchLicenses()
  {
    return BrandProps.getLocalInstance().
      get("license.autoFetch", true);
  }

  /***
   * @return Whether licenses should be requested if not available online.
   */
  public static boolean requestLicensesOnline()
  {
    return BrandProps.getLocalInstance().get("license.onlineRequest", true);
  }

  /**
   * Get a list of licenses that should be updated from the given summaries and
   * license database.
   *
   * @param summaries Summaries containing license version information
   * @param db License database
   * @return Array of updated VendorLicense objects
   * @throws Exception If there is an unrecoverable error accessing the
   *                   license database.
   */
  public static VendorLicense[] getUpdatedLicenses(BEnvLicenseSummary[] summaries, LicenseDatabase db)
    throws Exception
  {
    ArrayList<VendorLicense> result = new ArrayList<>();

    for (BEnvLicenseSummary summary : summaries)
    {
      // This set is rebuilt for each summary, so the one-per-vendor rule applies within a host and
      // brand only, not across summaries.
      HashSet<String> nonTridiumVendorsSent = new HashSet<>();
      for (VendorLicense license : db.getLicenses(summary.getHostId(), summary.getBrandId()))
      {
        String vendor = license.getVendor();

        // De-dup vendor licenses: only one license per vendor is sent,
        // unless the license is for Tridium.
        if (vendor.equalsIgnoreCase("tridium") || !nonTridiumVendorsSent.contains(vendor))
        {
          long summaryGenerated = summary.getLicenseGenerated(vendor);
          long licenseGenerated = license.getGenerated();

          // Send the update if the summary has no signature for this license,
          // if the summary's generated attribute is stale, or if the
          // generated attributes are equal but the signatures differ.
          if (summary.getLicenseSignature(vendor) == null ||
            summaryGenerated < licenseGenerated ||
            summaryGenerated == licenseGenerated &&
            !license.getSignature().equals(summary.getLicenseSignature(vendor)))
          {
            result.add(license);

            if (!vendor.equalsIgnoreCase("tridium"))
            {
              nonTridiumVendorsSent.add(vendor);
            }
          }
        }
      }
    }

    return result.toArray(new VendorLicense[result.size()]);
  }

  /**
   * Get a list of certificates that should be updated from the given
   * summaries and certificate database.
   *
   * @param summaries Summaries containing certificate version information
   * @param db Certificate database
   * @return Array of updated VendorCertificate objects
   * @throws Exception If there is an unrecoverable error accessing the
   *                   certificate database.
   */
  public static VendorCertificate[] getUpdatedCertificates(BCertificateSummary[] summaries,
                                                           CertificateDatabase db)
    throws Exception
  {
    ArrayList<VendorCertificate> result = new ArrayList<>();

    for (BCertificateSummary summary : summaries)
    {
      // Only vendors that have a certificate in the database are compared; summaries for unknown
      // vendors are skipped.
      VendorCertificate cert = db.getCertificate(summary.getVendor());

      if (cert != null)
      {
        long summaryGenerated = summary.getCertificateGenerated();
        long certGenerated = cert.getGenerated();


        // Send the update if the summary has no signature for this cert,
        // if the summary's generated attribute is stale, or if the
        // generated attributes are equal but the signatures differ.
        if (summary.getCertificateSignature() == null ||
          summaryGenerated < certGenerated ||
          summaryGenerated == certGenerated &&
          !cert.getSignature().equals(summary.getCertificateSignature()))
        {
          result.add(cert);
        }
      }
    }

    return result.toArray(new VendorCertificate[result.size()]);
  }

  /**
   * Retrieve the latest license versions from the Portal.
   *
   * @param current Current licenses on the station.
   *        Corresponding network call, method getLicenseUpdates.
   * @return Updated license versions or new licenses from the Portal.
   * @throws Exception if the portalApi is unavailable.
   */
  public static VendorLicense[] getPortalUpdates(VendorLicense current[]) throws Exception
  {
    return getPortalUpdates(BEnvLicenseSummary.make(current));
  }

  /**
   * Retrieve the latest license versions from the Portal.
   *
   * @param summaries Information about the current licenses.
   *        Corresponding network call, method getLicenseUpdates.
   * @return Updated license versions or new licenses from the Portal.
   * @throws Exception if the portalApi is unavailable.
   */
  public static VendorLicense[] getPortalUpdates(BEnvLicenseSummary[] summaries) throws Exception
  {
    if (!isApiAvailable())
    {
      throw new UnsupportedOperationException();
    }

    try
    {
      // Use the XElem version of this method.
      Method method = portalApiClass.getMethod("getLicenseUpdates", XElem[].class);

      XElem summaryArg[] = new XElem[summaries.length];
      for(int i = 0; i < summaries.length; i++) {
        summaryArg[i] = summaries[i].asXml();
      }

      // The array is cast to Object so reflection passes it as the single XElem[] argument instead
      // of spreading it as varargs.
      XElem[] updates = (XElem[]) method.invoke(null, (Object) summaryArg);
      VendorLicense[] results = new VendorLicense[updates.length];

      for (int i = 0; i < updates.length; i++)
      {
        // Each returned element is parsed with the source label "portal". A parse failure
        // propagates out of this method as an exception, not as UnsupportedOperationException.
        results[i] = VendorLicense.make("portal", updates[i]);
      }

      return results;
    }
    catch (NoSuchMethodException nsme)
    {
      // Report a missing API method as an unsupported operation.
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Retrieve certificate updates from the Portal.
   *
   * @param current Current certificates on the station.
   * @return Updated certificates or new certificates from the Portal.
   * @throws Exception if the portalApi is unavailable.
   */
  public static VendorCertificate[] getPortalUpdates(VendorCertificate[] current)
    throws Exception
  {
    return getPortalUpdates(BCertificateSummary.make(current));
  }

  /**
   * Retrieve certificate updates from the Portal.
   *
   * @param summaries Information about the current certificates.
   * @return Updated certificates or new certificates from the Portal.
   * @throws Exception if the portalApi is unavailable.
   */
  public static VendorCertificate[] getPortalUpdates(BCertificateSummary[] summaries)
    throws Exception
  {
    if (!isApiAvailable())
    {
      throw new UnsupportedOperationException();
    }

    try
    {
      // Use the XElem version of this method.
      Method method = portalApiClass.getMethod("getCertificateUpdates", XElem[].class);

      XElem[] summaryArg = new XElem[summaries.length];
      for (int i = 0; i < summaries.length; i++)
      {
        summaryArg[i] = summaries[i].asXml();
      }

      // Same single-argument passing as in the license variant, so the array is not spread as
      // varargs.
      XElem[] updates = (XElem[]) method.invoke(null, (Object) summaryArg);
      VendorCertificate[] results = new VendorCertificate[updates.length];
      for (int i = 0; i < updates.length; i++)
      {
        results[i] = VendorCertificate.make("portal", updates[i]);
      }

      return results;
    }
    catch (NoSuchMethodException nsme)
    {
      // Report a missing API method as an unsupported operation.
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Create LicenseInfo objects for the following BIFile and the specified
   * host id.
   *
   * @return Array of licenses in the BIFile, format should match the .lic
   * format.
   * @throws Exception If unable to parse the file.
   */
  public static LicenseInfo[] getLicenseInfo(BIFile file, String hostId, String brandId)
    throws Exception
  {
    return getLicenseInfo(new BIFile[] { file }, hostId, brandId);
  }

  /**
   * Given a series of BIFiles(.lic or .slic), return an array of LicenseInfo.
   * Duplicate licenses(i.e. from different archive files) will return the
   * latest issued.
   *
   * @param files Files to read
   * @return Array of license info for the specified files.
   */
  public static LicenseInfo[] getLicenseInfo(BIFile[] files, String hostId, String brandId)
    throws Exception
  {
    Map<VendorLicense, BIFile> filesByLicense = new HashMap<>();

    VendorLicense[] licenses = getLicenses(files, hostId, brandId, filesByLicense);
    LicenseInfo[] result = new LicenseInfo[licenses.length];

    for (int i = 0; i < licenses.length; ++i)
    {
      result[i] = new LicenseInfo(licenses[i],
        filesByLicense.get(licenses[i]));
    }

    return (result);
  }

  /**
   * Get a list of VendorLicense objects from a BIFile. This method supports
   * both .lic and .slic files.
   *
   * @return Array of licenses in the BIFile, format should match the .lic
   * format.
   * @throws Exception If unable to parse the file.
   */
  public static VendorLicense[] getLicenses(BIFile file, String hostId, String brandId)
    throws Exception
  {
    return getLicenses(new BIFile[] { file }, hostId, brandId, null);
  }

  /**
   * Given a series of BIFiles(.lic or .slic), return an array of VendorLicense.
   * Duplicate licenses(i.e. from different archive files) will return the
   * latest issued.
   *
   * @param files Files to read
   * @return Array of VendorLicense objects for the specified files.
   */
  public static VendorLicense[] getLicenses(BIFile[] files, String hostId, String brandId)
    throws Exception
  {
    return getLicenses(files, hostId, brandId, null);
  }

  /**
   * Given a series of BIFiles(.lic or .slic), return an array of VendorLicense.
   * Duplicate licenses(i.e. from different archive files) will return the
   * latest issued.
   *
   * @param files Files to read
   * @param filesByLicense Map to populate with key-value VendorLicense-BIFile
   * @return Array of VendorLicense objects for the specified files.
   */
  protected static VendorLicense[] getLicenses(BIFile[] files, String hostId, String brandId,
                                               Map<VendorLicense, BIFile> filesByLicense)
    throws Exception
  {
    HashMap<String, VendorLicense> licensesByName = new HashMap<>();

    String brand = brandId;
    for (BIFile file : files)
    {
      if (file instanceof BLicenseFile)
      {
        // For now, if we fail to parse a file, it's an unrecoverable error.
        VendorLicense license = VendorLicense.make(file);

        // Don't include license files which aren't intended for this system.
        if (license.getBrandId() == null ||
          brandId == null ||
          brandId.equals(license.getBrandId()))
        {
          brand = accumLicenses(brand, licensesByName, filesByLicense, license, file);
        }
      }
      else if (file instanceof BLicenseArchiveFile)
      {
        BLicenseArchiveFile archive = (BLicenseArchiveFile) file;
        // Archive entries are filtered by hostId in the archive. Loose .lic files are not filtered
        // by host here.
        for (VendorLicense license : archive.getLicenses(hostId))
        {
          brand = accumLicenses(brand, licensesByName, filesByLicense, license, file);
        }
      }
    }

    // Result order follows HashMap iteration and is unspecified.
    VendorLicense[] result = new VendorLicense[licensesByName.size()];
    licensesByName.values().toArray(result);

    return (result);

  }

  /*
   * Helper method to accumulate a license's info into a map, file map, and
   * return the brandId
   */
  protected static String accumLicenses(String brandId,
                                        Map<String, VendorLicense> licensesByName,
                                        Map<VendorLicense, BIFile> filesByLicense,
                                        VendorLicense lic,
                                        BIFile file)
    throws Exception
  {
    // Don't include license files which aren't intended for this system.
    if (lic.getBrandId() == null ||
      brandId == null ||
      brandId.equals(lic.getBrandId()))
    {
      VendorLicense existing = licensesByName.get(lic.getLicenseName());

      // Strictly newer wins. On equal generated values the license seen first, in file order, is
      // kept. For example, generated 100 then 100 keeps the first, while 100 then 200 keeps the
      // second.
      if (existing == null ||
        existing.getGenerated() < lic.getGenerated())
      {
        licensesByName.put(lic.getLicenseName(), lic);

        if (filesByLicense != null)
        {
          // The map gains an entry for every license that ever won, including ones later replaced
          // by a newer license of the same name. Callers look it up only by the licenses finally
          // returned.
          filesByLicense.put(lic, file);
        }
      }
    }

    // The first non-null brand seen is carried forward to later calls, so once a license supplies
    // a brand, later licenses with a different non-null brand are skipped. With a null starting
    // brand, the first license's brand (possibly null) becomes the filter for the rest.
    return (brandId != null) ? brandId : lic.getBrandId();
  }

  /**
   * Check that the outside world can be reached.
   * @return True if the outside world can be reached, false otherwise.
   */
  public static synchronized boolean checkConnectivity()
  {
    if (!isApiAvailable())
    {
      throw new UnsupportedOperationException();
    }

    try
    {
      Method method = portalApiClass.getMethod("checkConnectivity");
      // The null Object[] invokes the no-argument method. Any failure, including a non-boolean
      // result, reports no connectivity, but a missing API still throws before the try.
      return (boolean) method.invoke(null, (Object[]) null);
    }
    catch (Exception ex)
    {
      return false;
    }
  }

  /**
   * Get licenses.
   *
   * @param hostId Host ID of the system
   * @param brandId Brand ID of the system
   * @param requestedVersion Version of the system
   * @return A series of licenses on the portal for the user account.
   * @throws Exception If the model was invalid, using the wrong type of
   * credentials to access the portal resource, or path invalid.
   */
  public static List<LicenseModel> getExistingLicenses(String hostId,
                                                       String brandId,
                                                       Version requestedVersion)
    throws Exception
  {
    if (!isApiAvailable())
    {
      throw new UnsupportedOperationException();
    }

    Method method = portalApiClass.getMethod("getLicenses", String.class, String.class, Version.class);
    XElem[] licensefiles = (XElem[])
      method.invoke(null, hostId, brandId, requestedVersion);

    // An empty or null portal answer becomes an empty list, never null.
    return (licensefiles == null || licensefiles.length == 0)
      ? Collections.<LicenseModel>emptyList()
      : LicenseModel.make(licensefiles);
  }

  /**
   * @param hostId Host ID of the system.
   * @return Certificates belonging to the user which haven't expired.
   * @throws Exception If the model was invalid, using the wrong type of
   * credentials to access the portal resource, or path invalid.
   *
   */
  public static XElem[] getCertificates(String hostId) throws Exception
  {
    if (!isApiAvailable())
    {
      throw new UnsupportedOperationException();
    }

    Method method = portalApiClass.getMethod("getCertificates", String.class);

    XElem[] certificates = (XElem[]) method.invoke(null, hostId);
    // Unlike getExistingLicenses, an empty result here is returned as null, so callers must check
    // for null.
    return (certificates == null || certificates.length == 0) ? null
      : certificates;
  }

  /**
   * @param vendorName name of vendor
   * @return Certificate of the given vendor.
   * @throws Exception If the model was invalid, using the wrong type of
   * credentials to access the portal resource, or path invalid.
   *
   */
  public static XElem getCertificate(String vendorName) throws Exception
  {
    if (!isApiAvailable())
    {
      throw new UnsupportedOperationException();
    }

    Method method = portalApiClass.getMethod("getCertificate", String.class);
    return (XElem) method.invoke(null, vendorName);
  }

  /**
   * @param vendorNames Vendors to get certificates for.
   * @return Certificates belonging to the user which haven't expired.
   * @throws Exception If the model was invalid, using the wrong type of
   * credentials to access the portal resource, or path invalid.
   *
   */
  public static XElem[] getCertificates(String[] vendorNames) throws Exception
  {
    if (!isApiAvailable())
    {
      throw new UnsupportedOperationException();
    }

    // The parameter type comes from the argument's runtime class, String[], and the array is
    // passed as the single argument.
    Method method = portalApiClass.getMethod("getCertificates", vendorNames.getClass());
    return (XElem[]) method.invoke(null, (Object) vendorNames);
  }

  /**
   * Distill the difference between the user's portal account and the installed
   * licenses into licenses to add, update and remove.
   *
   * Installed licenses for other hostIds are left alone.
   */
  public static LicenseSync<LicenseInfo> syncLicenses(String hostId,
                                                      LicenseInfo[] current,
                                                      LicenseInfo[] toInstall)
  {
    return syncLicenses(hostId, LicenseInfo.getLocalBrandFeature(), current, toInstall);
  }

  /**
   * Distill the difference between the user's portal account and the installed
   * licenses into licenses to add, update and remove, using the given brand
   * feature to decide whether a portal license may be installed.
   *
   * Installed licenses for other hostIds are left alone.
   */
  public static LicenseSync<LicenseInfo> syncLicenses(String hostId,
                                                      Feature.Brand brandFeature,
                                                      LicenseInfo[] current,
                                                      LicenseInfo[] toInstall)
  {
    List<LicenseInfo> toAdd = new ArrayList<>();
    List<LicenseInfo> toUpdate = new ArrayList<>();
    List<LicenseInfo> toRemove = new ArrayList<>();

    HashMap<String, LicenseInfo> installedLicenses = new HashMap<>();

    for (LicenseInfo licenseInfo : current)
    {
      VendorLicense license = licenseInfo.vendorLicense;
      // Licenses for other hosts are skipped entirely: never removed, and never matched against
      // portal licenses.
      if (!license.getHostId().equals(hostId))
      {
        continue;
      }

      // Installed licenses are keyed by vendor, so at most one per vendor survives. Each duplicate
      // goes to toRemove exactly once.
      LicenseInfo loadedInfo = installedLicenses.get(license.getVendor());
      if (loadedInfo != null)
      {
        VendorLicense loaded = loadedInfo.vendorLicense;
        if (license.getGenerated() > loaded.getGenerated())
        {
          // Remove the loaded one, and keep the newer one.
          toRemove.add(loadedInfo);
          installedLicenses.put(license.getVendor(), licenseInfo);
        }
        else if (loaded.getGenerated() > license.getGenerated())
        {
          // Remove this one, since it's older.
          toRemove.add(licenseInfo);
        }
        else
        {
          // Both were generated at the same time. Keep this one if its file
          // has the expected installed name, otherwise remove it.
          String fileName = licenseInfo.file.getFileName();
          // On a tie, the copy whose file already has the installed name wins. If neither has it,
          // the first one seen is kept.
          if (fileName.equals(licenseInfo.getInstalledFileName()))
          {
            // Pick the new license.
            toRemove.add(loadedInfo);
            installedLicenses.put(license.getVendor(), licenseInfo);
          }
          else
          {
            toRemove.add(licenseInfo);
          }
        }
      }
      else
      {
        // Put it in the map.
        installedLicenses.put(license.getVendor(), licenseInfo);
      }
    }

    for (LicenseInfo license : toInstall)
    {
      LicenseInfo installedLicense = installedLicenses.get(license.vendorLicense.getVendor());
      // shouldInstall decides; a license with no installed match for its vendor is always added.
      if (shouldInstall(license, installedLicense, brandFeature))
      {
        boolean update = installedLicense != null;
        if (update)
        {
          String fileName = license.getInstalledFileName();
          // If the installed file already has the target name it is overwritten in place.
          // Otherwise the old file is deleted and the new one added under its installed name.
          if (fileName.equals(installedLicense.file.getFileName()))
          {
            toUpdate.add(license);
          }
          else
          {
            toRemove.add(installedLicense);
            toAdd.add(license);
          }
        }
        else
        {
          toAdd.add(license);
        }
      }
    }

    return new LicenseSync<>(toAdd, toUpdate, toRemove);
  }

  public static void sync(FileTransferMessage message,
                          LicenseSync<? extends IFileInfo> sync)
  {
    if (sync == null || message == null)
    {
      return;
    }

    // Adds and updates are both written as file elements. Deletes are queued after them, by
    // installed path, for the message's file space.
    for (int i = 0; i < sync.toAdd.size(); ++i)
    {
      addFile(message, sync.toAdd.get(i));
    }

    for (int i = 0; i < sync.toUpdate.size(); ++i)
    {
      addFile(message, sync.toUpdate.get(i));
    }

    for (int i = 0; i < sync.toRemove.size(); ++i)
    {
      // A removed entry is deleted by its installed path rather than by its current file name, so
      // the two must match for the right file to go.
      message.addDelete(sync.toRemove.get(i).getInstalledFilePath(message.isNiagara4Space()));
    }
  }

  public static void addLicense(FileTransferMessage message, LicenseInfo license)
  {
    addFile(message, license);
  }

  public static void addCertificate(FileTransferMessage message, CertificateInfo cert)
  {
    addFile(message, cert);
  }

  public static void addFile(FileTransferMessage message, IFileInfo fileInfo)
  {
    FileTransferMessageElement elem = new ByteArrayFileTransferElement(
      fileInfo.getInstalledFilePath(message.isNiagara4Space()), fileInfo.getXmlContent().getBytes(), message.getTargetFileSpace());
    message.addElement(elem);
  }


  public static LicenseSync<CertificateInfo> syncCertificates(CertificateInfo[] current,
                                                              CertificateInfo[] toInstall)
  {
    ArrayList<CertificateInfo> toAdd = new ArrayList<>();
    ArrayList<CertificateInfo> toUpdate = new ArrayList<>();
    ArrayList<CertificateInfo> toRemove = new ArrayList<>();

    HashMap<String, CertificateInfo> installedCerts = new HashMap<>();

    for (CertificateInfo cert : current)
    {
      CertificateInfo loaded = installedCerts.get(cert.vendorCertificate.getVendor());

      if (loaded != null)
      {
        // Duplicate certificates are resolved by later expiration, not by generated time as
        // licenses are.
        if (cert.vendorCertificate.getExpiration() > loaded.vendorCertificate.getExpiration())
        {
          // Remove the loaded one, and keep the one that expires later.
          toRemove.add(loaded);
          installedCerts.put(cert.vendorCertificate.getVendor(), cert);
        }
        else if (loaded.vendorCertificate.getExpiration() > cert.vendorCertificate.getExpiration())
        {
          // Remove this one, since it expires earlier.
          toRemove.add(cert);
        }
        else
        {
          // Both expire at the same time. Keep this one if its file has the
          // expected installed name, otherwise remove it.
          String fileName = cert.file.getFileName();
          // As with licenses, on a tie the copy under its expected installed file name is
          // preferred, otherwise the first one seen.
          if (fileName.equals(cert.getInstalledFileName()))
          {
            // Pick the new certificate.
            toRemove.add(loaded);
            installedCerts.put(cert.vendorCertificate.getVendor(), cert);
          }
          else
          {
            toRemove.add(cert);
          }
        }
      }
      else
      {
        // Put it in the map.
        installedCerts.put(cert.vendorCertificate.getVendor(), cert);
      }
    }

    for (CertificateInfo cert : toInstall)
    {
      CertificateInfo installed = installedCerts.get(cert.vendorCertificate.getVendor());
      if (shouldInstall(cert, installed))
      {
        boolean update = installed != null;
        if (update)
        {
          String fileName = cert.getInstalledFileName();
          // A same-named file is overwritten in place. A differently named installed file is
          // deleted and the new certificate added.
          if (fileName.equals(installed.file.getFileName()))
          {
            toUpdate.add(cert);
          }
          else
          {
            toRemove.add(installed);
            toAdd.add(cert);
          }
        }
        else
        {
          toAdd.add(cert);
        }
      }
    }

    return new LicenseSync<>(toAdd, toUpdate, toRemove);
  }

  public static boolean shouldInstall(LicenseInfo portalLicense, LicenseInfo installedLicense)
  {
    return shouldInstall(portalLicense, installedLicense, LicenseInfo.getLocalBrandFeature());
  }

  public static boolean shouldInstall(LicenseInfo portalLicense, LicenseInfo installedLicense, Feature.Brand brandFeature)
  {
    if (installedLicense == null)
    {
      return true;
    }

    // Brand access is checked only when something is already installed; a new license is accepted
    // without this check.
    if (!portalLicense.allowsWbAccess(brandFeature))
    {
      return false;
    }

    String portalSig = portalLicense.vendorLicense.getSignature();
    String installedSig = installedLicense.vendorLicense.getSignature();
    // A portal license without a signature never replaces an installed one, while an unsigned
    // installed license is always replaced.
    if (portalSig == null)
    {
      return false;
    }
    else if (installedSig == null)
    {
      return true;
    }
    else
    {
      // Differing signatures mean the license is replaced, regardless of which one was generated
      // later.
      return !portalSig.equals(installedSig);
    }
  }

  public static boolean shouldInstall(CertificateInfo portalCert, CertificateInfo installedCert)
  {
    if (installedCert == null)
    {
      return true;
    }

    String portalSig = portalCert.vendorCertificate.getSignature();
    String installedSig = installedCert.vendorCertificate.getSignature();

    // Certificates are compared by signature only, and the portal signature must not be null here.
    return !portalSig.equals(installedSig);
  }

////////////////////////////////////////////////////////////////
// Main
////////////////////////////////////////////////////////////////

  public static void main(String[] args)
  {
    System.out.println("connectivity: " + checkConnectivity());
    try
    {
      // The command-line arguments are used as vendor names. A null result from the portal would
      // fail in the loop and be reported as an error.
      XElem[] certs = getCertificates(args);
      for (int i = 0; i < certs.length; ++i)
      {
        System.out.println("----- " + i + " -----");
        certs[i].dump();
      }
    }
    catch (Exception ex)
    {
      System.err.println("error retrieving certificates from portal");
      ex.printStackTrace();
    }
  }
}
