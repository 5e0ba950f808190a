/*
 * Frozen enum of three tag filter choices (show all, valid only, best only), each created once as
 * a static instance. The make methods resolve an ordinal or a tag name through the enum's range,
 * and DEFAULT is showAll.
 */
package javax.baja.workbench.mgr.tag;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BTagFilterEnum extends BFrozenEnum
{

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTagFilterEnum.class);
  
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  
  public static final int SHOW_ALL   = 0;
  public static final int VALID_ONLY = 1;
  public static final int BEST_ONLY  = 2;
  
  public static final BTagFilterEnum showAll  = new BTagFilterEnum(SHOW_ALL);
  public static final BTagFilterEnum validOnly  = new BTagFilterEnum(VALID_ONLY);
  public static final BTagFilterEnum bestOnly = new BTagFilterEnum(BEST_ONLY);
  
////////////////////////////////////////////////////////////////
// Factory Methods
////////////////////////////////////////////////////////////////

  public static BTagFilterEnum make(int ordinal)
  {
    // Any instance's range would serve here because the range belongs to the enum type; the
    // defined ordinals are 0 to 2.
    return (BTagFilterEnum)showAll.getRange().get(ordinal, false);
  }

  public static BTagFilterEnum make(String tag)
  {
    // Resolves by tag name through the same range as the ordinal form.
    return (BTagFilterEnum)showAll.getRange().get(tag);
  }
  
  private BTagFilterEnum(int ordinal)
  {
    super(ordinal);
  }
  
  /**
   * Declared after the three instances so that showAll is already set when DEFAULT is initialized.
   */
  public static final BTagFilterEnum DEFAULT = showAll;
  
}
