/*
 * Treats a data file as a zip archive of vendor licenses, with each one stored under
 * "licenses/<hostId>/<licenseName>.license". writeLicenses replaces the file content through its
 * output stream and writes one entry per license. getLicenses reads the entries back, optionally
 * only those inside one host's folder, and parses each as a VendorLicense. Both reading and
 * writing close the zip stream in a finally block and ignore any error from closing.
 */
package com.tridium.platform.license;

import com.tridium.sys.license.dom.VendorLicense;

import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.baja.file.BDataFile;
import javax.baja.file.BIFileStore;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.IFilter;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLicenseArchiveFile is a ZipFile containing license files.
 */
public class BLicenseArchiveFile extends BDataFile
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  
  /**
   * The default {@link Type} for this {@link BValue}.
   */
  public static final Type TYPE = Sys.loadType(BLicenseArchiveFile.class);
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  public BLicenseArchiveFile(BIFileStore store)
  {
    super(store);
  }
  
  public BLicenseArchiveFile() { super(); }
  
////////////////////////////////////////////////////////////////
// Zip File access
////////////////////////////////////////////////////////////////
  
  public VendorLicense[] getLicenses() throws Exception
  {
    // The filter accepts everything, so every entry is parsed as a license whatever its name.
    return getLicenses( new IFilter() { public boolean accept( Object obj ) { return true; }; } );
  }
  
  public VendorLicense[] getLicenses( final String hostId ) throws Exception
  {
    return
      getLicenses(
        new IFilter()
        {
          public boolean accept( Object obj )
          {
            String entryName = (String)obj;
            // The prefix ends with a slash, so host "ab" does not match entries stored for host
            // "abc".
            return entryName.startsWith("licenses/" + hostId + "/");
          }
        } );
  }
  
  public void writeLicenses(VendorLicense[] licenses) throws Exception
  {
    // open a stream to this file
    OutputStream out = getOutputStream();
    
    // create a zip file, write an entry for each license
    ZipOutputStream zipOut = new ZipOutputStream(out);
    try
    {
      for (VendorLicense license : licenses)
      {
        // The entry name uses the same layout that getLicenses(String) filters on. Two licenses
        // with the same host and name would give a duplicate entry name, which ZipOutputStream
        // rejects with a ZipException.
        zipOut.putNextEntry(new ZipEntry("licenses/" + license.getHostId() + "/" + license.getLicenseName() + ".license"));
        license.save(zipOut, false);
        zipOut.closeEntry();
      }
    }
    finally
    {
      // Closing the ZipOutputStream writes the zip's central directory. Any exception from closing
      // is swallowed.
      try { zipOut.close(); } catch (Exception e) { }
    }
  }
  
  /**
   * The filter is given each entry's name as a String.
   */
  private VendorLicense[] getLicenses(IFilter entryNameFilter) throws Exception
  {
    Array<VendorLicense> result = new Array<VendorLicense>(VendorLicense.class);

    // create a ZipInput stream for the file
    ZipInputStream zipIn = new ZipInputStream(getInputStream());
    try
    {
      ZipEntry entry = zipIn.getNextEntry();
      while (entry != null)
      {
        // create VendorLicense for each entry in the file
        if (entryNameFilter.accept(entry.getName()))
        {
          // The license is parsed from zipIn while it is positioned at the current entry.
          VendorLicense lic = VendorLicense.make(getFileName(), zipIn, false);
          result.add(lic);
        }
        
        // get the next one
        zipIn.closeEntry();
        entry = zipIn.getNextEntry();      
      }
    }
    finally
    {
      try { zipIn.close(); } catch (Exception e) {}
    }
    return (VendorLicense[])result.trim();
  }

////////////////////////////////////////////////////////////////
// BIFile
////////////////////////////////////////////////////////////////
    
  public String getMimeType() { return "application/x-baja-license-archive"; }

  public BIcon getIcon()
  {
    return icon;
  }
  
  private static final BIcon icon = BIcon.std("file.png");
}
