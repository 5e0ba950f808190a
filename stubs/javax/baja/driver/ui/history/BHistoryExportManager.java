// Stand-in for the driver framework's history export manager view (javax.baja.driver.ui.history):
// the manager of the history exports (and folders) of a device's history extension.
package javax.baja.driver.ui.history;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.folder.BFolderManager;

public class BHistoryExportManager
  extends BFolderManager
{
  @Override
  protected final MgrModel makeModel() { return makeExportModel(); }

  /** The model of the export rows; drivers limit it to their own export types. */
  protected ExportModel makeExportModel() { return new ExportModel(this); }

  @Override
  protected MgrController makeController() { return new ArchiveManagerController(this); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryExportManager.class);
}
