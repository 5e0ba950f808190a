// Stand-in for the runtime's licence file model (com.tridium.sys.license.dom): one vendor's licence
// for one host, read from its XML element:
//   <license vendor= hostId= brandId= version= generated= expiration=
//            [maintenanceExpiration=] [unreleasedSwAccessExpiration=]>
//     <feature name=.../>...  <signature>base64</signature>  </license>
// Dates are those of LicenseUtil ("yyyy-MM-dd" or "never").
package com.tridium.sys.license.dom;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Optional;

import javax.baja.file.BIFile;
import javax.baja.util.Version;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;
import javax.baja.xml.XWriter;

import com.tridium.sys.license.LicenseUtil;

public class VendorLicense
{
  protected VendorLicense() {}

  public static VendorLicense make(String name, XElem elem)
    throws Exception
  {
    VendorLicense l = new VendorLicense();
    l.load(name, elem);
    return l;
  }

  public static VendorLicense make(String name, InputStream in) throws Exception { return make(name, in, true); }

  public static VendorLicense make(String name, InputStream in, boolean close)
    throws Exception
  {
    return make(name, XParser.make(in).parse(close));
  }

  public static VendorLicense make(BIFile file)
    throws Exception
  {
    try (InputStream in = file.getInputStream()) { return make(file.getFileName(), in, false); }
  }

  /** Read the licence from its element; the name is where it came from (a file name). */
  public void load(String name, XElem elem)
    throws Exception
  {
    if (!elem.name().equals("license")) throw new Exception(name + ": not a license");
    if (elem.get("vendor", null) == null || elem.get("hostId", null) == null) throw new Exception(name + ": license without vendor or hostId");
    this.source = name;
    this.elem = elem;
  }

  public String getSource() { return source; }
  public String getVendor() { return elem.get("vendor"); }
  public String getHostId() { return elem.get("hostId"); }
  public String getBrandId() { return elem.get("brandId", null); }
  public Version getVersion() { return new Version(elem.get("version", "0")); }
  public long getGenerated() { return LicenseUtil.parseDate(elem.get("generated", "1970-01-01")); }
  public long getExpiration() { return LicenseUtil.parseDate(elem.get("expiration", "never")); }
  public Optional<Long> getMaintenanceExpiration() { return LicenseUtil.getDateAttributeValue(elem, "maintenanceExpiration"); }
  public Optional<Long> getUnreleasedSwAccessExpiration() { return LicenseUtil.getDateAttributeValue(elem, "unreleasedSwAccessExpiration"); }
  public boolean isExpired(long now) { return getExpiration() < now; }

  public String getSignature()
  {
    XElem s = elem.elem("signature");
    return s == null ? "" : s.string().trim();
  }

  /** The licence's name: its brand (or vendor) capitalized. */
  public String getLicenseName()
  {
    String n = getBrandId() != null ? getBrandId() : getVendor();
    return n.isEmpty() ? n : Character.toUpperCase(n.charAt(0)) + n.substring(1);
  }

  public String getInstalledFileName() { return getLicenseName() + ".license"; }

  /** The feature of that name, or null when the licence has none. */
  public Feature getFeature(String name)
  {
    for (XElem f : elem.elems("feature"))
      if (name.equals(f.get("name", null))) return Feature.make(f);
    return null;
  }

  public Feature.Brand getBrandFeature() { Feature f = getFeature("brand"); return f instanceof Feature.Brand ? (Feature.Brand)f : null; }

  public XElem getElement() { return elem; }

  public void save(OutputStream out) throws Exception { save(out, true); }

  public void save(OutputStream out, boolean close)
    throws Exception
  {
    XWriter w = new XWriter(out);
    w.w("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    elem.write(w);
    w.flush();
    if (close) out.close();
  }

  @Override
  public String toString() { return getHostId() + "/" + getLicenseName(); }

  private String source;
  private XElem elem;
}
