// Stand-in for the runtime's licence database (com.tridium.sys.license.dom): the licences this
// installation keeps, as .license files under its licences folder (and, per host, under its db
// folder). Nothing here grants a feature: the licence manager stand-in refuses every one.
package com.tridium.sys.license.dom;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;

public class LicenseDatabase
{
  public static final FilePath LICENSES_DIR_PATH = new FilePath("!security/licenses");
  public static final LicenseDatabase LOCAL_INSTANCE = new LicenseDatabase();

  private File dir() { return BFileSystem.INSTANCE.pathToLocalFile(LICENSES_DIR_PATH); }

  /** Every licence kept, read from the files now. */
  public synchronized List<VendorLicense> list()
  {
    List<VendorLicense> result = new ArrayList<>();
    collect(dir(), result);
    return result;
  }

  private static void collect(File dir, List<VendorLicense> result)
  {
    File[] kids = dir.listFiles();
    if (kids == null) return;
    for (File f : kids)
    {
      if (f.isDirectory()) collect(f, result);
      else if (f.getName().endsWith(".license"))
        try (java.io.FileInputStream in = new java.io.FileInputStream(f)) { result.add(VendorLicense.make(f.getName(), in, false)); }
        catch (Exception e) { /* not a licence: skipped */ }
    }
  }

  public Iterator<VendorLicense> iterator() { return list().iterator(); }

  public String[] getHostIds()
  {
    TreeSet<String> ids = new TreeSet<>();
    for (VendorLicense l : list()) ids.add(l.getHostId());
    return ids.toArray(new String[0]);
  }

  public VendorLicense[] getLicenses(String hostId)
  {
    return list().stream().filter(l -> l.getHostId().equals(hostId)).toArray(VendorLicense[]::new);
  }

  public VendorLicense[] getLicenses(String hostId, String brandId)
  {
    return list().stream().filter(l -> l.getHostId().equals(hostId) && java.util.Objects.equals(brandId, l.getBrandId())).toArray(VendorLicense[]::new);
  }

  public VendorLicense getLicense(String hostId, String vendor, String brandId)
  {
    for (VendorLicense l : getLicenses(hostId, brandId)) if (l.getVendor().equalsIgnoreCase(vendor)) return l;
    return null;
  }

  /** Keep the licence unless an as new or newer one of its host, vendor and brand is kept; true if kept. */
  public synchronized boolean add(VendorLicense license)
    throws Exception
  {
    VendorLicense old = getLicense(license.getHostId(), license.getVendor(), license.getBrandId());
    if (old != null && old.getGenerated() >= license.getGenerated()) return false;
    File f = file(license);
    f.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(f)) { license.save(out, false); }
    return true;
  }

  public synchronized void remove(VendorLicense license) { file(license).delete(); }

  /** Keep the licences of a .lar archive read from the stream. */
  public void importLicenses(java.io.InputStream stream)
    throws Exception
  {
    java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(stream);
    for (ZipEntry e; (e = in.getNextEntry()) != null; )
      if (e.getName().endsWith(".license")) add(VendorLicense.make(e.getName(), in, false));
  }

  /** Keep the licence(s) of a .license file or a .lar archive. */
  public void importFile(BIFile file)
    throws Exception
  {
    if (file.getFileName().endsWith(".lar"))
    {
      try (java.io.InputStream in = file.getInputStream()) { importLicenses(in); }
    }
    else add(VendorLicense.make(file));
  }

  public void exportLicenses(OutputStream out) throws Exception { exportLicenses(getHostIds(), out); }

  /** Write the hosts' licences as a licence archive (a zip of licenses/<hostId>/<name>.license). */
  public void exportLicenses(String[] hostIds, OutputStream out)
    throws Exception
  {
    ZipOutputStream zip = new ZipOutputStream(out);
    for (String hostId : hostIds)
      for (VendorLicense l : getLicenses(hostId))
      {
        zip.putNextEntry(new ZipEntry("licenses/" + hostId + "/" + l.getLicenseName() + ".license"));
        l.save(zip, false);
        zip.closeEntry();
      }
    zip.finish();
  }

  private File file(VendorLicense l) { return new File(new File(new File(dir(), "db"), l.getHostId()), l.getLicenseName() + ".license"); }
}
