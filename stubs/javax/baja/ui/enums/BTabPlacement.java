// Stand-in for the UI toolkit's tab placement enum (javax.baja.ui.enums): where a tabbed pane's
// tabs sit.
package javax.baja.ui.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BTabPlacement extends BFrozenEnum
{
  public static final int TOP = 0;
  public static final int LEFT = 1;
  public static final int BOTTOM = 2;
  public static final int RIGHT = 3;
  public static final BTabPlacement top = new BTabPlacement(TOP);
  public static final BTabPlacement left = new BTabPlacement(LEFT);
  public static final BTabPlacement bottom = new BTabPlacement(BOTTOM);
  public static final BTabPlacement right = new BTabPlacement(RIGHT);
  public static final BTabPlacement DEFAULT = top;

  public static BTabPlacement make(int ordinal) { return (BTabPlacement)DEFAULT.getRange().get(ordinal); }
  public static BTabPlacement make(String tag) { return (BTabPlacement)DEFAULT.getRange().get(tag); }

  private BTabPlacement(int ordinal) { super(ordinal); }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTabPlacement.class);
}
