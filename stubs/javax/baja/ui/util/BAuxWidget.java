// Stand-in for the UI toolkit's auxiliary widget (javax.baja.ui.util.BAuxWidget): a small widget whose
// size, painting and mouse handling its support object gives.
package javax.baja.ui.util;

import javax.baja.gx.BSize;
import javax.baja.gx.Graphics;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BMouseEvent;

public class BAuxWidget extends BWidget
{
  /** What the widget shows and does. */
  public static class Support
  {
    public BSize getPreferredSize() { return BSize.make(0, 0); }
    public void paint(Graphics g, double w, double h) {}
    public void mousePressed(BMouseEvent event) {}
  }

  public BAuxWidget() { this(new Support()); }
  public BAuxWidget(Support support) { this.support = support; }

  public Support getSupport() { return support; }

  @Override public void computePreferredSize() { BSize s = support.getPreferredSize(); setPreferredSize(s.width(), s.height()); }
  @Override public void paint(Graphics g) { support.paint(g, getWidth(), getHeight()); }
  @Override public void mousePressed(BMouseEvent e) { support.mousePressed(e); }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAuxWidget.class);

  private final Support support;
}
