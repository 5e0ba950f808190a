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

  protected SyncOp[] startCommit(SyncOp[] ops, Context cx) { return ops; }
  public void commitOp(SyncOp op, Context cx) throws Exception { op.commit(cx); }
  public void endCommit() throws Exception {}
  public void abortCommit(Exception e) {}

  /** The buffer's id (a number its sender gives it, such as the count of buffers sent). */
  public int getId() { return id; }
  public void setId(int id) { this.id = id; }
  private int id;

  /** Writes the buffer as an element "b" (id = its id) with its ops as elements of the array "o". */
  public void encode(SyncEncoder out) throws java.io.IOException
  {
    out.getPlugin().start("b");
    out.getPlugin().attr("id", String.valueOf(id));
    out.getPlugin().startArray("o");
    for (SyncOp op : list()) out.encode(op);
    out.getPlugin().endArray();
    out.getPlugin().endAttr();
    out.getPlugin().end("b");
  }

  /** Reads a buffer element that encode wrote, adding its ops (their components found in the buffer's space). */
  public void decode(SyncDecoder in) throws Exception
  {
    if (in.next() != SyncDecoder.TOK_ELEM) return;
    javax.baja.io.ValueDocDecoder.IDecoderPlugin plugin = in.getPlugin();
    int depth = plugin.depth();
    while (true)
    {
      int tok = in.next();
      if (tok == SyncDecoder.TOK_EOF || (tok == SyncDecoder.TOK_END_ELEM && plugin.depth() == depth)) break;
      if (tok == SyncDecoder.TOK_ELEM) add(in.decodeOp(this));
    }
  }

  /** The component of the handle in the space the buffer commits to. */
  public BComponent findByHandle(Object handle, boolean autoLoad) { return space.findByHandle(handle, autoLoad); }

  private final BComponentSpace space;
  private final boolean coalesce;
  private final List<SyncOp> ops = new ArrayList<>();
}
