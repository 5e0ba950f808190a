// Stand-in for the UI toolkit's enum Orientation (javax.baja.ui.enums.BOrientation): orientation.
package javax.baja.ui.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BOrientation extends BFrozenEnum
{
  public static final int HORIZONTAL = 0;
  public static final int VERTICAL = 1;
  public static final BOrientation horizontal = new BOrientation(HORIZONTAL);
  public static final BOrientation vertical = new BOrientation(VERTICAL);
  public static final BOrientation DEFAULT = horizontal;

  public static BOrientation make(int ordinal) { return (BOrientation)DEFAULT.getRange().get(ordinal); }
  public static BOrientation make(String tag) { return (BOrientation)DEFAULT.getRange().get(tag); }

  private BOrientation(int ordinal) { super(ordinal); }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOrientation.class);
}
