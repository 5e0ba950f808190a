// Stand-in for the UI toolkit's widget (javax.baja.ui.BWidget): the host's renderer is not rebuilt.
// A widget is a component whose child widgets form the widget tree; layout keeps plain bounds,
// painting draws nothing, and describe()/toTreeString() print the tree as text.
package javax.baja.ui;

import java.util.ArrayList;
import java.util.List;

import javax.baja.gx.BBrush;
import javax.baja.gx.Graphics;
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

  public boolean isEnabled() { return enabled; }
  public void setEnabled(boolean v) { enabled = v; }
  public boolean isVisible() { return visible; }
  public void setVisible(boolean v) { visible = v; }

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
  public void setY(double y) { this.y = y; }

  public double getPreferredWidth() { return prefWidth; }
  public double getPreferredHeight() { return prefHeight; }
  public Size getPreferredSize() { computePreferredSize(); return new Size(prefWidth, prefHeight); }
  public void setPreferredSize(double w, double h) { prefWidth = w; prefHeight = h; }
  public void computePreferredSize() {}
  public void doLayout(BWidget[] kids) {}
  public void layout() { doLayout(getChildWidgets()); }
  public void relayout() {}
  public void relayoutSync() {}
  public void repaint() {}
  public void repaint(double x, double y, double w, double h) {}
  public void paint(Graphics g) {}
  public void requestFocus() {}
  /** Whether the point, in this widget's own coordinates, falls inside it. */
  public boolean contains(double px, double py) { return px >= 0 && py >= 0 && px < width && py < height; }
  public void setMouseCursor(MouseCursor c) { mouseCursor = c; }
  public MouseCursor getMouseCursor() { return mouseCursor; }
  /** Run on the UI thread; the stand-in has no event loop, so it runs now. */
  public static void invokeLater(Runnable r) { r.run(); }
  /** Show the busy state on the shell, if the widget is in one. */
  public void enterBusy() { BWidgetShell s = getShell(); if (s != null && s != this) s.enterBusy(); }
  public void exitBusy() { BWidgetShell s = getShell(); if (s != null && s != this) s.exitBusy(); }
  public boolean hasFocus() { return false; }
  public boolean isFocusTraversable() { return false; }
  public void scrollToVisible(RectGeom r) {}
  public boolean isShown() { return isVisible(); }
  public String getStyleSelector() { return null; }
  public String getStyleClasses() { return styleClasses; }
  public void setStyleClasses(String s) { styleClasses = s; }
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
  public void mousePulse(BMouseEvent e) {}
  public void keyPressed(BKeyEvent e) {}
  public void keyReleased(BKeyEvent e) {}
  public void keyTyped(BKeyEvent e) {}
  public void focusGained(BFocusEvent e) {}
  public void focusLost(BFocusEvent e) {}
  /** Fires the focus event on this widget's focusEvent topic, if it has one. */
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

  private boolean enabled = true, visible = true;
  private double x, y, width, height, prefWidth, prefHeight;
  private String styleClasses, toolTip;
  private MouseCursor mouseCursor = MouseCursor.normal;
}
