/*
 * Holds a summary of one vendor's license as a struct with four properties: generated time, expiry
 * time, signature text and version text. Instances are built from license XML, from a parsed
 * VendorLicense or from the constructors. update then keeps whichever data has the later generated
 * time, and asXml writes the data back out. Long.MIN_VALUE marks a missing time and an empty
 * string marks a missing signature or version, and the typed accessors map those markers to and
 * from null.
 */
package com.tridium.platform.license;

import com.tridium.sys.license.LicenseUtil;
import com.tridium.sys.license.dom.VendorLicense;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;

public class BVendorLicenseSummary
  extends BStruct
{
  public BVendorLicenseSummary() {}
  
  public BVendorLicenseSummary(long licenseGenerated, long licenseExpires, String licenseSignature)
  {
    setLicenseGenerated(licenseGenerated);
    setLicenseExpires(licenseExpires);
    setLicenseSignature(licenseSignature);
  }
  
  public BVendorLicenseSummary(long licenseGenerated, long licenseExpires, String licenseSignature, String licenseVersionString)
  {
    setLicenseGenerated(licenseGenerated);
    setLicenseExpires(licenseExpires);
    setLicenseSignature(licenseSignature);
    setLicenseVersionString(licenseVersionString);
  }
  
  /**
   * Reads the generated and expiry times from attributes of the same names, using Long.MIN_VALUE
   * when one is absent. The signature comes from the text of a licenseSignature child element, and
   * the version from the version attribute, which defaults to empty.
   */
  public static BVendorLicenseSummary make(XElem xml) {
    String generatedString = xml.get("licenseGenerated", null);
    long licenseGenerated; if (generatedString == null) {
      licenseGenerated = Long.MIN_VALUE;
    } else licenseGenerated = LicenseUtil.parseDate(generatedString);
    String expiresString = xml.get("licenseExpires", null);
    long licenseExpires; if (expiresString == null) {
      licenseExpires = Long.MIN_VALUE;
    } else { licenseExpires = LicenseUtil.parseDate(expiresString);
    }
    XElem sigElem = xml.elem("licenseSignature");
    String licenseSignature = sigElem == null ? null : sigElem.string();
    
    return new BVendorLicenseSummary(licenseGenerated, licenseExpires, licenseSignature, xml.get("version", ""));
  }
  
  public static BVendorLicenseSummary make(VendorLicense license)
  {
    // A null license yields both times at Long.MIN_VALUE and an empty signature and version, so
    // any license with a later generated time passed to update replaces it.
    return new BVendorLicenseSummary(license == null ? Long.MIN_VALUE : license.getGenerated(), license == null ? Long.MIN_VALUE : license.getExpiration(), license == null ? "" : license.getSignature(), license == null ? "" : license.getVersion().toString());
  }
  
  public String getLicenseSignature()
  {
    // An empty stored string is reported as null, matching setLicenseSignature, which stores null
    // as empty.
    String result = getLicenseSignatureString();
    return result.length() == 0 ? null : result;
  }
  
  public void setLicenseSignature(String val)
  {
    setLicenseSignatureString(val == null ? "" : val);
  }
  
  /**
   * The vendor is not stored; it is the unescaped name of the slot under which this struct sits in
   * its parent, so it only works once the summary has been added to a parent.
   */
  public String getVendor() { return SlotPath.unescape(getPropertyInParent().getName());
  }
  
  public javax.baja.util.Version getLicenseVersion() {
    // An empty version string gives null rather than a Version parsed from empty text.
    return getLicenseVersionString().length() == 0 ? null : new javax.baja.util.Version(getLicenseVersionString());
  }
  
  public void update(VendorLicense license)
  {
    // Replaces all four values only when the incoming generated time is strictly later. For
    // example, a summary still at Long.MIN_VALUE takes any license, while an equal generated time
    // leaves the current data in place. The signature string is copied as is, without the null
    // mapping.
    if (license.getGenerated() > getLicenseGenerated())
    {
      setLicenseGenerated(license.getGenerated());
      setLicenseExpires(license.getExpiration());
      setLicenseSignatureString(license.getSignature());
      setLicenseVersionString(license.getVersion().toString());
    }
  }
  
  public void update(BVendorLicenseSummary summary)
  {
    if (summary.getLicenseGenerated() > getLicenseGenerated())
    {
      setLicenseGenerated(summary.getLicenseGenerated());
      setLicenseExpires(summary.getLicenseExpires());
      setLicenseSignatureString(summary.getLicenseSignatureString());
      setLicenseVersionString(summary.getLicenseVersionString());
    }
  }
  
  public XElem asXml()
  {
    XElem result = new XElem("vendorInfo");
    result.setAttr("vendor", getVendor());
    result.setAttr("version", getLicenseVersionString());
    // Expiry is written only when it is set, and the generated time is not part of this element.
    if (getLicenseExpires() > Long.MIN_VALUE) {
      result.setAttr("licenseExpires", LicenseUtil.formatDate(getLicenseExpires()));
    }
    if (getLicenseSignature() != null) {
      XElem sigElem = new XElem("licenseSignature");
      sigElem.addText(getLicenseSignature());
      result.addContent(sigElem);
    }
    return result;
  }
  






  /**
   * Generation time of the license, defaulting to Long.MIN_VALUE so that update treats an unset
   * summary as older than any license.
   */
  public static final Property licenseGenerated = newProperty(1, Long.MIN_VALUE, null);
  
  public long getLicenseGenerated() { return getLong(licenseGenerated); }
  


  public void setLicenseGenerated(long v) { setLong(licenseGenerated, v, null); }
  



  public static final Property licenseExpires = newProperty(1, Long.MIN_VALUE, null);
  
  public long getLicenseExpires() { return getLong(licenseExpires); }
  


  public void setLicenseExpires(long v) { setLong(licenseExpires, v, null); }
  



  /**
   * Raw signature storage in which the empty string stands for no signature; getLicenseSignature
   * and setLicenseSignature wrap it with null handling.
   */
  public static final Property licenseSignatureString = newProperty(1, "", null);
  
  public String getLicenseSignatureString() { return getString(licenseSignatureString); }
  


  public void setLicenseSignatureString(String v) { setString(licenseSignatureString, v, null); }
  



  /**
   * Version text, empty when unknown; getLicenseVersion parses it on each call.
   */
  public static final Property licenseVersionString = newProperty(1, "", null);
  
  public String getLicenseVersionString() { return getString(licenseVersionString); }
  


  public void setLicenseVersionString(String v) { setString(licenseVersionString, v, null); }
  




  public Type getType() { return TYPE; }
  
  /**
   * Type registered with the framework for this class and returned by getType.
   */
  public static final Type TYPE = Sys.loadType(BVendorLicenseSummary.class);
}
