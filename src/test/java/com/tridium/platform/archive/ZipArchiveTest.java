/*
 * Writes the same file into a zip four times, then extracts it into a folder holding an unrelated
 * file. The checks cover the archive and its working file, how many backups remain, entry names
 * with backslashes, and that extraction replaces the folder's earlier contents.
 */
package com.tridium.platform.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Files archived into a zip come back out under their entry names; older archives become backups. */
class ZipArchiveTest
{
  @TempDir Path dir;

  @Test
  void archivesKeepsBackupsAndExtracts() throws Exception
  {
    File data = Files.writeString(dir.resolve("alarms.db"), "records").toFile();
    // Four writes with a limit of 1 passed to the archive; at most two alarm_ backups may remain,
    // and at least one must.
    for (int i = 0; i < 4; i++)
    {
      FileArchive archive = new ZipArchive(dir.toString(), "alarm.zip", 1);
      // The entry name uses backslashes yet is read back below as db/alarms.db.
      archive.writeFile(data, "\\db\\alarms.db");
      archive.close();
      // A short pause keeps successive archive writes apart in time.
      Thread.sleep(5);
    }
    assertTrue(dir.resolve("alarm.zip").toFile().isFile());
    // No working file may be left once close returns.
    assertFalse(dir.resolve("alarm.zip.working").toFile().exists());
    String[] names = dir.toFile().list((d, n) -> n.startsWith("alarm_"));
    assertTrue(names.length >= 1 && names.length <= 2, String.join(",", names));

    Path out = dir.resolve("out");
    Files.createDirectories(out);
    Files.writeString(out.resolve("stale.txt"), "old");
    ZipArchive.unzip(dir.toString(), "alarm.zip", out.toString());
    assertEquals("records", Files.readString(out.resolve("db/alarms.db")));
    // A file already in the target folder does not survive extraction.
    assertFalse(out.resolve("stale.txt").toFile().exists());
  }
}
