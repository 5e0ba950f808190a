// Stand-in for the UI toolkit's expandable pane (javax.baja.ui.pane.BExpandablePane): a summary
// widget with an expander button; the expansion shows below it when expanded.
package javax.baja.ui.pane;

import javax.baja.gx.BBrush;
import javax.baja.gx.RectGeom;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;

public class BExpandablePane extends BPane
{
  public static final Property summary = newProperty(0, new BNullWidget(), null);
  public static final Property expansion = newProperty(0, new BNullWidget(), null);
  public static final Property expanded = newProperty(0, false, null);
  public static final Property expanderVisible = newProperty(0, true, null);
  public static final Property summaryBackground = newProperty(0, BBrush.NULL, null);

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BExpandablePane.class);

  public BExpandablePane() {}
  public BExpandablePane(BWidget summary, BWidget expansion) { setSummary(summary); setExpansion(expansion); }

  public BWidget getSummary() { return (BWidget)get(summary); }
  public void setSummary(BWidget w) { set(summary, w == null ? new BNullWidget() : w, null); }
  public BWidget getExpansion() { return (BWidget)get(expansion); }
  public void setExpansion(BWidget w) { set(expansion, w == null ? new BNullWidget() : w, null); }
  public boolean isExpanded() { return getBoolean(expanded); }
  public void setExpanded(boolean v) { setBoolean(expanded, v, null); relayout(); }
  public boolean isExpanderVisible() { return getBoolean(expanderVisible); }
  public void setExpanderVisible(boolean v) { setBoolean(expanderVisible, v, null); }
  public BBrush getSummaryBackground() { return (BBrush)get(summaryBackground); }

  /** Where the expander button sits: a square at the top left. */
  public RectGeom getButtonGeom() { return new RectGeom(0, 0, BUTTON, BUTTON); }

  @Override public void doLayout(BWidget[] kids)
  {
    BWidget s = getSummary(), e = getExpansion();
    javax.baja.gx.Size ss = s.getPreferredSize();
    double sh = Math.max(ss.height, BUTTON);
    s.setBounds(BUTTON + 2, 0, Math.max(0, getWidth() - BUTTON - 2), sh);
    e.setBounds(0, sh, getWidth(), isExpanded() ? Math.max(0, getHeight() - sh) : 0);
    e.setVisible(isExpanded());
  }

  private static final double BUTTON = 12;
}
