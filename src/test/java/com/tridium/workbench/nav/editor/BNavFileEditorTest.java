/*
 * Points station.home at a temp dir, then writes a nav file with one Home node and a px file under
 * px/. It opens the nav file in the editor and pastes the px file twice from the source tree into
 * the nav tree. It then saves and reads the file back, and undoes the first paste through the
 * CommandArtifact its insert returned. station.home is process-wide, so the finally block restores
 * the old value or clears it.
 */
package com.tridium.workbench.nav.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.transfer.TransferConst;
import javax.baja.ui.transfer.TransferContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The nav file editor adds the station's px files to a nav file's tree and saves it. */
class BNavFileEditorTest
{
  @Test
  void pastesPxFilesIntoTheTreeAndSaves(@TempDir Path dir)
    throws Exception
  {
    String home = System.getProperty("station.home");
    // With station.home on the temp dir, file:^my.nav below resolves to the nav file written
    // there.
    System.setProperty("station.home", dir.toString());
    try
    {
      Files.writeString(dir.resolve("my.nav"), "<nav version='1.0'><node name='Home' ord='station:|slot:/'/></nav>");
      Files.createDirectories(dir.resolve("px"));
      Files.writeString(dir.resolve("px/Floor.px"), "<px/>");
      BIFile file = (BIFile)BOrd.make("file:^my.nav").get();

      BNavFileEditor editor = new BNavFileEditor();
      editor.loadValue((javax.baja.sys.BObject)file);
      // Showing files makes the source tree list the px file, so one row is expected there.
      editor.showFiles.setSelected(true);
      assertEquals(1, editor.source.getModel().getRowCount(), editor.toTreeString());

      // paste the px file twice under the root: the second copy takes a free name
      editor.source.getSelection().select(0, true);
      CommandArtifact first = editor.table.insertTransferData(new TransferContext(editor.table, editor.source.getTransferData(), TransferConst.ACTION_COPY, 0, 0));
      editor.table.insertTransferData(new TransferContext(editor.table, editor.source.getTransferData(), TransferConst.ACTION_COPY, 0, 0));
      // Three kids: Home, the first Floor, and the second copy, named Floor1 because Floor is
      // already taken.
      assertEquals(3, editor.model.root.kids.size());
      assertEquals("Floor1", editor.model.root.kids.get(2).name);
      assertTrue(editor.isModified());

      editor.saveValue();
      String saved = Files.readString(dir.resolve("my.nav"));
      assertTrue(saved.contains("name='Home' ord='station:|slot:/'"), saved);
      // The saved ord of the first copy must match the ord the model holds for it.
      assertTrue(saved.contains("name='Floor' ord='" + editor.model.root.kids.get(1).ord + "'"), saved);
      assertTrue(saved.contains("name='Floor1'"), saved);

      // undo takes the first paste out again
      first.undo();
      // Undo takes one kid out, leaving two.
      assertEquals(2, editor.model.root.kids.size());
    }
    finally
    {
      if (home == null) System.clearProperty("station.home"); else System.setProperty("station.home", home);
    }
  }
}
