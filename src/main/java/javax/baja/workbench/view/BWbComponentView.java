package javax.baja.workbench.view;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BWbComponentView is a view on a component.  The view registers for
 * the events of the components it shows; each event is handed to
 * handleComponentEvent while the view is loaded, and the registrations
 * end when the view is deactivated or loads another value.
 */
public abstract class BWbComponentView
  extends BWbView
{
  /** A widget told when it gets attached to a view or detached from it. */
  public interface Attachable
  {
    void attached(BWbComponentView view);
    void detached(BWbComponentView view);
  }

  /** The component the view is loaded with, or null. */
  public BComponent getComponent()
  {
    BObject v = getCurrentValue();
    return v instanceof BComponent ? (BComponent)v : null;
  }

  /**
   * Register for the events of the component.  The depth says how many
   * levels of descendants are registered as well.
   */
  public void registerForComponentEvents(BComponent c, int depth)
  {
    if (c == null) return;
    if (!registered.containsKey(c))
    {
      c.subscribe(subscriber);
      registered.put(c, depth);
    }
    if (depth > 0)
      for (BComponent kid : c.getChildComponents()) registerForComponentEvents(kid, depth - 1);
  }

  public void registerForComponentEvents(BComponent c) { registerForComponentEvents(c, 0); }

  public void registerForComponentEvents(BComponent[] c, int depth)
  {
    for (int i = 0; i < c.length; ++i) registerForComponentEvents(c[i], depth);
  }

  public boolean isRegisteredForComponentEvents(BComponent c) { return registered.containsKey(c); }

  public void unregisterForComponentEvents(BComponent c)
  {
    if (registered.remove(c) != null) c.unsubscribe(subscriber);
  }

  public void unregisterForAllComponentEvents()
  {
    for (BComponent c : registered.keySet()) c.unsubscribe(subscriber);
    registered.clear();
  }

  /** Callback for the events of the registered components. */
  public void handleComponentEvent(BComponentEvent event) {}

  /** A widget that lives with the view; an Attachable is told now, and when the view is deactivated. */
  public void attach(javax.baja.ui.BWidget w)
  {
    if (!(w instanceof Attachable)) return;
    attached.add((Attachable)w);
    ((Attachable)w).attached(this);
  }

  /** The widget no longer lives with the view: an Attachable is told now. */
  public void unattach(javax.baja.ui.BWidget w)
  {
    if (w instanceof Attachable && attached.remove(w)) ((Attachable)w).detached(this);
  }

  @Override
  public void deactivated()
  {
    unregisterForAllComponentEvents();
    for (Attachable a : attached) a.detached(this);
    attached.clear();
  }

  /** As a value loads, the view ends its registrations and registers for the component it loads. */
  @Override
  protected void setLoading(boolean loading)
  {
    if (loading)
    {
      unregisterForAllComponentEvents();
      if (autoRegisterForComponentEvents) registerForComponentEvents(getComponent());
    }
    super.setLoading(loading);
  }

  @Override
  protected void doLoadValue(BObject value, Context cx) throws Exception {}

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbComponentView.class);

  /**
   * Whether the view registers for the events of the component it is
   * loaded with; a view that registers for events itself turns it off.
   */
  protected boolean autoRegisterForComponentEvents = true;

  private final Map<BComponent, Integer> registered = new LinkedHashMap<>();
  private final java.util.List<Attachable> attached = new java.util.ArrayList<>();
  private final Subscriber subscriber = new Subscriber()
  {
    @Override
    public void event(BComponentEvent event) { handleComponentEvent(event); }
  };
}
