// Stand-in for the runtime's licence file model (com.tridium.sys.license.dom): a vendor's licensing
// certificate, read from its XML element:
//   <certificate vendor= generated= expiration= subjectDN= issuerDN=>
//     <publicKey>base64 X.509</publicKey> <signature>base64</signature> </certificate>
package com.tridium.sys.license.dom;

import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.file.BIFile;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;
import javax.baja.xml.XWriter;

import com.tridium.sys.license.LicenseUtil;

public class VendorCertificate
{
  private VendorCertificate(String source, XElem elem)
    throws Exception
  {
    if (!elem.name().equals("certificate") || elem.get("vendor", null) == null) throw new Exception(source + ": not a certificate");
    this.source = source;
    this.elem = elem;
  }

  public static VendorCertificate make(String name, XElem elem) throws Exception { return new VendorCertificate(name, elem); }

  public static VendorCertificate make(String name, InputStream in, boolean close)
    throws Exception
  {
    return make(name, XParser.make(in).parse(close));
  }

  public static VendorCertificate make(BIFile file)
    throws Exception
  {
    try (InputStream in = file.getInputStream()) { return make(file.getFileName(), XParser.make(in).parse()); }
  }

  public String getSource() { return source; }
  public String getVendor() { return elem.get("vendor"); }
  public long getGenerated() { return LicenseUtil.parseDate(elem.get("generated", "1970-01-01")); }
  public long getExpiration() { return LicenseUtil.parseDate(elem.get("expiration", "never")); }
  public String getSubjectDN() { return elem.get("subjectDN", ""); }
  public String getIssuerDN() { return elem.get("issuerDN", ""); }
  public String getPublicKey() { return text("publicKey"); }
  public String getSignature() { return text("signature"); }
  public String getInstalledFileName() { String v = getVendor(); return (v.isEmpty() ? v : Character.toUpperCase(v.charAt(0)) + v.substring(1)) + ".certificate"; }

  private String text(String name) { XElem e = elem.elem(name); return e == null ? "" : e.string().trim(); }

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

  private final String source;
  private final XElem elem;
}
