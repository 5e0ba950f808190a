/*
 * Wraps one vendor certificate, built from an XML element, a certificate file, a stream or an
 * already parsed VendorCertificate. It gives the certificate's install name and path, its XML, an
 * XML summary and localized summary text, and two signature checks. The XML routes parse to an
 * XElem, build a VendorCertificate from it and cache the certificate's encoding with its signature
 * element removed. The VendorCertificate route leaves that cache empty, so getEncodedCertificate
 * then reparses the backing file, if there is one. verify checks a license against this
 * certificate's public key, and verifyCertificate checks the certificate's own signature.
 */
package com.tridium.platform.license;

import com.tridium.file.types.text.BCertificateFile;
import com.tridium.platform.SystemFilePaths;
import com.tridium.sys.license.LicenseUtil;
import com.tridium.sys.license.dom.VendorCertificate;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.util.LexiconText;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

public class CertificateInfo
  implements IFileInfo
{
  public static CertificateInfo[] make(BIFile[] files)
    throws Exception
  {
    // A null array gives an empty result. A file that fails to parse throws, and that aborts the
    // whole batch.
    if (files == null) { return new CertificateInfo[0];
    }
    CertificateInfo[] result = new CertificateInfo[files.length];
    for (int i = 0; i < files.length; i++) {
      result[i] = new CertificateInfo(files[i]);
    }
    return result;
  }
  
  public static CertificateInfo[] make(XElem[] certs) throws Exception
  {
    if (certs == null) { return new CertificateInfo[0];
    }
    CertificateInfo[] result = new CertificateInfo[certs.length];
    for (int i = 0; i < certs.length; i++) {
      result[i] = new CertificateInfo(certs[i]);
    }
    return result;
  }
  
  /**
   * Instances made here have no file and no cached encoding, so getEncodedCertificate returns
   * empty for them.
   */
  public static CertificateInfo[] make(VendorCertificate[] certs)
    throws Exception
  {
    if (certs == null) { return new CertificateInfo[0];
    }
    CertificateInfo[] result = new CertificateInfo[certs.length];
    for (int i = 0; i < certs.length; i++) {
      result[i] = new CertificateInfo(certs[i], null);
    }
    return result;
  }
  
  public static CertificateInfo[] listLocal() {
    List<CertificateInfo> result = new ArrayList();
    BDirectory certsDir = (BDirectory)BFileSystem.INSTANCE
      .findFile(SystemFilePaths.getCertificatesDirPath(true));
    for (BIFile file : certsDir.listFiles())
    {
      // Only certificate files in the certificates directory are wrapped. One that fails to load
      // is printed and skipped, so the other files are still listed.
      if ((file instanceof BCertificateFile)) {
        try
        {
          result.add(new CertificateInfo(file));
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    return result.toArray(new CertificateInfo[result.size()]);
  }
  



  public CertificateInfo(XElem certificate)
    throws Exception
  {
    this(certificate, null);
  }
  



  public CertificateInfo(BIFile file)
    throws Exception
  {
    // The file's stream is parsed with close set to true, the same flag the stream constructor
    // passes on.
    this(
      XParser.make(file.getInputStream()).parse(true), file);
  }
  


  public CertificateInfo(XElem certificate, BIFile file)
    throws Exception
  {
    // The file name, or the fixed label when there is no file, is the name handed to
    // VendorCertificate.make along with the element.
    this(
      VendorCertificate.make(file == null ? "CertificateInfo" : file.getFileName(), certificate), file);
    

    // The signature is removed from a deep copy so the caller's element keeps it. The signed
    // content is this encoding without the signature, which is what verifyCertificate checks.
    XElem withoutSignature = certificate;
    if (withoutSignature.elem("signature") != null) {
      withoutSignature = certificate
        .deepcopy();
      withoutSignature.removeContent(withoutSignature
        .elem("signature"));
    }
    encoded = Optional.of(LicenseUtil.encode(withoutSignature));
  }
  



  public CertificateInfo(VendorCertificate vendorCertificate, BIFile file)
  {
    this.vendorCertificate = vendorCertificate;
    this.file = file;
  }
  

  public CertificateInfo(InputStream contentStream)
    throws Exception
  {
    this(contentStream, true);
  }
  



  public CertificateInfo(InputStream contentStream, boolean close)
    throws Exception
  {
    this(XParser.make(contentStream).parse(close), null);
  }
  



  public String getInstalledFileName()
  {
    // For a vendor "acme" this gives "Acme.certificate".
    return TextUtil.capitalize(vendorCertificate.getVendor()) + ".certificate";
  }
  



  public String getXmlContent()
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      vendorCertificate.save(bytes);
      // Converts the saved bytes with the platform default charset.
      return bytes.toString();
    } catch (RuntimeException re) {
      throw re;
    } catch (Exception e) {
      // Runtime exceptions pass through unchanged, and checked ones from save are wrapped in
      // BajaRuntimeException.
      throw new BajaRuntimeException(e);
    }
  }
  



  public String getXmlSummary()
  {
    return getXmlSummary(vendorCertificate);
  }
  



  public static String getXmlSummary(VendorCertificate cert)
  {
    // Values are inserted without XML escaping, and the expiration appears as a raw long.
    return String.format("<certificateSummary vendor=\"%s\" expiration=\"%s\" signature=\"%s\"/>", new Object[] { cert
    
      .getVendor(), Long.valueOf(cert.getExpiration()), cert.getSignature() });
  }
  



  public Optional<byte[]> getEncodedCertificate()
    throws Exception
  {
    // The cached encoding wins. Otherwise the file is reparsed and stripped of its signature on
    // each call, and the result is not cached.
    if (encoded.isPresent()) { return encoded;
    }
    if (file == null) return Optional.empty();
    XElem withoutSignature = XParser.make(file.getInputStream()).parse(true);
    if (withoutSignature.elem("signature") != null) {
      withoutSignature = withoutSignature
        .deepcopy();
      withoutSignature.removeContent(withoutSignature
        .elem("signature"));
    }
    return Optional.of(LicenseUtil.encode(withoutSignature));
  }
  



  public FilePath getInstalledFilePath(boolean forNiagara4)
  {
    return SystemFilePaths.getCertificatesDirPath(true).merge(getInstalledFileName());
  }
  


  public void write(OutputStream out)
    throws Exception
  {
    write(out, true);
  }
  

  public void write(OutputStream out, boolean close)
    throws Exception
  {
    vendorCertificate.save(out, close);
  }
  

  public String toString()
  {
    return toString(null);
  }
  
  public static String getSummaryText(VendorCertificate vendorCert, Context cx) {
    return getSummaryText(vendorCert.getVendor() + ".certificate", vendorCert, cx);
  }
  

  public String toString(Context cx)
  {
    // The backing file's name is used only when it is a certificate file. Otherwise the derived
    // install name is used.
    String fileName = (file == null) || 
      (!(file instanceof BCertificateFile)) ? getInstalledFileName() : file
      .getFileName();
    return getSummaryText(fileName, vendorCertificate, cx);
  }
  
  public static String getSummaryText(String fileName, VendorCertificate vendorCert, Context cx) {
    // An expiration of Long.MAX_VALUE means the certificate never expires, so the format without a
    // date is used.
    if (vendorCert.getExpiration() == Long.MAX_VALUE) {
      return neverExpiresFmt.getText(cx, new Object[] { fileName, vendorCert.getVendor() });
    }
    return defaultFmt.getText(cx, new Object[] { fileName, vendorCert
      .getVendor(), LicenseUtil
      .formatDate(vendorCert.getExpiration()) });
  }
  



  public boolean verify(LicenseInfo license)
  {
    try
    {
      // The license's encoding and MIME Base64 signature are checked against this certificate's
      // decoded public key. A missing encoding, bad Base64 or a verifier error all give false.
      return LicenseUtil.verify(license.getEncodedLicense().get(), 
        Base64.getMimeDecoder().decode(license.vendorLicense
        .getSignature()), 
        Base64.getMimeDecoder().decode(vendorCertificate.getPublicKey()));
    } catch (Exception e) {}
    return false;
  }
  


  public boolean verifyCertificate()
  {
    try
    {
      // An empty encoding makes get() throw NoSuchElementException, which is caught here, so the
      // method returns false.
      return LicenseUtil.verify(
        getEncodedCertificate().get(), 
        Base64.getMimeDecoder()
        .decode(vendorCertificate.getSignature()));
    } catch (Exception e) {}
    return false;
  }
  


  public BIFile getFile()
  {
    return file;
  }
  
  /**
   * Public and mutable. It is filled only by the XElem constructor.
   */
  public Optional<byte[]> encoded = Optional.empty();
  

  public VendorCertificate vendorCertificate;
  
  public BIFile file;
  
  /**
   * Used when the expiration is Long.MAX_VALUE, with the file name and vendor as arguments.
   */
  private static LexiconText neverExpiresFmt = LexiconText.make("platform", "CertificateInfo.neverExpiresFormat");
  
  /**
   * Used otherwise, with the file name, the vendor and the formatted expiration date.
   */
  private static LexiconText defaultFmt = LexiconText.make("platform", "CertificateInfo.format");
}
