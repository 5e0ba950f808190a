// Stand-in for the UI toolkit's widget (javax.baja.ui.BWidget): the host's renderer is not rebuilt.
// A widget is a component whose child widgets form the widget tree; layout keeps plain bounds,
// painting draws nothing, and describe()/toTreeString() print the tree as text.
package javax.baja.ui;

import java.util.ArrayList;
import java.util.List;

import javax.baja.gx.BBrush;
import javax.baja.gx.Graphics;
import javax.baja.gx.Point;
import javax.baja.gx.RectGeom;
import javax.baja.gx.Size;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.event.BFocusEvent;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;

public class BWidget extends BComponent
{
  public static final Property enabled = newProperty(0, true, null);
  public static final Property visible = newProperty(0, true, null);
  public static final Property layout = newProperty(0, BLayout.DEFAULT, null);
  /** Fired with the mouse events the widget gets. */
  public static final javax.baja.sys.Topic mouseEvent = newTopic(0, null);
  public static final javax.baja.sys.Topic keyEvent = newTopic(0, null);

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWidget.class);

  public BWidget() {}

  /** The running application (the workbench), or null. */
  public static BWidgetApplication getApplication() { return application; }
  static BWidgetApplication application;

////////////////////////////////////////////////////////////////
// Tree
////////////////////////////////////////////////////////////////

  public BWidget getParentWidget()
  {
    BObject p = getParent();
    return p instanceof BWidget ? (BWidget)p : null;
  }

  /** The bindings of the widget: its binding children. */
  public BBinding[] getBindings() { return getChildren(BBinding.class); }

  public BWidget[] getChildWidgets()
  {
    List<BWidget> list = new ArrayList<>();
    for (Property p : getPropertiesArray())
    {
      BValue v = get(p);
      if (v instanceof BWidget) list.add((BWidget)v);
    }
    return list.toArray(new BWidget[0]);
  }

  public BWidgetShell getShell()
  {
    for (BWidget w = this; w != null; w = w.getParentWidget())
      if (w instanceof BWidgetShell) return (BWidgetShell)w;
    return null;
  }

  public boolean isEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }
  public boolean getEnabled() { return getBoolean(enabled); }
  public boolean isVisible() { return getBoolean(visible); }
  public void setVisible(boolean v) { setBoolean(visible, v, null); }
  public boolean getVisible() { return getBoolean(visible); }

  /** A point in a child's coordinates, in this widget's: moved by the child's position. */
  public Point translateFromChild(BWidget child, Point p) { return new Point(p.x() + child.getX(), p.y() + child.getY()); }
  /** A point in this widget's coordinates, in a child's. */
  public Point translateToChild(BWidget child, Point p) { return new Point(p.x() - child.getX(), p.y() - child.getY()); }

