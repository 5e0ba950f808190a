// Stand-in for the driver framework's point manager state (javax.baja.driver.ui.point): the folder
// manager's state kept while the user views other ords.
package javax.baja.driver.ui.point;

import javax.baja.workbench.mgr.folder.FolderState;

public class PointState
  extends FolderState
{
}
