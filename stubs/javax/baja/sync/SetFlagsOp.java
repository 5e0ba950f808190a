// Stand-in for the framework's component sync (javax.baja.sync.SetFlagsOp): the flags of a slot of a
// component changed.
package javax.baja.sync;

import java.io.IOException;

import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Slot;

/**
 * Encode always writes the flags, zero included; commit sets them on the named slot, throwing
 * IllegalArgumentException if absent.
 */
public class SetFlagsOp
  extends SyncOp
{
  public SetFlagsOp(BComponent component, String slotName, int flags)
  {
    super(component);
    this.slotName = slotName;
    this.flags = flags;
  }

  public String getSlotName() { return slotName; }
  public int getFlags() { return flags; }

  public int getId() { return ID; }
  public static final int ID = 'f';

  public void commit(Context cx) throws Exception
  {
    Slot s = getComponent().getSlot(slotName);
    if (s == null) throw new IllegalArgumentException("no slot " + slotName + " on " + getComponent().toPathString());
    getComponent().setFlags(s, flags, cx);
  }

  protected void encode(SyncEncoder out) throws IOException
  {
    out.getPlugin().attr("n", slotName);
    out.getPlugin().attr("f", Flags.encodeToString(flags));
  }

  private final String slotName;
  private final int flags;
}
