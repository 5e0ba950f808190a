// Stand-in for the UI toolkit's enum ScaleMode (javax.baja.ui.enums.BScaleMode): image scale mode.
package javax.baja.ui.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BScaleMode extends BFrozenEnum
{
  public static final int NONE = 0;
  public static final int FIT = 1;
  public static final int FIT_RATIO = 2;
  public static final int FIT_WIDTH = 3;
  public static final int FIT_HEIGHT = 4;
  public static final BScaleMode none = new BScaleMode(NONE);
  public static final BScaleMode fit = new BScaleMode(FIT);
  public static final BScaleMode fitRatio = new BScaleMode(FIT_RATIO);
  public static final BScaleMode fitWidth = new BScaleMode(FIT_WIDTH);
  public static final BScaleMode fitHeight = new BScaleMode(FIT_HEIGHT);
  public static final BScaleMode DEFAULT = none;

  public static BScaleMode make(int ordinal) { return (BScaleMode)DEFAULT.getRange().get(ordinal); }
  public static BScaleMode make(String tag) { return (BScaleMode)DEFAULT.getRange().get(tag); }

  private BScaleMode(int ordinal) { super(ordinal); }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BScaleMode.class);
}
