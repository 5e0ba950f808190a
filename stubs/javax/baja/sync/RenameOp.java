// Stand-in for the framework's component sync (javax.baja.sync.RenameOp): a dynamic property of a
// component was renamed.
package javax.baja.sync;

import java.io.IOException;

import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;

/**
 * Commit renames the property found by the old name to the new name; a missing property throws
 * IllegalArgumentException.
 */
public class RenameOp
  extends SyncOp
{
  public RenameOp(BComponent component, String oldName, String newName)
  {
    super(component);
    this.oldName = oldName;
    this.newName = newName;
  }

  public String getOldName() { return oldName; }
  public String getNewName() { return newName; }

  public int getId() { return ID; }
  public static final int ID = 'r';

  public void commit(Context cx) throws Exception
  {
    Property p = getComponent().getProperty(oldName);
    if (p == null) throw new IllegalArgumentException("no property " + oldName + " on " + getComponent().toPathString());
    getComponent().rename(p, newName, cx);
  }

  protected void encode(SyncEncoder out) throws IOException
  {
    out.getPlugin().attr("n", oldName);
    out.getPlugin().attr("nn", newName);
  }

  private final String oldName;
  private final String newName;
}
