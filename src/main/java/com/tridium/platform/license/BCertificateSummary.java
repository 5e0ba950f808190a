/*
 * Holds a vendor certificate's vendor name, generation time, expiry time and signature as struct
 * properties, and converts them to and from a "certSummary" XML element. Long.MIN_VALUE in either
 * time means the value is absent. The signature is stored as a string in which an empty value
 * means none, and getCertificateSignature and setCertificateSignature map between that and null.
 * Factories build summaries from XML, a certificate file, VendorCertificate objects or
 * CertificateInfo arrays. The update methods copy another source's times and signature only when
 * that source was generated later.
 */
package com.tridium.platform.license;

import com.tridium.sys.license.LicenseUtil;
import com.tridium.sys.license.dom.VendorCertificate;

import javax.baja.file.BIFile;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;

/**
 * CertificateSummary represents summary information for a vendor certificate.
 *
 */
public class BCertificateSummary extends BStruct
{  
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/


////////////////////////////////////////////////////////////////
// Property "vendor"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code vendor} property.
   * @see #getVendor
   * @see #setVendor
   */
  public static final Property vendor = newProperty(1, "", null);
  
  public String getVendor() { return getString(vendor); }
  
  public void setVendor(String v) { setString(vendor, v, null); }

////////////////////////////////////////////////////////////////
// Property "certificateGenerated"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code certificateGenerated} property.
   * @see #getCertificateGenerated
   * @see #setCertificateGenerated
   */
  public static final Property certificateGenerated = newProperty(1, Long.MIN_VALUE, null);
  
  public long getCertificateGenerated() { return getLong(certificateGenerated); }
  
  public void setCertificateGenerated(long v) { setLong(certificateGenerated, v, null); }

////////////////////////////////////////////////////////////////
// Property "certificateExpires"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code certificateExpires} property.
   * @see #getCertificateExpires
   * @see #setCertificateExpires
   */
  public static final Property certificateExpires = newProperty(1, Long.MIN_VALUE, null);
  
  public long getCertificateExpires() { return getLong(certificateExpires); }
  
  public void setCertificateExpires(long v) { setLong(certificateExpires, v, null); }

////////////////////////////////////////////////////////////////
// Property "certificateSignatureString"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code certificateSignatureString} property.
   * @see #getCertificateSignatureString
   * @see #setCertificateSignatureString
   */
  public static final Property certificateSignatureString = newProperty(1, "", null);
  
  public String getCertificateSignatureString() { return getString(certificateSignatureString); }
  