////////////////////////////////////////////////////////////////
// Layout (plain bounds, no renderer)
////////////////////////////////////////////////////////////////

  public double getX() { return x; }
  public double getY() { return y; }
  public double getWidth() { return width; }
  public double getHeight() { return height; }
  public Size getSize() { return new Size(width, height); }
  public RectGeom getBounds() { return new RectGeom(x, y, width, height); }
  public void setBounds(double x, double y, double w, double h) { this.x = x; this.y = y; this.width = w; this.height = h; }
  public void setSize(double w, double h) { this.width = w; this.height = h; }
  public void setX(double x) { this.x = x; }
  /** Where the widget sits in a canvas pane. */
  public BLayout getLayout() { return (BLayout)get(layout); }
  public void setLayout(BLayout v) { set(layout, v == null ? BLayout.DEFAULT : v, null); }
  public void setY(double y) { this.y = y; }

  public double getPreferredWidth() { return prefWidth; }
  public double getPreferredHeight() { return prefHeight; }
  public Size getPreferredSize() { computePreferredSize(); return new Size(prefWidth, prefHeight); }
  public void setPreferredSize(double w, double h) { prefWidth = w; prefHeight = h; }
  public void computePreferredSize() {}
  public void doLayout(BWidget[] kids) {}
  public void layout() { doLayout(getChildWidgets()); }
  /** Ask the shell's manager (if the shell has one) to lay the widget out again. */
  /** Whether the widget waits for its first layout (it has no size yet). */
  public boolean needsLayout() { return width == 0 && height == 0; }
  public void relayout() { com.tridium.ui.ShellManager m = manager(); if (m != null) m.relayout(this, false); }
  public void relayoutSync() { com.tridium.ui.ShellManager m = manager(); if (m != null) m.relayout(this, true); }
  /** Ask the shell's manager (if the shell has one) to paint the widget again. */
  public void repaint() { repaint(0, 0, width, height); }
  public void repaint(double x, double y, double w, double h)
  {
    com.tridium.ui.ShellManager m = manager();
    if (m != null) m.repaint(this, (int)x, (int)y, (int)w, (int)h);
  }
  private com.tridium.ui.ShellManager manager()
  {
    BWidgetShell s = getShell();
    return s == null ? null : s.getShellManager();
  }
  public void paint(Graphics g) {}
  /** A drag is over the widget: the drop actions it takes (none). */
  public int doDragOver(javax.baja.ui.transfer.TransferContext cx) { return 0; }
  /** A drop on the widget: what it did, to undo (it takes none). */
  public CommandArtifact doDrop(javax.baja.ui.transfer.TransferContext cx) throws Exception { return null; }
  /** Paints a child at its place. */
  public void paintChild(Graphics g, BWidget child) { g.push(); g.translate(child.getX(), child.getY()); child.paint(g); g.pop(); }
  public void requestFocus() {}
  /** Whether the point, in this widget's own coordinates, falls inside it. */
  /** The room kept free inside the widget's edges (none). */
  public javax.baja.gx.BInsets getInsets() { return javax.baja.gx.BInsets.NULL; }
  /** The point of this widget in the coordinates of the screen (of its top widget). */
  public Point translateToScreen(Point p)
  {
    double x = p.x(), y = p.y();
    for (BWidget w = this; w != null; w = w.getParentWidget()) { x += w.getX(); y += w.getY(); }
    return new Point(x, y);
  }
  public boolean contains(double px, double py) { return px >= 0 && py >= 0 && px < width && py < height; }
  public void setMouseCursor(MouseCursor c) { mouseCursor = c; }
  public MouseCursor getMouseCursor() { return mouseCursor; }
  /** Run on the UI thread; the stand-in has no event loop, so it runs now. */
  public static void invokeLater(Runnable r) { r.run(); }
  /** Show the busy state on the shell, if the widget is in one. */
  public void enterBusy() { BWidgetShell s = getShell(); if (s != null && s != this) s.enterBusy(); }
  public void exitBusy() { BWidgetShell s = getShell(); if (s != null && s != this) s.exitBusy(); }
  public boolean hasFocus() { return false; }
  /** The widget's bindings changed (their targets): it is laid out again. */
  public void bindingsChanged() { relayout(); }
  /** Whether the widget is being edited in a px editor (its shell's manager says so). */
  public boolean isDesignTime() { com.tridium.ui.ShellManager m = manager(); return m != null && m.isDesignTime(); }
  public boolean isFocusTraversable() { return false; }
  public void scrollToVisible(RectGeom r) {}
  public boolean isShown() { return isVisible(); }
  public String getStyleSelector() { return null; }
  public String getStyleClasses() { return styleClasses; }
  public void setStyleClasses(String s) { styleClasses = s; }
  /** The id the theme's style sheet picks the widget by. */
  public void setStyleId(String id) { styleId = id; }
  public String getStyleId() { return styleId; }
  private String styleId;
  public String getToolTip() { return toolTip; }
  public void setToolTip(String t) { toolTip = t; }
  public BBrush getBackground() { return null; }
  public BBrush getForeground() { return null; }

////////////////////////////////////////////////////////////////
// Events (the renderer sends none; the code may call them directly)
////////////////////////////////////////////////////////////////

  public void mousePressed(BMouseEvent e) {}
  public void mouseReleased(BMouseEvent e) {}
  public void mouseMoved(BMouseEvent e) {}
  public void mouseDragged(BMouseEvent e) {}
  public void mouseEntered(BMouseEvent e) {}
  public void mouseExited(BMouseEvent e) {}
  public void mouseWheel(BMouseEvent e) {}
  /** The mouse rests over the widget. */
  public void mouseHover(BMouseEvent e) {}
  public void mousePulse(BMouseEvent e) {}
  public void mousePulsed(BMouseEvent e) {}
  public void keyPressed(BKeyEvent e) {}
  public void keyReleased(BKeyEvent e) {}
  public void keyTyped(BKeyEvent e) {}
  public void focusGained(BFocusEvent e) {}
  public void focusLost(BFocusEvent e) {}
  /** Fires the focus event on this widget's focusEvent topic, if it has one. */
  /** Fires the event on the widget's "keyEvent" topic, if it has one. */
  public void fireKeyEvent(BKeyEvent e)
  {
    javax.baja.sys.Slot s = getSlot("keyEvent");
    if (s instanceof javax.baja.sys.Topic) fire((javax.baja.sys.Topic)s, e, null);
  }

  /** Fires the event on the widget's mouseEvent topic. */
  public void fireMouseEvent(BMouseEvent e) { fire(mouseEvent, e, null); }

  public void fireFocusEvent(BFocusEvent e)
  {
    javax.baja.sys.Slot s = getSlot("focusEvent");
    if (s instanceof javax.baja.sys.Topic) fire((javax.baja.sys.Topic)s, e, null);
  }
  public boolean isMouseOver() { return false; }

////////////////////////////////////////////////////////////////
// Text form of the tree
////////////////////////////////////////////////////////////////

  /** One line of text on this widget: its type and what it shows. */
  public String describe()
  {
    return getType().getTypeName();
  }

  public String toTreeString()
  {
    StringBuilder s = new StringBuilder();
    tree(s, "");
    return s.toString();
  }

  void tree(StringBuilder s, String indent)
  {
    if (!isVisible()) return;
    for (String line : describe().split("\n", -1))
      s.append(indent).append(line).append('\n');
    for (BWidget kid : getChildWidgets()) kid.tree(s, indent + "  ");
  }

  private double x, y, width, height, prefWidth, prefHeight;
  private String styleClasses, toolTip;
  private MouseCursor mouseCursor = MouseCursor.normal;
}
