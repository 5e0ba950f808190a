package javax.baja.workbench.mgr;

/**
 * MgrState keeps the state of a manager (such as the learn mode)
 * while the user views other ords, so it comes back when the manager
 * is shown again on the same target.
 */
public class MgrState
{
  /** Save the manager's state. */
  public void save(BAbstractManager manager)
  {
    learnMode = manager.getController().learnMode.isSelected();
  }

  /** Restore the saved state into the manager. */
  public void restore(BAbstractManager manager)
  {
    manager.getController().learnMode.setSelected(learnMode);
  }

  boolean learnMode;
}
