// Stand-in for the driver framework's point manager controller (javax.baja.driver.ui.point): the
// folder manager's commands (New, Edit, Discover, Add, Match, New Folder, All Descendants).
package javax.baja.driver.ui.point;

import javax.baja.workbench.mgr.folder.FolderController;

public class PointController
  extends FolderController
{
  public PointController(BPointManager manager)
  {
    super(manager);
  }
}
