package javax.baja.workbench.mgr;

import java.util.ArrayList;
import java.util.List;

import javax.baja.gx.BImage;
import javax.baja.job.BJob;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;

/**
 * MgrLearn is the discovery side of a manager: the job which discovers
 * objects, the learn table which shows them as a tree, and how a
 * discovered object becomes (or matches) a database component.
 * Discover only switches the learn mode on; a subclass starts its job
 * and calls setJob, then updateRoots when the job is complete.
 */
public abstract class MgrLearn
  extends MgrSupport
{
  public MgrLearn(BAbstractManager manager)
  {
    super(manager);
  }

////////////////////////////////////////////////////////////////
// Overrides
////////////////////////////////////////////////////////////////

  /** The columns of the learn table. */
  protected abstract MgrColumn[] makeColumns();

  /** The types a discovered object can be added as. */
  public abstract MgrTypeInfo[] toTypes(Object discovery) throws Exception;

  /** Fill an edit row from a discovered object. */
  public abstract void toRow(Object discovery, MgrEditRow row) throws Exception;

  /** True if the database component already stands for the discovered object. */
  public boolean isExisting(Object discovery, BComponent component) { return false; }

  /** True if the discovered object may be matched with the component. */
  public boolean isMatchable(Object discovery, BComponent component)
  {
    MgrTypeInfo[] types;
    try { types = toTypes(discovery); }
    catch (Exception e) { return false; }
    if (types == null) return false;
    for (MgrTypeInfo t : types) if (t.isMatchable(component)) return true;
    return false;
  }

  public BImage getIcon(Object discovery)
  {
    return discovery instanceof BObject ? BImage.make(((BObject)discovery).getIcon()) : BImage.NULL;
  }

  /** Whether discovered objects at the depth (0: the roots) show their children below them; none do by default. */
  public boolean isDepthExpandable(int depth) { return false; }

  public boolean hasChildren(Object discovery) { return false; }
  public Object[] getChildren(Object discovery) { return new Object[0]; }
  public boolean isGroup(Object discovery) { return false; }

  /** Called when the learn job is complete. */
  public void jobComplete(BJob job) {}

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public final MgrColumn[] getColumns()
  {
    if (columns == null)
    {
      columns = makeColumns();
      for (MgrColumn c : columns) c.manager = manager;
    }
    return columns.clone();
  }

  public final BLearnTable getTable()
  {
    if (table == null) table = makeTable();
    return table;
  }

  /** Make the table of discovered objects. */
  protected BLearnTable makeTable() { return new BLearnTable(this); }

  /** Called as the manager loads its target (after its model). */
  public void load(BComponent target) {}

  /** The component the manager is on. */
  public BComponent getTarget() { return getManager().getTarget(); }

  public BJob getJob() { return job; }

  /** Set the learn job; the manager registers for its events. */
  public void setJob(BJob job)
  {
    this.job = job;
    if (job != null) manager.registerForComponentEvents(job);
    manager.getController().updateCommands();
  }

  /** Set the learn job by its ord (as a job submit returns it). */
  public void setJob(javax.baja.naming.BOrd jobOrd)
    throws Exception
  {
    setJob(jobOrd == null || jobOrd.isNull() ? null : (BJob)jobOrd.get(manager.getComponent()));
  }

  /** The database component which stands for the discovered object, or null. */
  public BComponent getExisting(Object discovery)
  {
    for (BComponent c : manager.getModel().getRows())
      if (isExisting(discovery, c)) return c;
    return null;
  }

  public Object[] getRoots() { return roots.toArray(); }

  /** Show these discovered objects as the roots of the learn table. */
  public void updateRoots(Object[] roots)
  {
    this.roots.clear();
    if (roots != null) for (Object r : roots) this.roots.add(r);
    getTable().getModel().updateTable();
  }

  public void updateRoots() { getTable().getModel().updateTable(); }

  BLearnTable table;
  MgrColumn[] columns;
  BJob job;
  final List<Object> roots = new ArrayList<>();
}
