// Stand-in for the framework's component sync (javax.baja.sync): the state of a component that a
// proxy broker loads for the other side, to a depth of child components (-1: all); encoded as it is
// when the buffer is encoded. Committing it changes nothing on the master.
package javax.baja.sync;

import java.io.IOException;

import javax.baja.sys.BComponent;
import javax.baja.sys.Context;

public class LoadOp
  extends SyncOp
{
  public LoadOp(BComponent component, int depth)
  {
    super(component);
    this.depth = depth;
  }

  public int getDepth() { return depth; }

  public int getId() { return ID; }
  public static final int ID = 'l';

  public void commit(Context cx) {}

  protected void encode(SyncEncoder out) throws IOException
  {
    out.getPlugin().attr("d", String.valueOf(depth));
    out.key("v"); out.encode(null, getComponent(), depth);
  }

  private final int depth;
}
