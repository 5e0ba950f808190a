// Stand-in for the UI toolkit's shell manager contract (com.tridium.ui.ShellManager, host code):
// what a shell's widgets ask of the thing that hosts them (layout, paint, focus, input, drag).
package com.tridium.ui;

import javax.baja.gx.Point;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.transfer.BTransferWidget;
import javax.baja.ui.transfer.DragRenderer;
import javax.baja.ui.transfer.TransferContext;

public interface ShellManager
{
  void activate();
  void deactivate();
  default boolean forceFreshLayout() { return false; }
  default boolean paintTranslucentShapes() { return true; }
  default boolean allowScalingTransforms() { return true; }
  void disableInput();
  void enableInput();
  void checkMouseOver();
  /** Queue the widget for layout; true when it must be laid out now. */
  boolean enqueueRelayout(BWidget w);
  void enterBusy(BWidget w);
  void exitBusy(BWidget w);
  BWidget getCurrentFocus();
  BWidget getShell();
  ShellPeer getShellPeer();
  boolean hasFocus(BWidget w);
  boolean isDesignTime();
  void relayout(BWidget w, boolean sync);
  void repaint();
  void repaint(BWidget w, int x, int y, int width, int height);
  void requestFocus(BWidget w);
  void resetHover(BWidget w);
  void startDragOperation(BTransferWidget source, BMouseEvent event, TransferContext cx, DragRenderer renderer);
  Point translateToScreen(BWidget w, Point p);
  void updateMouseCursor();
}
