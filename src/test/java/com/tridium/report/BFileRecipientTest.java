/*
 * Routes a report to a directory under the station home with a timestamp appended. It then checks
 * that exactly one file appears, with the timestamp before the extension and the report's bytes as
 * its content.
 */
package com.tridium.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.baja.naming.BOrd;
import javax.baja.report.BReport;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.Test;

class BFileRecipientTest
{
  /** The report is written into the directory, its timestamp before the extension. */
  @Test
  void routeWritesTheReportWithItsTimestamp() throws Exception
  {
    File dir = new File(Sys.getStationHome(), "reportRecipientTest");
    dir.mkdirs();
    BFileRecipient recipient = new BFileRecipient();
    // "file:^" is relative to the station home, so it names the directory made above.
    recipient.setOrd(BOrd.make("file:^reportRecipientTest"));
    recipient.setAppendTimestamp(true);
    recipient.handleRoute(new BReport("r", "r.txt", "text/plain", "hello".getBytes(StandardCharsets.UTF_8)));

    File[] files = dir.listFiles();
    assertEquals(1, files.length);
    // Eight digits, a hyphen and four digits go between the base name and the extension, so
    // "r.txt" becomes "r-" plus those digits plus ".txt".
    assertTrue(files[0].getName().matches("r-\\d{8}-\\d{4}\\.txt"), files[0].getName());
    assertEquals("hello", new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8));
    // Only the file is deleted, so the next run again finds a single file; the directory stays.
    files[0].delete();
  }
}
