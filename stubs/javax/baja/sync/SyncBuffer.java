// Stand-in for the framework's component sync (javax.baja.sync.SyncBuffer): the changes (sync ops)
// of a component space, gathered to be carried to another copy of it and committed there in order.
// A coalescing buffer keeps only the last op of a kind on a component.
package javax.baja.sync;

import java.util.ArrayList;
import java.util.List;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;

public class SyncBuffer
{
  public SyncBuffer(BComponentSpace space, boolean coalesce)
  {
    this.space = space;
    this.coalesce = coalesce;
  }

  public BComponentSpace getSpace() { return space; }
  public boolean isCoalesced() { return coalesce; }

  public synchronized void add(SyncOp op)
  {
    if (coalesce) ops.removeIf(o -> o.getId() == op.getId() && o.getComponent() == op.getComponent() && o.getClass() == op.getClass());
    ops.add(op);
  }

  public synchronized SyncOp[] list() { return ops.toArray(new SyncOp[0]); }
  public synchronized int size() { return ops.size(); }

  /** Commits the ops in order: startCommit, commitOp for each, endCommit (abortCommit on a failure). */
  public void commit(Context cx)
    throws Exception
  {
    SyncOp[] list = startCommit(list(), cx);
    try
    {
      for (SyncOp op : list) commitOp(op, cx);
      endCommit();
    }
    catch (Exception e)
    {
      abortCommit(e);
      throw e;
    }
  }

  public SyncOp[] startCommit(SyncOp[] ops, Context cx) { return ops; }
  public void commitOp(SyncOp op, Context cx) throws Exception { op.commit(cx); }
  public void endCommit() throws Exception {}
  public void abortCommit(Exception e) {}

  /** The component of the handle in the space the buffer commits to. */
  public BComponent findByHandle(Object handle, boolean autoLoad) { return space.findByHandle(handle, autoLoad); }

  private final BComponentSpace space;
  private final boolean coalesce;
  private final List<SyncOp> ops = new ArrayList<>();
}
