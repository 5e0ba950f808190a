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

  /** Save the state kept for the manager's ord. */
  protected void saveForOrd(BAbstractManager manager) { save(manager); }

  /** Restore the state kept for the manager's ord. */
  protected void restoreForOrd(BAbstractManager manager) { restore(manager); }

  /** Save the state kept for every ord of the manager's type. */
  protected void saveForType(BAbstractManager manager) {}

  /** Restore the state kept for every ord of the manager's type. */
  protected void restoreForType(BAbstractManager manager) {}

  boolean learnMode;
}
