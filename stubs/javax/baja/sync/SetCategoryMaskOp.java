// Stand-in for the framework's component sync (javax.baja.sync.SetCategoryMaskOp): sets the
// categories (an encoded category mask) of a component.
package javax.baja.sync;

import javax.baja.category.BCategoryMask;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;

public class SetCategoryMaskOp
  extends SyncOp
{
  public SetCategoryMaskOp(BComponent component, String mask)
  {
    super(component);
    this.mask = mask;
  }

  /** The encoded category mask. */
  public String getMask() { return mask; }

  public int getId() { return ID; }
  public static final int ID = 'c';

  public void commit(Context cx) throws Exception
  {
    getComponent().setCategoryMask((BCategoryMask)BCategoryMask.NULL.decodeFromString(mask), cx);
  }

  protected void encode(SyncEncoder out) throws java.io.IOException { out.getPlugin().attr("m", mask); }

  private final String mask;
}
