// Stand-in for the framework's component sync (javax.baja.sync.SyncOp): one change of a component
// (set a property, add, remove, rename, fire a topic, ...) that a sync buffer carries to the other
// copy of a component space; commit() makes the change there. The kinds: SetOp 's', AddOp 'a',
// RemoveOp 'v', RenameOp 'r', SetFlagsOp 'f', SetFacetsOp 'x', FireTopicOp 't', LoadOp 'l',
// SetCategoryMaskOp 'c'.
package javax.baja.sync;

import javax.baja.sys.BComponent;
import javax.baja.sys.Context;

public abstract class SyncOp
{
  protected SyncOp(BComponent component) { this.component = component; }

  /** The component the change is made on. */
  public BComponent getComponent() { return component; }

  /** The kind of the change (the ids of the framework's ops, e.g. SET = 115, 's'). */
  public abstract int getId();

  /** Makes the change on the component. */
  public abstract void commit(Context cx) throws Exception;

  /** Writes what the op carries (its slot, value, ...) into its element (SyncEncoder.encode(SyncOp)). */
  protected void encode(SyncEncoder out) throws java.io.IOException {}

  private final BComponent component;
}
