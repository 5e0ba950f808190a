/*
 * Holds the ord target and binder for a hosted widget, and tracks when each widget was last
 * modified. `init` records the target and adds the widget. `setModified` stamps a widget with the
 * current time and can raise a sync flag. `ifSyncRequired` later consumes that flag, running its
 * callback once.
 */
package com.tridium.hx.px;

import com.tridium.ui.Binder;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.baja.naming.OrdTarget;
import javax.baja.naming.ViewQuery;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BIActiveOrdShell;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;

/**
 * Subclass of BWidgetShell that contains an ord target and a binder.
 */
public class BHxWidgetShell extends BWidgetShell implements BIActiveOrdShell
{
  ///////////////////////////////////////////////////////////
  // Type
  ///////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  
  /**
   @return the <code>Type</code> for this BHxWidgetShell instance. */
  public static final Type TYPE = Sys.loadType(BHxWidgetShell.class);

  ///////////////////////////////////////////////////////////
  // Constructor
  ///////////////////////////////////////////////////////////

  /**
   * Construct a widget shell
   */
  public BHxWidgetShell()
  {
  }

  /**
   * The peer argument is ignored, so this behaves like the no-argument constructor.
   */
  protected BHxWidgetShell(Object peer) {super();}

  public void init(BWidget widget, OrdTarget target)
  {
    this.target = target;
    add(null, widget);
  }

  public void setModified(BWidget widget, boolean sync)
  {
    // A later call for the same widget replaces the earlier stamp.
    timestamps.put(widget, Clock.time());
    if(sync)
    {
      requiresSync = true;
    }
  }

  public void ifSyncRequired(Runnable r)
  {
    if(requiresSync)
    {
      // The flag is cleared before the callback runs, so several `setModified(…, true)` calls
      // between checks lead to a single run.
      requiresSync = false;
      r.run();
    }
  }

  public BAbsTime getLastModified(BWidget widget)
  {
    BAbsTime lastModified = timestamps.get(widget);
    if(lastModified == null)
    {
      // Widgets never stamped, or whose entry has been dropped from the weak map, report `DEFAULT`
      // instead of null.
      return BAbsTime.DEFAULT;
    }
    return lastModified;
  }

  ////////////////////////////////////////////////////////////////
  // Binding
  ////////////////////////////////////////////////////////////////

  void setBinder(Binder binder)
  {
    this.binder = binder;
  }

  @Override
  public Object fw(int x, Object a, Object b, Object c, Object d)
  {
    switch (x)
    {
      case 302: return binder; // request for the bound binder
      default: return super.fw(x, a, b, c, d);
    }
  }

  public OrdTarget getActiveOrdTarget() {return target;}
  public String getActiveViewId()
  {
    ViewQuery query = target.getViewQuery();
    // With no view query, the view id is the empty string.
    return query != null ? query.getViewId() : "";
  }

  private Binder binder = null;
  /**
   * Weak keys let widgets that are otherwise unreferenced drop out of the map.
   */
  private Map<BWidget, BAbsTime> timestamps = Collections.synchronizedMap(new WeakHashMap<>());
  private OrdTarget target;

  /**
   * `volatile` makes a flag set on one thread visible to another.
   */
  private volatile boolean requiresSync = false;
}
