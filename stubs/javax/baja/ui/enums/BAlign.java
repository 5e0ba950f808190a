// Stand-in for the UI toolkit's enum Align (javax.baja.ui.enums.BAlign): where a label's icon sits
// beside its text.
package javax.baja.ui.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BAlign extends BFrozenEnum
{
  public static final int LEFT = 0;
  public static final int TOP = 1;
  public static final int RIGHT = 2;
  public static final int BOTTOM = 3;
  public static final int CENTER = 4;
  public static final BAlign left = new BAlign(LEFT);
  public static final BAlign top = new BAlign(TOP);
  public static final BAlign right = new BAlign(RIGHT);
  public static final BAlign bottom = new BAlign(BOTTOM);
  public static final BAlign center = new BAlign(CENTER);
  public static final BAlign DEFAULT = left;

  public static BAlign make(int ordinal) { return (BAlign)DEFAULT.getRange().get(ordinal); }
  public static BAlign make(String tag) { return (BAlign)DEFAULT.getRange().get(tag); }

  private BAlign(int ordinal) { super(ordinal); }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlign.class);
}
