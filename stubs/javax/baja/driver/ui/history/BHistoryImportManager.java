// Stand-in for the driver framework's history import manager view (javax.baja.driver.ui.history):
// the manager of the history imports (and folders) of a device's history extension.
package javax.baja.driver.ui.history;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.folder.BFolderManager;

public class BHistoryImportManager
  extends BFolderManager
{
  @Override
  protected final MgrModel makeModel() { return makeImportModel(); }

  /** The model of the import rows; drivers add their own columns. */
  protected ImportModel makeImportModel() { return new ImportModel(this); }

  @Override
  protected MgrController makeController() { return new ArchiveManagerController(this); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryImportManager.class);
}
