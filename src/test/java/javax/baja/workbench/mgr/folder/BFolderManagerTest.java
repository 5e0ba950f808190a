/*
 * Loads a folder with two children into a folder manager and reads the rows of its table model. It
 * then invokes the controller's new command and checks that both the folder and the same model
 * gain a third row.
 */
package javax.baja.workbench.mgr.folder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.ui.table.TableModel;
import javax.baja.util.BFolder;

import org.junit.jupiter.api.Test;

/** The folder manager lists a folder's children as rows, and New adds one. */
class BFolderManagerTest
{
  @Test
  void listsChildrenAndNewAddsAFolder() throws Exception
  {
    BComponent folder = new BFolder();
    Sys.getStation().add("mgrTest", folder);
    folder.add("alpha", new BFolder());
    folder.add("beta", new BFolder());

    BFolderManager mgr = new BFolderManager();
    mgr.loadValue(folder);
    TableModel rows = mgr.getModel().getTable().getModel();
    assertEquals(2, rows.getRowCount());
    // Column 0 is the child's name, and the rows follow the order the children were added.
    assertEquals("alpha", rows.getValueAt(0, 0));
    assertTrue(mgr.toTreeString().contains("| beta | Folder |"), mgr.toTreeString());

    mgr.getController().newCommand.invoke();
    assertEquals(3, folder.getChildComponents().length);
    // rows is the model obtained before the command, so the table follows the new child without
    // being loaded again.
    assertEquals(3, rows.getRowCount());
    // The new child comes last, after alpha and beta.
    assertEquals(BFolder.TYPE, folder.getChildComponents()[2].getType());
  }
}
