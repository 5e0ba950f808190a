// Stand-in for the UI toolkit's enum Halign (javax.baja.ui.enums.BHalign): horizontal alignment.
package javax.baja.ui.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BHalign extends BFrozenEnum
{
  public static final int LEFT = 0;
  public static final int CENTER = 1;
  public static final int RIGHT = 2;
  public static final int FILL = 3;
  public static final BHalign left = new BHalign(LEFT);
  public static final BHalign center = new BHalign(CENTER);
  public static final BHalign right = new BHalign(RIGHT);
  public static final BHalign fill = new BHalign(FILL);
  public static final BHalign DEFAULT = left;

  public static BHalign make(int ordinal) { return (BHalign)DEFAULT.getRange().get(ordinal); }
  public static BHalign make(String tag) { return (BHalign)DEFAULT.getRange().get(tag); }

  private BHalign(int ordinal) { super(ordinal); }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHalign.class);
}
