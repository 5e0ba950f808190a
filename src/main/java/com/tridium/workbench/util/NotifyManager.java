/*
 * Shows toast-style notification windows that slide up from the bottom of the screen, count down a
 * timeout meter, then slide away and close. Every window shares one parentless frame and is
 * tracked in a concurrent map from window to its meter. Each open starts its own animation thread,
 * and that thread reads the map to stack the new window above the others.
 */
package com.tridium.workbench.util;

import com.tridium.ui.UiEnv;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.gx.BColor;
import javax.baja.gx.BInsets;
import javax.baja.gx.IRectGeom;
import javax.baja.ui.BBorder;
import javax.baja.ui.BFrame;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWindow;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.workbench.util.BNotifyPane;

public class NotifyManager
{

  /**
   * The shared instance is created lazily on first call.
   */
  public static NotifyManager get()
  {
    if (instance == null)
      instance = new NotifyManager();

    return instance;
  }

  NotifyManager()
  {
    frame = new BFrame();//no parent
    screen = UiEnv.get().getScreenBounds(null);
  }

  public void open(BNotifyPane pane, int timeout)
  {
    BWindow w = makeWindow(pane, timeout);
    (new Animate(w, timeout)).start();
  }

  public void close(BNotifyPane pane)
  {

  }

  /**
   * The meter sits to the right of the pane's content and is registered in the map before the
   * window opens, so animations already running count this window when they stack.
   */
  private BWindow makeWindow(BNotifyPane content, double timeout)
  {
    BTimeoutMeter meter = new BTimeoutMeter(timeout);
    BEdgePane edge = new BEdgePane();
    edge.setCenter(new BBorderPane(content));
    edge.setRight(meter);

    BBorderPane pane = new BBorderPane(edge);
    pane.setBorder(BBorder.make("1px solid black"));
    pane.setFill(BColor.make(0xeeeeee).toBrush());
    pane.setPadding(BInsets.make(0,0,0,0));

    BWindow w = new BWindow(frame, pane);
    hash.put(w, meter);
    return w;
  }

  class Animate
    extends Thread
  {
    public Animate(BWindow w, int timeout)
    {
      super("Ui:NotifyAnimation");
      window  = w;
      this.timeout = timeout;
    }

    public void run()
    {
      BWidget c = window.getContent();

      c.computePreferredSize();
      double w = c.getPreferredWidth();
      double h = c.getPreferredHeight();
      // The start position is at the bottom of the screen bounds, right-aligned; x is the screen
      // width minus the preferred width.
      double x = screen.width()-w;
      double y = screen.height()-h;
      double dy = screen.height();
      Iterator<BWindow> iter = hash.keySet().iterator();
      while (iter.hasNext())
      {
        BWindow temp =  iter.next();
        if (temp != window)
        {
          // Each other open window lifts this one by its height minus 1, so adjacent borders
          // overlap by one pixel. With one 60-pixel window already open, both the target and start
          // positions rise by 59.
          y -= temp.getContent().getPreferredHeight()-1;
          dy -= temp.getContent().getPreferredHeight()-1;
        }
      }
      window.setScreenBounds(x, dy, w, h);
      window.open();
      // The window moves 5 pixels every 50 ms, or 100 pixels per second, so a 60-pixel window
      // needs 12 steps. The last step is clamped to the target.
      while (dy > y)
      {
        try { Thread.sleep(rate); } catch(Exception e)
        {
        }
        dy -= delta;
        if (dy < y) dy = y;
        window.setScreenBounds(x, dy, w, h);
      }

      // animate timeoutMeter
      BTimeoutMeter m = hash.get(window);
      int dr = 0;
      // Counts down in 100 ms ticks, so a 4000 ms timeout redraws the meter 40 times, from 3900
      // down to 0. An interrupted sleep skips the increment and repeats the tick.
      while (dr < timeout)
      {
        try { Thread.sleep(100); dr += 100; } catch(Exception e)
        {
        }
         m.setCurrent(timeout-dr);
         m.repaint();
      }

      // animate close
      while (dy < screen.height())
      {
        try { Thread.sleep(rate); } catch(Exception e)
        {
        }
        dy += (delta );
        window.setScreenBounds(x, dy, w, h);
      }
      window.close();
      // Removal comes after close, so windows opened before this point still stack above it.
      hash.remove(window);
    }

    private BWindow window;
    private int timeout;
  }

/////////////////////////////////////////////
// Attributes
/////////////////////////////////////////////

  private static NotifyManager instance;
  private static final int DEFAULT_TIMEOUT = 4000;
  private static final int rate  = 50;
  private static final int delta = 5;
  private BFrame frame;
  private IRectGeom screen;

  private ConcurrentHashMap<BWindow, BTimeoutMeter> hash = new ConcurrentHashMap<BWindow, BTimeoutMeter>();
}
