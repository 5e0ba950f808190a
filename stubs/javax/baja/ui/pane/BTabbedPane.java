// Stand-in for the UI toolkit's tabbed pane (javax.baja.ui.pane.BTabbedPane): each tab is a
// label pane child; one is selected.
package javax.baja.ui.pane;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.event.BWidgetEvent;

public class BTabbedPane extends BPane
{
  public static final Topic selectionModified = newTopic(0, null);

  /** Hooks a subclass gives for tab gestures. */
  public static class TabSupport
  {
    public void tabPopup(BLabelPane labelPane, BMouseEvent event) {}
  }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTabbedPane.class);

  public BTabbedPane() {}

  public BLabelPane[] getLabelPanes()
  {
    List<BLabelPane> list = new ArrayList<>();
    for (BWidget w : getChildWidgets()) if (w instanceof BLabelPane) list.add((BLabelPane)w);
    return list.toArray(new BLabelPane[0]);
  }

  public void addPane(BLabelPane pane) { add(null, pane); if (selected == null) selected = pane; }
  public void addPane(String label, BWidget content) { addPane(new BLabelPane(new BLabel(label), content)); }
  public void addPane(BLabel label, BWidget content) { addPane(new BLabelPane(label, content)); }
  public void removePane(BLabelPane pane)
  {
    if (pane.getParent() == this) remove(pane.getPropertyInParent());
    if (selected == pane) { BLabelPane[] p = getLabelPanes(); selected = p.length == 0 ? null : p[0]; }
  }
  public int getTabCount() { return getLabelPanes().length; }
  public BLabelPane getSelectedLabelPane() { return selected; }
  public BWidget getSelectedPane() { return selected == null ? null : selected.getContent(); }
  public int getSelectedIndex()
  {
    BLabelPane[] p = getLabelPanes();
    for (int i = 0; i < p.length; ++i) if (p[i] == selected) return i;
    return -1;
  }
  public void setSelectedIndex(int i) { selectLabelPane(getLabelPanes()[i]); }
  public void selectLabelPane(BLabelPane pane)
  {
    if (pane == selected) return;
    selected = pane;
    selectionModified(pane);
  }
  /** Called when the selected tab changes. */
  public void selectionModified(BLabelPane sel) { fire(selectionModified, new BWidgetEvent(BWidgetEvent.SELECTION_MODIFIED, this), null); }

  /**
   * Always null in this stub, unlike the toolkit's tabbed pane, which gives the label pane whose
   * tab lies under the point.
   */
  public BLabelPane tabAt(double x, double y) { return null; }
  public void setTabSupport(TabSupport s) { support = s; }
  public TabSupport getTabSupport() { return support; }
  public void setTabControl(BWidget w) { tabControl = w; }
  public void setShowSingleTab(boolean b) { showSingleTab = b; }
  public boolean getShowSingleTab() { return showSingleTab; }
  public void setPaintFullBorder(boolean b) { paintFullBorder = b; }
  public boolean getPaintFullBorder() { return paintFullBorder; }
  /** Where the tabs sit: top, bottom, left or right of the panes. */
  public javax.baja.ui.enums.BTabPlacement getTabPlacement() { return tabPlacement; }
  public void setTabPlacement(javax.baja.ui.enums.BTabPlacement p) { tabPlacement = p; }
  private boolean showSingleTab = true, paintFullBorder = true;
  private javax.baja.ui.enums.BTabPlacement tabPlacement = javax.baja.ui.enums.BTabPlacement.top;
  public void mouseDragStarted(BMouseEvent e) {}

  private BLabelPane selected;
  private TabSupport support;
  private BWidget tabControl;
}
