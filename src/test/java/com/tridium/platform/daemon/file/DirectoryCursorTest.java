/*
 * Builds a small folder tree, wraps it as a file-system directory with a body prefix of ^t, and
 * walks it with new cursors. The walk is read back as path bodies and compared in full, first
 * unfiltered, then limited to folders, then up to the first file; a closed cursor must refuse to
 * move.
 */
package com.tridium.platform.daemon.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.baja.file.BFileSystem;
import javax.baja.file.BIDirectory;
import javax.baja.file.FilePath;
import javax.baja.sys.CursorException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The cursor walks a folder depth first, in path order, each folder after what it holds. */
class DirectoryCursorTest
{
  @TempDir Path dir;

  @Test
  void walksDepthFirstWithFoldersLast() throws Exception
  {
    // Names are picked so sorting differs from creation order: 0b.txt is written before 0a.txt,
    // and 0.0 sorts before 0a.txt.
    Files.createDirectories(dir.resolve("0/0.0"));
    Files.createDirectories(dir.resolve("1"));
    for (String f : new String[] { "a.txt", "0/0b.txt", "0/0a.txt", "0/0.0/x.txt" })
      Files.writeString(dir.resolve(f), f);
    // The ^t path becomes the prefix of every body the cursor reports.
    BIDirectory root = (BIDirectory)BFileSystem.makeFileObject(new FilePath("^t"), dir.toFile(), null);

    List<String> all = new ArrayList<>();
    DirectoryCursor c = new DirectoryCursor(root);
    while (c.next()) all.add(c.getFile().getFilePath().getBody());
    // Files and folders come in name order, and each folder follows all it contains.
    assertEquals(List.of("^t/0/0.0/x.txt", "^t/0/0.0", "^t/0/0a.txt", "^t/0/0b.txt", "^t/0", "^t/1", "^t/a.txt"), all);

    List<String> dirs = new ArrayList<>();
    c = new DirectoryCursor(root);
    while (c.next(BIDirectory.class)) dirs.add(c.getFile().getFilePath().getBody());
    assertEquals(List.of("^t/0/0.0", "^t/0", "^t/1"), dirs);

    c = new DirectoryCursor(root);
    // Skips folders up to the first plain file, the deepest one here.
    c.nextNonDirectory();
    assertEquals("^t/0/0.0/x.txt", c.getFile().getFilePath().getBody());
    c.close();
    // Moving a closed cursor throws instead of returning false.
    assertThrows(CursorException.class, c::next);
  }
}
