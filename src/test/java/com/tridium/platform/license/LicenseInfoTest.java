/*
 * Builds licences from XML strings through the license helper, which fills host, brand, accept
 * lists and expiry into one template. The tests check expiry against fixed instants and the
 * no-argument form, workbench access between two brands' accept lists, and a licence archive
 * written to a temporary file and read back whole and by host.
 */
package com.tridium.platform.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import javax.baja.file.BFileSystem;
import javax.baja.file.FilePath;
import javax.baja.sys.BAbsTime;
import javax.baja.xml.XParser;

import com.tridium.sys.license.dom.VendorLicense;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Licences: expiry, the brand accept lists both ways, and licence archives. */
class LicenseInfoTest
{
  @TempDir Path dir;

  /**
   * Every licence has vendor Tridium and one brand feature; only host, brand, both accept lists
   * and expiration change.
   */
  private static LicenseInfo license(String host, String brand, String wbIn, String wbOut, String expiration) throws Exception
  {
    String xml = "<license vendor='Tridium' hostId='" + host + "' brandId='" + brand + "' version='4.10' generated='2024-01-01' expiration='" + expiration + "'>" +
      "<feature name='brand' brand.id='" + brand + "' accept.wb.in='" + wbIn + "' accept.wb.out='" + wbOut + "'/><signature>c2ln</signature></license>";
    return new LicenseInfo(XParser.make(xml).parse());
  }

  @Test void expiry() throws Exception
  {
    LicenseInfo l = license("Host-1", "acme", "*", "*", "2025-06-30");
    // June 1 is before the June 30 expiration and July 1 after it, so only the second counts as
    // expired.
    assertFalse(l.isExpired(BAbsTime.make(java.time.Instant.parse("2025-06-01T00:00:00Z").toEpochMilli())));
    assertTrue(l.isExpired(BAbsTime.make(java.time.Instant.parse("2025-07-01T00:00:00Z").toEpochMilli())));
    // "never" is not expired at the current time.
    assertFalse(license("Host-1", "acme", "*", "*", "never").isExpired());
  }

  /** Workbench access needs our brand to accept theirs in, and theirs to accept ours out. */
  @Test void brandAcceptLists() throws Exception
  {
    LicenseInfo ours = license("Host-1", "acme", "acme,zeta", "*", "never");
    // Access needs both sides: our in-list names zeta, and zeta's out-list names acme.
    assertTrue(ours.allowsWbAccess(license("Host-2", "zeta", "*", "acme", "never").vendorLicense.getBrandFeature()));
    // omega is missing from our in-list, so access is refused even though omega accepts anyone.
    assertFalse(ours.allowsWbAccess(license("Host-2", "omega", "*", "*", "never").vendorLicense.getBrandFeature()));
    // Our in-list accepts zeta, but zeta's out-list does not name acme.
    assertFalse(ours.allowsWbAccess(license("Host-2", "zeta", "*", "other", "never").vendorLicense.getBrandFeature()));
  }

  /** A licence archive keeps the licences by host; reading one host gives only its licences. */
  @Test void archiveByHost() throws Exception
  {
    // The .lar name makes the file system hand back a licence archive file.
    BLicenseArchiveFile lar = (BLicenseArchiveFile)BFileSystem.INSTANCE.makeFile(new FilePath(dir.resolve("all.lar").toString()));
    lar.writeLicenses(new VendorLicense[] {
      license("Host-1", "acme", "*", "*", "never").vendorLicense,
      license("Host-2", "zeta", "*", "*", "never").vendorLicense });
    // Only Host-2's licence comes back when that host is asked for.
    VendorLicense[] host2 = lar.getLicenses("Host-2");
    assertEquals(1, host2.length);
    assertEquals("zeta", host2[0].getBrandId());
    // With no host given, both licences come back.
    assertEquals(2, lar.getLicenses().length);
  }
}