  public void setCertificateSignatureString(String v) { setString(certificateSignatureString, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  
  /**
   * The default {@link Type} for this {@link BValue}.
   */
  public static final Type TYPE = Sys.loadType(BCertificateSummary.class);
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  public BCertificateSummary()
  {
  }
  
  /**
   * Each property is set through its setter, and the signature goes through
   * setCertificateSignature so that a null argument is stored as an empty string.
   */
  public BCertificateSummary(String vendor, long certificateGenerated, long certificateExpires, String certificateSignature)
  {
    setVendor(vendor);
    setCertificateGenerated(certificateGenerated);
    setCertificateExpires(certificateExpires);
    setCertificateSignature(certificateSignature);
  }
  
////////////////////////////////////////////////////////////////
// Convenience Factories
////////////////////////////////////////////////////////////////
  
  public static BCertificateSummary make(XElem xml)
  {
    // A missing certGenerated attribute becomes the Long.MIN_VALUE sentinel. asXml then leaves
    // that attribute out, so the summary converts back to the same XML without it.
    String generatedString = xml.get("certGenerated", null);
    long certGenerated;
    if (generatedString == null)
    {
      certGenerated = Long.MIN_VALUE;
    }
    else
    {
      certGenerated = LicenseUtil.parseDate(generatedString);
    }
    
    // The expiry time follows the same rule: a missing attribute becomes Long.MIN_VALUE.
    String expiresString = xml.get("certExpires", null);
    long certExpires;
    if (expiresString == null)
    {
      certExpires = Long.MIN_VALUE;
    }
    else
    {
      certExpires = LicenseUtil.parseDate(expiresString);
    }
    
    // The signature is read from the text of a child element rather than from an attribute, and it
    // stays null when that element is absent.
    XElem sigElem = xml.elem("certSignature");
    String certSignature = sigElem == null ? null : sigElem.string();
    
    return new BCertificateSummary(xml.get("vendor"), certGenerated, certExpires, certSignature);
  }
  
  public static BCertificateSummary makeEmpty(String vendorName)
  {
    // Both times are Long.MIN_VALUE and there is no signature, so isEmpty returns true for the
    // result.
    return new BCertificateSummary(vendorName, Long.MIN_VALUE, Long.MIN_VALUE, null);
  }
  
  public boolean isEmpty()
  {
    // Only the generation time is checked, so a summary with an expiry time but no generation time
    // still counts as empty.
    return getCertificateGenerated() == Long.MIN_VALUE;
  }
  
  public static BCertificateSummary make(BIFile file) throws Exception
  {
    // The file is parsed into a VendorCertificate first, and its fields are then copied by
    // make(VendorCertificate).
    return make(VendorCertificate.make(file));
  }

  public static BCertificateSummary make(VendorCertificate cert)
  {
    return new BCertificateSummary(
      cert.getVendor(),
      cert.getGenerated(),
      cert.getExpiration(),
      cert.getSignature());
  }

  public static BCertificateSummary[] make(CertificateInfo[] certs)
  {
    // Builds one summary per entry, in the same order. An empty input gives an empty array.
    BCertificateSummary[] result = new BCertificateSummary[certs.length];
    for (int i = 0; i < certs.length; i++)
    {
      result[i] = make(certs[i].vendorCertificate);
    }
    return result;
  }
  
  public static BCertificateSummary[] make(VendorCertificate[] certs)
  {
    BCertificateSummary[] result = new BCertificateSummary[certs.length];
    for (int i = 0; i < certs.length; i++)
    {
      result[i] = make(certs[i]);
    }
    return result;
  }

////////////////////////////////////////////////////////////////
// certificateSignature
////////////////////////////////////////////////////////////////
  
  /**
   * Get the certificateSignature
   * <p>
   * null if not present
   */
  public String getCertificateSignature()
  {
    String result = getCertificateSignatureString();
    // An empty stored string is reported as null, matching the setter below.
    return result.length() == 0 ? null : result;
  }
  
  /**
   * Set the certificateSignature
   * <p>
   * null if not present
   */
  public void setCertificateSignature(String value)
  {
    setCertificateSignatureString(value == null ? "" : value);
  }

////////////////////////////////////////////////////////////////
// update
////////////////////////////////////////////////////////////////
  
  public void update(VendorCertificate cert)
  {
    // The comparison is strict. A stored Long.MIN_VALUE is replaced by any real time, while an
    // equal time keeps the current values. The vendor is never changed.
    if (cert.getGenerated() > getCertificateGenerated())
    {
      setCertificateGenerated(cert.getGenerated());
      setCertificateExpires(cert.getExpiration());
      setCertificateSignatureString(cert.getSignature());
    }
  }
  
  public void update(BCertificateSummary summary)
  {
    // The same strict rule applies. For example, a stored time of 100 is replaced by a summary
    // generated at 200 but not by one generated at 100.
    if (summary.getCertificateGenerated() > getCertificateGenerated())
    {
      setCertificateGenerated(summary.getCertificateGenerated());
      setCertificateExpires(summary.getCertificateExpires());
      setCertificateSignatureString(summary.getCertificateSignatureString());
    }
  }
  
////////////////////////////////////////////////////////////////
// asXml
////////////////////////////////////////////////////////////////
  
  public XElem asXml()
  {
    XElem result = new XElem("certSummary");
    result.setAttr("vendor", getVendor());
    // Any value other than the Long.MIN_VALUE sentinel is written, so absent times produce no
    // attribute.
    if (getCertificateGenerated() > Long.MIN_VALUE)
    {
      result.setAttr("certGenerated", LicenseUtil.formatDate(getCertificateGenerated()));
    }
    
    if (getCertificateExpires() > Long.MIN_VALUE)
    {
      result.setAttr("certExpires", LicenseUtil.formatDate(getCertificateExpires()));
    }
    
    // The signature is written as the text of a child element, the same form that make(XElem)
    // reads back.
    if (getCertificateSignature() != null)
    {
      XElem sigElem = new XElem("certSignature");
      sigElem.addText(getCertificateSignature());
      result.addContent(sigElem);
    }
    
    return result;
  }
}
