package javax.baja.rdb.ddl;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * ON DELETE action of a constraint.
 */
public final class BOnDelete
  extends BFrozenEnum
{
  /**
   * If a referenced row is deleted, referencing rows are not deleted.
   */
  public static final int NO_ACTION = 0;
  /**
   * If a referenced row is deleted, referencing rows are deleted.
   */
  public static final int CASCADE = 1;
  
  /**
   * These are the only instances, and their ordinals must stay 0 and 1 to match the constants
   * above.
   */
  public static final BOnDelete noAction = new BOnDelete(NO_ACTION);
  public static final BOnDelete cascade = new BOnDelete(CASCADE);
    
  ////////////////////////////////////////////////////////////////
  // BEnum
  ////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOnDelete.class);  
  
  public static BOnDelete make(int ord)
  {
    // The false argument leaves out-of-range ordinals to the range lookup instead of mapping them
    // to a default here.
    return (BOnDelete) noAction.getRange().get(ord, false);
  }
  
  public static BOnDelete make(String tag)
  {
    // The tag must match one of the registered frozen-enum tags for this type.
    return (BOnDelete) noAction.getRange().get(tag);
  }
  
  
  ////////////////////////////////////////////////////////////////
  // instance
  ////////////////////////////////////////////////////////////////
  
  private BOnDelete(int ord)
  {
    super(ord);
  }

  /**
   * A constraint with no explicit ON DELETE action leaves referencing rows in place.
   */
  public static final BOnDelete DEFAULT = noAction;
}
