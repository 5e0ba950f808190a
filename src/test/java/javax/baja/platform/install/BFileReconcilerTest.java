/*
 * Checks the crc-driven entry point of a file reconciler using Appender, whose reconcile joins old
 * then new content into a temporary file and counts its calls. Equal crcs, or a missing new file,
 * give the shared no-reconciliation result. A missing old file gives the new file's content
 * unchanged. Unknown crcs (-1) give a result that calls reconcile only when its content is first
 * read.
 */
package javax.baja.platform.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Files are reconciled only when their crcs differ (or are unknown), and lazily, once. */
class BFileReconcilerTest
{
  /**
   * JUnit gives each test a new temporary directory.
   */
  @TempDir Path dir;

  private BIFile file(String name, String content) throws Exception
  {
    File f = Files.writeString(dir.resolve(name), content).toFile();
    // The file path is the bare relative name, while the real file lives under dir.
    return BFileSystem.makeFileObject(new FilePath(name), f, null);
  }

  /** Keeps the old file's content: the replacement is the old file followed by the new one. */
  static class Appender extends BFileReconciler
  {
    int calls;
    public ReconciliationResults reconcile(BIFile newFile, BIFile oldFile) throws Exception
    {
      calls++;
      // Old content comes first, so old "a" and new "b" give "ab".
      String merged = new String(oldFile.getInputStream().readAllBytes(), StandardCharsets.UTF_8)
        + new String(newFile.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      return new FileReconciliationResults(file(merged));
    }
    private BIFile file(String s) throws Exception
    {
      // The merged content goes to a system temporary file, outside the JUnit directory.
      Path p = Files.createTempFile("merged", ".txt");
      Files.writeString(p, s);
      return BFileSystem.makeFileObject(new FilePath("merged.txt"), p.toFile(), null);
    }
  }

  @Test
  void reconcilesOnlyDifferentOrUnknownCrcs() throws Exception
  {
    Appender r = new Appender();
    BIFile newFile = file("new.txt", "b"), oldFile = file("old.txt", "a");

    BFileReconciler.ReconciliationResults same = r.reconcile(newFile, 42, oldFile, 42);
    assertSame(BFileReconciler.NO_RECONCILIATION, same);
    assertFalse(same.shouldReplaceContents());
    // The no-reconciliation result has no content, so asking for its size is refused.
    assertThrows(IllegalStateException.class, same::getSize);
    // With no new file there is nothing to reconcile, even though the crcs differ.
    assertSame(BFileReconciler.NO_RECONCILIATION, r.reconcile(null, 1, oldFile, 2));

    BFileReconciler.ReconciliationResults noOld = r.reconcile(newFile, 1, null, 2);
    assertTrue(noOld.shouldReplaceContents());
    // No old file: the new file's "b" is used without calling reconcile, as the zero count below
    // shows.
    assertEquals("b", new String(noOld.getInputStream().readAllBytes(), StandardCharsets.UTF_8));

    BFileReconciler.ReconciliationResults lazy = r.reconcile(newFile, -1, oldFile, -1);
    // Unknown crcs delay the merge, so no call has been made yet.
    assertEquals(0, r.calls);
    assertTrue(lazy.shouldReplaceContents());
    assertEquals("ab", new String(lazy.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    // Reading the stream set off exactly one reconcile.
    assertEquals(1, r.calls);
  }
}
