// Stand-in for the framework's component sync (javax.baja.sync): a dynamic property was removed from
// a component.
package javax.baja.sync;

import java.io.IOException;

import javax.baja.sys.BComponent;
import javax.baja.sys.Context;

public class RemoveOp
  extends SyncOp
{
  public RemoveOp(BComponent component, String slotName)
  {
    super(component);
    this.slotName = slotName;
  }

  public String getSlotName() { return slotName; }

  public int getId() { return ID; }
  public static final int ID = 'v';

  public void commit(Context cx) throws Exception { getComponent().remove(slotName, cx); }

  protected void encode(SyncEncoder out) throws IOException { out.getPlugin().attr("n", slotName); }

  private final String slotName;
}
