// Stand-in for the driver framework's archive manager model (javax.baja.driver.ui.history): the rows
// are the archive descriptors (history imports or exports) and folders; idCol is the history id.
package javax.baja.driver.ui.history;

import javax.baja.driver.history.BArchiveDescriptor;
import javax.baja.driver.util.BDescriptor;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.folder.BFolderManager;
import javax.baja.workbench.mgr.folder.FolderModel;

public class ArchiveModel
  extends FolderModel
{
  public ArchiveModel(BFolderManager manager)
  {
    super(manager);
  }

  protected MgrColumn[] makeColumns()
  {
    return new MgrColumn[] { new MgrColumn.Name(), idCol, new MgrColumn.Prop(BDescriptor.enabled, MgrColumn.EDITABLE) };
  }

  public Type[] getIncludeTypes() { return new Type[] { BArchiveDescriptor.TYPE, BFolder.TYPE }; }

  public Type getFolderType() { return BFolder.TYPE; }

  /** The history id column. */
  public MgrColumn idCol = new MgrColumn.Prop(BArchiveDescriptor.historyId, MgrColumn.EDITABLE);
}
