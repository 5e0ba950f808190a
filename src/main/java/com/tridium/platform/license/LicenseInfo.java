/*
 * Wraps a parsed vendor license together with the file it came from, if any, and derives expiry
 * checks, brand-based access decisions, installed file names and paths, and XML and display
 * summaries from it. The static make overloads and listLocal build instances from files, XML
 * elements or already parsed licenses. The XElem-based constructors also cache an encoding of the
 * license with its signature element removed, and getEncodedLicense falls back to re-reading the
 * backing file when that cache is empty. getLocalBrandFeature ties the running brand id and host
 * id to an installed license, and the allowsLocal methods check a license against that brand.
 */
package com.tridium.platform.license;

import com.tridium.file.types.text.BLicenseFile;
import com.tridium.platform.SystemFilePaths;
import com.tridium.sys.Nre;
import com.tridium.sys.license.Brand;
import com.tridium.sys.license.LicenseUtil;
import com.tridium.sys.license.dom.Feature;
import com.tridium.sys.license.dom.VendorLicense;
import com.tridium.util.TimeFormat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Optional;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.util.LexiconText;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

public class LicenseInfo implements IFileInfo
{
  /**
   * Null input gives an empty array, and otherwise there is one instance per file in the same
   * order. The first file that fails to parse aborts the whole call with its exception.
   */
  public static LicenseInfo[] make(BIFile[] files) throws Exception
  {
    if (files == null)
    {
      return new LicenseInfo[0];
    }

    LicenseInfo[] result = new LicenseInfo[files.length];
    for (int i=0; i<files.length; ++i)
    {
      result[i] = new LicenseInfo(files[i]);
    }

    return result;
  }

  public static LicenseInfo[] make(XElem[] licenses) throws Exception
  {
    if (licenses == null)
    {
      return new LicenseInfo[0];
    }

    LicenseInfo[] infos = new LicenseInfo[licenses.length];
    for (int i=0; i<licenses.length; ++i)
    {
      infos[i] = new LicenseInfo(licenses[i]);
    }

    return infos;
  }

  /**
   * These instances get no backing file and no cached encoding, so getEncodedLicense returns empty
   * for them.
   */
  public static LicenseInfo[] make(VendorLicense[] licenses) throws Exception
  {
    if (licenses == null)
    {
      return new LicenseInfo[0];
    }

    LicenseInfo[] result = new LicenseInfo[licenses.length];
    for (int i=0; i<licenses.length; ++i)
    {
      result[i] = new LicenseInfo(licenses[i], null);
    }

    return result;
  }

