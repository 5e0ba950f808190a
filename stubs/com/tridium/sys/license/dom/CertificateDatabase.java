// Stand-in for the runtime's licence database (com.tridium.sys.license.dom): the vendors' licensing
// certificates this installation keeps, as .certificate files under its certificates folder.
package com.tridium.sys.license.dom;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.baja.file.BFileSystem;
import javax.baja.file.FilePath;

public class CertificateDatabase
{
  public static final FilePath CERTS_PATH = new FilePath("!security/licenses/certificates");
  public static final CertificateDatabase LOCAL_INSTANCE = new CertificateDatabase();

  private File dir() { return BFileSystem.INSTANCE.pathToLocalFile(CERTS_PATH); }

  public synchronized VendorCertificate[] getCertificates()
  {
    List<VendorCertificate> result = new ArrayList<>();
    File[] kids = dir().listFiles();
    if (kids != null)
      for (File f : kids)
        if (f.getName().endsWith(".certificate"))
          try (java.io.FileInputStream in = new java.io.FileInputStream(f)) { result.add(VendorCertificate.make(f.getName(), javax.baja.xml.XParser.make(in).parse())); }
          catch (Exception e) { /* not a certificate: skipped */ }
    return result.toArray(new VendorCertificate[0]);
  }

  public VendorCertificate getCertificate(String vendor)
  {
    for (VendorCertificate c : getCertificates()) if (c.getVendor().equalsIgnoreCase(vendor)) return c;
    return null;
  }

  /** Keep the certificate unless an as new or newer one of its vendor is kept; true if kept. */
  public synchronized boolean add(VendorCertificate cert)
    throws Exception
  {
    VendorCertificate old = getCertificate(cert.getVendor());
    if (old != null && old.getGenerated() >= cert.getGenerated()) return false;
    File f = new File(dir(), cert.getInstalledFileName());
    f.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(f)) { cert.save(out, false); }
    return true;
  }
}
