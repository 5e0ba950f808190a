// Stand-in for the framework's component sync (javax.baja.sync.SetOp): a property of a component got
// a new value.
package javax.baja.sync;

import java.io.IOException;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;

/**
 * Timestamp is set at construction, not encoded; commit sets a copy of the value, throwing for a
 * missing property.
 */
public class SetOp
  extends SyncOp
{
  public SetOp(BComponent component, String slotName, BValue value)
  {
    super(component);
    this.slotName = slotName;
    this.value = value;
  }

  public String getSlotName() { return slotName; }
  public BValue getValue() { return value; }
  /** When the change was made. */
  public BAbsTime getTimestamp() { return timestamp; }

  public int getId() { return ID; }
  public static final int ID = 's';

  public void commit(Context cx) throws Exception
  {
    Property p = getComponent().getProperty(slotName);
    if (p == null) throw new IllegalArgumentException("no property " + slotName + " on " + getComponent().toPathString());
    getComponent().set(p, value.newCopy(), cx);
  }

  protected void encode(SyncEncoder out) throws IOException
  {
    out.getPlugin().attr("n", slotName);
    out.key("v"); out.encode(null, value, 0);
  }

  private final String slotName;
  private final BValue value;
  private final BAbsTime timestamp = BAbsTime.now();
}
