package javax.baja.workbench.mgr;

/**
 * MgrSupport is the base of the parts of a manager (its model,
 * controller, learn and tag support): each knows its manager.
 */
public abstract class MgrSupport
{
  public MgrSupport(BAbstractManager manager)
  {
    this.manager = manager;
  }

  public final BAbstractManager getManager() { return manager; }

  final BAbstractManager manager;
}
