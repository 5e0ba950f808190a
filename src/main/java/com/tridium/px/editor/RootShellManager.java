package com.tridium.px.editor;

import com.tridium.px.editor.studio.RootStudio;
import com.tridium.ui.ShellManager;
import com.tridium.ui.ShellPeer;

import java.util.Collection;
import java.util.HashMap;

import javax.baja.gx.Point;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.transfer.BTransferWidget;
import javax.baja.ui.transfer.DragRenderer;
import javax.baja.ui.transfer.TransferContext;

/**
 * Shell manager for widgets in the Px editor's design view. Repaints go to the RootStudio, input
 * enabling goes to the editor pane's shell, and most other shell services are no-ops or throw.
 */
public class RootShellManager implements ShellManager
{

  RootShellManager(BPxEditorPane editorPane,
                   RootStudio    studio)
  {
    this.editorPane = editorPane;
    this.studio     = studio;
  }

  /**
   * Make layout pass on any widgets that have been relayed out
   * and are pending layout.
   */
  public void layoutWidgets()
  {
    // The queue is copied and cleared under the lock, but layout runs outside it, so relayout
    // calls from other threads do not block and land in the next pass.
    BWidget[] relayout = null;

    synchronized (relayoutQueue)
    {
      if (relayoutQueue.size() > 0)
      {
        Collection<BWidget> values = relayoutQueue.values();
        relayout = values.toArray(new BWidget[0]);
        relayoutQueue.clear();
      }
    }

    if (relayout != null)
    {
      // Relayout requests made while this thread is laying out are ignored
      layoutThread = Thread.currentThread();
      for (int i = 0; i < relayout.length; i++)
      {
        relayout[i].layout();
      }
      layoutThread = null;

      checkMouseOver();
    }
  }

  /**
   * Repaint all children.
   */
  public void repaint()
  {
    studio.repaint();
  }

  /**
   * Repaint the specified rectangle on the specified
   * widget and any children.
   */
  public void repaint(BWidget c, int x, int y, int w, int h)
  {
    Point topLeft = studio.translateToRoot(c, new Point(x, y));
    Point bottomRight = studio.translateToRoot(c, new Point(x + w, y + h));

    // Points are clamped at 0 in root coordinates, so regions scrolled above or left of the studio
    // do not yield negative repaint bounds.
    if (topLeft.x < 0)
    {
      topLeft.x = 0;
    }
    if (topLeft.y < 0)
    {
      topLeft.y = 0;
    }
    if (bottomRight.x < 0)
    {
      bottomRight.x = 0;
    }
    if (bottomRight.y < 0)
    {
      bottomRight.y = 0;
    }

    studio.repaint(topLeft.x, topLeft.y, bottomRight.x - topLeft.x, bottomRight.y - topLeft.y);
  }

  /**
   * Relayout the specified widget at the earliest convenience.
   */
  public void relayout(BWidget item, boolean flush)
  {
    synchronized (relayoutQueue)
    {
      // Requests from the thread that is currently laying out are dropped. The map keeps each
      // widget at most once.
      if (layoutThread != Thread.currentThread())
      {
        if (relayoutQueue.get(item) == null)
        {
          relayoutQueue.put(item, item);
        }
      }
    }

    if (flush)
    {
      layoutWidgets();
    }

    // Repaints the whole studio on every call, even when the request was dropped.
    repaint();
  }

  /**
   * Attempt to queue a widget for relayout at the earliest
   * convenience. Return true if the relayout was queued, returns
   * false if the widget was already queued.
   */
  public boolean enqueueRelayout(BWidget item)
  {
    synchronized (relayoutQueue)
    {
      if (layoutThread != Thread.currentThread())
      {
        if (relayoutQueue.get(item) == null)
        {
          relayoutQueue.put(item, item);
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Enable input
   */
  public void enableInput()
  {
    ShellManager shell = editorPane.getShellManager();
    if (shell != null) shell.enableInput();
  }

  /**
   * Disable input
   */
  public void disableInput()
  {
    ShellManager shell = editorPane.getShellManager();
    if (shell != null) shell.disableInput();
  }

  /**
   * Get the shell's Widget.
   */
  public BWidget getShell()
  {
    // There is no shell widget; callers must handle null.
    return null;
  }

  /**
   * Get the editor's ShellPeer.
   */
  public ShellPeer getShellPeer()
  {
    // This manager has no native peer, and calling it is an error.
    throw new IllegalStateException();
  }

////////////////////////////////////////////////////////
/// TBD - needed for BWidget functionality
///////////////////////////////////////////////////////

  public void activate()
  {
  }

  public void deactivate()
  {
  }

  /**
   * Translates the given point from the specified component's
   * coordinate system to the screen coordinate system.
   */
  public Point translateToScreen(BWidget c, Point pt)
  {
    throw new IllegalStateException();
  }

  /**
   * Return if this widget has the keyboard focus.
   */
  public boolean hasFocus(BWidget thisWidget)
  {
    return false;
  }

  /**
   * Request that this widget receive the keyboard focus.
   */
  public void requestFocus(BWidget thisWidget)
  {
  }

  /**
   * Return the current widget that has the keyboard focus.
   */
  public BWidget getCurrentFocus()
  {
    throw new IllegalStateException();
  }

  /**
   * Reset the hover timer, then reset the hover tip.
   */
  public void resetHover(BWidget widget)
  {
  }

  /**
   * Start a native drag/drop operation.
   */
  public void startDragOperation(BTransferWidget source,
                                 BMouseEvent event,
                                 TransferContext context,
                                 DragRenderer renderer)
  {
  }

  /**
   * Update the hovering item on which the mouse is.
   */
  public void checkMouseOver()
  {
  }

  /**
   * Update the mouse cursor.
   */
  public void updateMouseCursor()
  {
  }

  public void enterBusy(BWidget w)
  {
  }

  public void exitBusy(BWidget w)
  {
  }

  public void setHoldLayout(boolean value)
  {
  }

  /**
   * Always true, so hosted widgets act in design mode.
   */
  public boolean isDesignTime()
  {
    return true;
  }

  private BPxEditorPane editorPane;
  private RootStudio studio;
  private HashMap<BWidget, BWidget> relayoutQueue = new HashMap<BWidget, BWidget>();
  private Thread layoutThread;

}
