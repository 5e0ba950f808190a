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
    System.setProperty("station.home", dir.toString());
    try
    {
      Files.writeString(dir.resolve("my.nav"), "<nav version='1.0'><node name='Home' ord='station:|slot:/'/></nav>");
      Files.createDirectories(dir.resolve("px"));
      Files.writeString(dir.resolve("px/Floor.px"), "<px/>");
      BIFile file = (BIFile)BOrd.make("file:^my.nav").get();

      BNavFileEditor editor = new BNavFileEditor();
      editor.loadValue((javax.baja.sys.BObject)file);
      editor.showFiles.setSelected(true);
      assertEquals(1, editor.source.getModel().getRowCount(), editor.toTreeString());

      // paste the px file twice under the root: the second copy takes a free name
      editor.source.getSelection().select(0, true);
      CommandArtifact first = editor.table.insertTransferData(new TransferContext(editor.table, editor.source.getTransferData(), TransferConst.ACTION_COPY, 0, 0));
      editor.table.insertTransferData(new TransferContext(editor.table, editor.source.getTransferData(), TransferConst.ACTION_COPY, 0, 0));
      assertEquals(3, editor.model.root.kids.size());
      assertEquals("Floor1", editor.model.root.kids.get(2).name);
      assertTrue(editor.isModified());

      editor.saveValue();
      String saved = Files.readString(dir.resolve("my.nav"));
      assertTrue(saved.contains("name='Home' ord='station:|slot:/'"), saved);
      assertTrue(saved.contains("name='Floor' ord='" + editor.model.root.kids.get(1).ord + "'"), saved);
      assertTrue(saved.contains("name='Floor1'"), saved);

      // undo takes the first paste out again
      first.undo();
      assertEquals(2, editor.model.root.kids.size());
    }
    finally
    {
      if (home == null) System.clearProperty("station.home"); else System.setProperty("station.home", home);
    }
  }

  @Test
  void deleteTakesEachSelectedNodeFromItsOwnParent(@TempDir Path dir)
    throws Exception
  {
    Files.writeString(dir.resolve("two.nav"), "<nav version='1.0'><node name='East'><node name='Pump'/></node>" +
      "<node name='West'><node name='Pump'/><node name='Fan'/></node></nav>");
    BNavFileEditor editor = new BNavFileEditor();
    editor.loadValue(BOrd.make("local:|file:/" + dir.resolve("two.nav")).get());
    Node east = editor.model.root.kids.get(0), west = editor.model.root.kids.get(1);
    east.setExpanded(true);
    west.setExpanded(true);
    editor.model.updateTreeTable(true);

    // East's Pump and West's Fan are selected and deleted: West keeps its own Pump
    for (int row = 0; row < editor.model.getRowCount(); row++)
      if (editor.model.rowToNode(row) == east.kids.get(0) || editor.model.rowToNode(row) == west.kids.get(1))
        editor.model.getSelection().select(row);
    editor.table.doDelete();
    assertEquals(0, east.kids.size(), editor.toTreeString());
    assertEquals(1, west.kids.size(), editor.toTreeString());
    assertEquals("Pump", west.kids.get(0).name);
  }
}
