package javax.baja.workbench.mgr.folder;

import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrState;

/**
 * FolderState keeps the all-descendants toggle of a folder manager
 * with the rest of the manager state.
 */
public class FolderState
  extends MgrState
{
  @Override
  public void save(BAbstractManager manager)
  {
    super.save(manager);
    allDescendants = ((FolderController)manager.getController()).allDescendants.isSelected();
  }

  @Override
  public void restore(BAbstractManager manager)
  {
    super.restore(manager);
    ((FolderController)manager.getController()).allDescendants.setSelected(allDescendants);
  }

  boolean allDescendants;
}
