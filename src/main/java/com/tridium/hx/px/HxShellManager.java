/*
 * Supplies a ShellManager for px widgets that are rendered on the server, where there is no
 * screen, focus or user input. Relayout and repaint requests become modification marks on the
 * widget's own BHxWidgetShell, and most other calls do nothing or return null, false or a fixed
 * answer.
 */
package com.tridium.hx.px;

import com.tridium.ui.ShellManager;
import com.tridium.ui.ShellPeer;

import javax.baja.gx.Point;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.transfer.BTransferWidget;
import javax.baja.ui.transfer.DragRenderer;
import javax.baja.ui.transfer.TransferContext;

public class HxShellManager
  implements ShellManager
{
  /**
   * HxPxCache passes in the BHxWidgetShell that this manager is then installed on, so getShell
   * returns that same shell.
   */
  public HxShellManager(BWidget shell)
  {
    this.shell = shell;
  }

  public void activate() { }

  public void deactivate() { }

  @Override
  public boolean forceFreshLayout()
  {
    return false;
  }

  @Override
  public boolean paintTranslucentShapes()
  {
    return true;
  }

  @Override
  public boolean allowScalingTransforms()
  {
    return false;
  }

  @Override
  public void disableInput()
  {

  }

  public void checkMouseOver() { }

  /**
   * Always requests a layout.
   *
   * @param c widget to enqueue
   *
   * @return forceLayout flag
   */
  public boolean enqueueRelayout(BWidget c)
  {
    return true;
  }

  public void enterBusy(BWidget w) { }

  public void exitBusy(BWidget w) { }

///////////////////////////////////////////////////////////////////////////
// Focus methods
///////////////////////////////////////////////////////////////////////////

  public BWidget getCurrentFocus()
  {
    // No focus is tracked here, so callers always get null and hasFocus always reports false.
    return null;
  }

  /**
   * @return the shell widget of this manager.
   */
  public BWidget getShell()
  {
    return shell;
  }

  public ShellPeer getShellPeer()
  {
    return null;
  }

  public boolean hasFocus(BWidget c) { return false; }

  public boolean isDesignTime()
  {
    return false;
  }

  /**
   * The cast requires the widget's shell to be a BHxWidgetShell and throws ClassCastException
   * otherwise; the sync flag is passed straight through to setModified.
   */
  public void relayout(BWidget widget, boolean sync)
  {
    ((BHxWidgetShell)widget.getShell()).setModified(widget, sync);
  }

  public void repaint() { }

  /**
   * The x, y, w and h arguments are ignored, so the whole widget is marked modified, with false as
   * the flag, the same mark HxPxBinder sets on bound widgets.
   */
  public void repaint(BWidget widget, int x, int y, int w, int h)
  {
    ((BHxWidgetShell)widget.getShell()).setModified(widget, false);
  }

  public void requestFocus(BWidget c) { }

  public void resetHover(BWidget w) { }

  public void startDragOperation(
    BTransferWidget source, BMouseEvent event,
    TransferContext transferContext, DragRenderer dragRenderer) { }

///////////////////////////////////////////////////////////////////////////
// Screen geom methods
///////////////////////////////////////////////////////////////////////////

  public Point translateToScreen(BWidget c, Point point) { return null; }

  public void updateMouseCursor() { }

  @Override
  public void enableInput()
  {

  }

///////////////////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////////////////

  private BWidget shell;
}
