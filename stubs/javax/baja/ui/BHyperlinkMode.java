// Stand-in for the UI toolkit's enum HyperlinkMode (javax.baja.ui.BHyperlinkMode): where a hyperlink
// shows its target: in place of the current view, or in a new tab.
package javax.baja.ui;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BHyperlinkMode extends BFrozenEnum
{
  public static final BHyperlinkMode replace = new BHyperlinkMode(0);
  public static final BHyperlinkMode newTab = new BHyperlinkMode(1);
  public static final BHyperlinkMode DEFAULT = replace;

  private BHyperlinkMode(int ordinal) { super(ordinal); }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHyperlinkMode.class);
}
