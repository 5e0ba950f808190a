// Stand-in for the driver framework's archive manager controller (javax.baja.driver.ui.history): the
// folder manager's commands for history imports and exports; Discover shows what the manager's
// history learn finds.
package javax.baja.driver.ui.history;

import javax.baja.sys.Context;
import javax.baja.ui.CommandArtifact;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.folder.BFolderManager;
import javax.baja.workbench.mgr.folder.FolderController;

public class ArchiveManagerController
  extends FolderController
{
  public ArchiveManagerController(BFolderManager manager)
  {
    super(manager);
    this.manager = manager;
  }

  public CommandArtifact doDiscover(Context cx) throws Exception
  {
    super.doDiscover(cx);
    MgrLearn learn = manager.getLearn();
    if (learn instanceof HistoryLearn) learn.updateRoots(((HistoryLearn)learn).getDiscovery(manager.getTarget()));
    else if (learn instanceof ExportLearn) learn.updateRoots(((ExportLearn)learn).getDiscovery(manager.getTarget()));
    return null;
  }

  private final BFolderManager manager;
}