  public static LicenseInfo[] listLocal()
  {
    Array<LicenseInfo> result = new Array<>(LicenseInfo.class);
    BDirectory licenseDir = (BDirectory)BFileSystem.INSTANCE.findFile(SystemFilePaths.getLicensesDirPath(true));
    for (BIFile kid : licenseDir.listFiles())
    {
      // Only BLicenseFile children are parsed. A file that fails to parse has its stack trace
      // printed and is left out, so the result can be shorter than the directory listing.
      if (kid instanceof BLicenseFile)
      {
        try
        {
          result.add(new LicenseInfo(kid));
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }

    return result.trim();
  }

  /**
   * Get locally installed BrandFeature.
   */
  public static Feature.Brand getLocalBrandFeature()
  {
    // no local brand feature when running remotely
    if (Nre.bootEnv.isRemote())
    {
      // Returns null when the boot environment is remote.
      return null;
    }

    // get localhost running brand
    String localBrandId = Brand.getBrandId();
    if (localBrandId == null)
    {
      return null;
    }

    // search through the installed licenses for a match
    for (LicenseInfo file : listLocal())
    {
      // A license matches only if it is bound to this host's id and names the running brand. The
      // first match in listing order wins.
      if (file.vendorLicense.getHostId().equals(Sys.getHostId()) && localBrandId.equals(file.getBrand()))
      {
        return file.vendorLicense.getBrandFeature();
      }
    }

    // no brand
    return null;
  }

  /**
   * Null input gives 0, and each license not expired at the given time adds one.
   */
  public static int countActiveLicenses(LicenseInfo[] licenses, BAbsTime time)
  {
    if (licenses == null)
    {
      return 0;
    }

    int active = 0;
    for (LicenseInfo license : licenses)
    {
      if (!license.isExpired(time))
      {
        active++;
      }
    }

    return active;
  }

  public LicenseInfo(XElem license) throws Exception
  {
    this(license, null);
  }

  public LicenseInfo(BIFile file) throws Exception
  {
    // Parsing with true lets the parser close the file's stream, and the file is kept as the
    // backing file.
    this(XParser.make(file.getInputStream()).parse(true), file);
  }

  public LicenseInfo(XElem license, BIFile file) throws Exception
  {
    // The file name, or "LicenseInfo" when there is no file, is handed to VendorLicense.make along
    // with the element.
    this(VendorLicense.make(file == null ? "LicenseInfo" : file.getFileName(), license), file);
    // The signature is removed from a deep copy so the caller's element is left unchanged, and an
    // unsigned element is encoded as is.
    XElem withoutSignature = license;
    if (withoutSignature.elem("signature") != null)
    {
      withoutSignature = license.deepcopy();
      withoutSignature.removeContent(withoutSignature.elem("signature"));
    }
    // Caching the encoding here means getEncodedLicense need not re-read the file.
    encoded = Optional.of(LicenseUtil.encode(withoutSignature));
  }

  public LicenseInfo(VendorLicense vendorLicense, BIFile file)
  {
    this.vendorLicense = vendorLicense;
    this.file = file;
  }

  public LicenseInfo(InputStream contentStream) throws Exception
  {
    this(contentStream, true);
  }

  /**
   * The close flag decides whether the parser closes the stream, and no backing file is set.
   */
  public LicenseInfo(InputStream contentStream, boolean close) throws Exception
  {
    this(XParser.make(contentStream).parse(close), null);
  }

  public boolean isExpired()
  {
    return isExpired(BAbsTime.now());
  }

  public boolean isExpired(BAbsTime time)
  {
    // An expiration of 0 never expires. Otherwise the license counts as expired only when its
    // expiration millis are strictly below the given time: with expiration 1000, time 1000 is not
    // expired and time 1001 is.
    return vendorLicense.getExpiration() != 0 && vendorLicense.getExpiration() < time.getMillis();
  }

  public String getBrand()
  {
    return vendorLicense.getBrandId();
  }

  public boolean allowsLocalWbAccess()
  {
    // getLocalBrandFeature returns null when running remotely or when no installed license
    // matches, and a null brand makes the check pass.
    return allowsWbAccess(getLocalBrandFeature());
  }

  public boolean allowsLocalStationAccess()
  {
    return allowsStationAccess(getLocalBrandFeature());
  }

  /**
   * Access needs agreement both ways. This license's wb-in list must accept checkBrand's id, and
   * checkBrand's wb-out list must accept this license's brand id. If either brand feature is null,
   * access is allowed.
   */
  public boolean allowsWbAccess(Feature.Brand checkBrand)
  {
    Feature.Brand against = vendorLicense.getBrandFeature();
    boolean result;

    if (checkBrand == null || against == null)
    {
      //null matches anything
      result = true;
    }
    else
    {
      //our brand accepts checkBrand as incoming?
      Brand.AcceptList inCheck = new Brand.AcceptList("accept.wb.in", against.getWbIn());
      result =  inCheck.accept(checkBrand.getBrandId());

      //checkBrand must accept our brand as outgoing
      Brand.AcceptList outCheck = new Brand.AcceptList("accept.wb.out", checkBrand.getWbOut());
      result = result && outCheck.accept(against.getBrandId());
    }

    return result;
  }

  /**
   * This uses the same two-way rule as allowsWbAccess, but with the station-in and station-out
   * accept lists.
   */
  public boolean allowsStationAccess(Feature.Brand checkBrand)
  {
    Feature.Brand against = vendorLicense.getBrandFeature();
    boolean result;

    if (checkBrand == null || against == null)
    {
      //null matches anything
      result = true;
    }
    else
    {
      //our brand accepts checkBrand as incoming?
      Brand.AcceptList inCheck = new Brand.AcceptList("accept.station.in", against.getStationIn());
      result =  inCheck.accept(checkBrand.getBrandId());

      //checkBrand must accept our brand as outgoing
      Brand.AcceptList outCheck = new Brand.AcceptList("accept.station.out", checkBrand.getStationOut());
      result = result && outCheck.accept(against.getBrandId());
    }

    return result;
  }


////////////////////////////////////////////////////////////////
//XmlContent
////////////////////////////////////////////////////////////////

  public String getInstalledFileName()
  {
    return getBaseName() + ".license";
  }

  /**
   * Uses the brand id passed through TextUtil.capitalize, or the vendor when the license has no
   * brand. getInstalledFileName appends ".license" to this.
   */
  public String getBaseName()
  {
    String brand = vendorLicense.getBrandId();

    if (brand != null)
    {
      return TextUtil.capitalize(brand);
    }
    else
    {
      return TextUtil.capitalize(vendorLicense.getVendor());
    }
  }

  public String getXmlContent()
  {
    try
    {
      // The saved bytes are turned into a String with the platform default charset.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      vendorLicense.save(bytes);
      return bytes.toString();
    }
    catch (RuntimeException re)
    {
      // Runtime exceptions pass through unchanged, and checked ones are wrapped in
      // BajaRuntimeException.
      throw re;
    }
    catch (Exception e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  /**
   * Returns the cached encoding when there is one. Otherwise a file-backed instance re-parses its
   * file and encodes it without the signature, and this result is not cached. Instances with
   * neither give empty.
   */
  public Optional<byte[]> getEncodedLicense() throws Exception
  {
    if (encoded.isPresent())
    {
      return encoded;
    }
    if (file == null)
    {
      return Optional.empty();
    }
    XElem withoutSignature = XParser.make(file.getInputStream()).parse(true);
    if (withoutSignature.elem("signature") != null)
    {
      withoutSignature = withoutSignature.deepcopy();
      withoutSignature.removeContent(withoutSignature.elem("signature"));
    }
    return Optional.of(LicenseUtil.encode(withoutSignature));
  }

  public String getXmlSummary()
  {
    return getXmlSummary(vendorLicense);
  }

  /**
   * Builds one self-closing licenseSummary element with values appended verbatim. The brand
   * attribute is omitted when the license has no brand id.
   */
  public static String getXmlSummary(VendorLicense license)
  {
    StringBuilder result = new StringBuilder();

    result.append("<licenseSummary ");
    result.append("hostid=\"").append(license.getHostId()).append("\" ");
    result.append("vendor=\"").append(license.getVendor()).append("\" ");

    String brand = license.getBrandId();
    if (brand != null)
    {
      result.append("brand=\"").append(brand).append("\" ");
    }

    result.append("expiration=\"").append(license.getExpiration()).append("\" ");
    result.append("signature=\"").append(license.getSignature()).append("\"/>");

    return result.toString();
  }

  public FilePath getInstalledFilePath(boolean forNiagara4)
  {
    // forNiagara4 selects which licenses directory path is used, and the installed file name is
    // merged onto it.
    return SystemFilePaths.getLicensesDirPath(forNiagara4).merge(getInstalledFileName());
  }

  public void write(OutputStream out) throws Exception
  {
    write(out, true);
  }

  public void write(OutputStream out, boolean close) throws Exception
  {
    // The close flag is passed on to save along with the stream.
    vendorLicense.save(out, close);
  }

////////////////////////////////////////////////////////////////
// String processing
////////////////////////////////////////////////////////////////

  public String toString()
  {
    return toString(null);
  }

  public static String getSummaryText(VendorLicense vendorLicense, Context cx)
  {
    // Names the file from the license name rather than the brand or vendor.
    return getSummaryText(vendorLicense.getLicenseName() + ".license", vendorLicense, cx);
  }

  public String toString(Context cx)
  {
    // The backing file's own name is used only when it is a BLicenseFile, and the derived
    // installed name is used otherwise.
    String fileName =
      file != null && file instanceof BLicenseFile ?
          file.getFileName() :
        getInstalledFileName();

    return getSummaryText(fileName, vendorLicense, cx);
  }

  public static String getSummaryText(String fileName, VendorLicense vendorLicense, Context cx)
  {
    // Long.MAX_VALUE selects the never-expires format with three arguments: file name, vendor and
    // version. Any other expiration, including 0, uses the default format with a formatted date as
    // the fourth argument.
    if (vendorLicense.getExpiration() == Long.MAX_VALUE)
    {
      return neverExpiresFmt.getText(
        cx,
        new Object[]
        {
          fileName, vendorLicense.getVendor(), vendorLicense.getVersion()
        }
        );
    }
    else
    {
      return defaultFmt.getText(
        cx,
        new Object[]
        {
          fileName,
          vendorLicense.getVendor(),
          vendorLicense.getVersion(),
          LicenseUtil.formatDate(vendorLicense.getExpiration())
        }
        );
    }
  }

  public String formatExpirationDate(Context cx)
  {
    return formatExpirationDate(vendorLicense.getExpiration(), cx);
  }

  public static String formatExpirationDate(long timestamp, Context cx)
  {
    // Long.MAX_VALUE is the same never-expires marker used by getSummaryText.
    return
      timestamp == Long.MAX_VALUE ?
        expirationDateNever.getText(cx) :
        TimeFormat.formatDate(BAbsTime.make(timestamp), cx);
  }
  @Override
  public BIFile getFile()
  {
    return file;
  }

  public VendorLicense vendorLicense;
  /**
   * Set only by the XElem-based constructors, and empty for instances built any other way.
   */
  public Optional<byte[]> encoded = Optional.empty();
  /**
   * Null for instances that were not read from a file.
   */
  public BIFile file = null;

  private static LexiconText neverExpiresFmt = LexiconText.make("platform", "LicenseInfo.neverExpiresFormat");
  private static LexiconText defaultFmt = LexiconText.make("platform", "LicenseInfo.format");

  private static LexiconText expirationDateNever = LexiconText.make("platform", "LicenseInfo.expirationDate.never");
}
