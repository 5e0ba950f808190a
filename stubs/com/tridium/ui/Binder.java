// Stand-in for the UI toolkit's binder (com.tridium.ui.Binder, host code): resolves the ords of
// the bindings under a widget tree, relative to the tree's base target, subscribes to the
// components they reach and pushes each change into the bound widgets (BBinding.targetChanged).
// One item per distinct ord; checkItems resolves what is not resolved yet.
package com.tridium.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.Subscriber;
import javax.baja.ui.BBinding;
import javax.baja.ui.BWidget;

public class Binder
{
  public Binder() { this(null); }
  public Binder(BWidget owner) { this.owner = owner; }

  public BWidget getOwner() { return owner; }

  /** The bindings the binder serves. */
  public synchronized BBinding[] getBindings()
  {
    List<BBinding> all = new ArrayList<>();
    for (Item i : items.values()) all.addAll(i.bindings);
    return all.toArray(new BBinding[0]);
  }

  /** Start: collect the bindings under the owner; ords resolve against the base. */
  public synchronized void start(OrdTarget base, OrdTarget target)
  {
    this.base = base;
    isAlive = true;
    if (owner != null) collect(owner);
    checkWorker();
  }

  /** Start on the base target, in the user's context. */
  public void start(OrdTarget base, javax.baja.sys.Context cx) { start(base, base); }

  public synchronized void stop()
  {
    unresolve();
    isAlive = false;
    items.clear();
  }

  /** Add a binding to serve. */
  public synchronized void bind(BBinding binding)
  {
    String key = binding.getOrd().toString();
    items.computeIfAbsent(key, k -> new Item(binding.getOrd())).bindings.add(binding);
  }

  /** Stop serving a binding. */
  public synchronized void unbind(BBinding binding)
  {
    for (Item i : items.values()) i.bindings.remove(binding);
  }

  /** Resolve the items not resolved yet and push their targets into their bindings. */
  public void checkItems()
  {
    List<Item> todo = new ArrayList<>();
    synchronized (this)
    {
      if (!isAlive) return;
      for (Item i : items.values()) if (i.target == null && !i.ord.isNull()) todo.add(i);
    }
    for (Item i : todo)
    {
      try
      {
        i.target = base == null ? i.ord.resolve() : i.ord.resolve(base.get(), base);
      }
      catch (Exception e)
      {
        i.target = null;
        continue;
      }
      HashMap<BComponent, BComponent> toSubscribe = new HashMap<>();
      postResolve(i, toSubscribe);
      for (BComponent c : toSubscribe.keySet()) subscriber.subscribe(c);
      if (i.target != null) updateBindings(i.bindings, i.target);
    }
  }

  /** Start the worker that keeps checking the items: the stand-in checks when asked. */
  protected synchronized void checkWorker() {}

  /** A resolved item: its component is subscribed (entries of the map). */
  protected void postResolve(Item item, HashMap<BComponent, BComponent> toSubscribe)
  {
    OrdTarget t = item.getTarget();
    if (t == null) return;
    BComponent c = t.getComponent();
    if (c != null) toSubscribe.put(c, c);
  }

  /** Forget every resolved target, so the next checkItems resolves them again. */
  public void unresolve()
  {
    subscriber.unsubscribeAll();
    synchronized (this) { for (Item i : items.values()) i.target = null; }
  }

  /** Push the target into the bindings. */
  protected void updateBindings(List<BBinding> bindings, OrdTarget target)
  {
    for (BBinding b : bindings) b.targetChanged(target);
  }

  private void collect(BWidget w)
  {
    for (BBinding b : w.getBindings()) bind(b);
    for (BWidget kid : w.getChildWidgets()) collect(kid);
  }

  private final Subscriber subscriber = new Subscriber()
  {
    public void event(BComponentEvent e)
    {
      List<Item> hit = new ArrayList<>();
      synchronized (Binder.this)
      {
        for (Item i : items.values())
          if (i.target != null && i.target.getComponent() == e.getSourceComponent()) hit.add(i);
      }
      for (Item i : hit) updateBindings(i.bindings, i.target);
    }
  };

  /** The bindings of one ord and the target it resolved to. */
  public static class Item
  {
    Item(BOrd ord) { this.ord = ord; }
    public BOrd getOrd() { return ord; }
    public OrdTarget getTarget() { return target; }
    public void removeTarget() { target = null; }
    public List<BBinding> getBindings() { return bindings; }
    final BOrd ord;
    final List<BBinding> bindings = new ArrayList<>();
    OrdTarget target;
  }

  private final BWidget owner;
  private final Map<String, Item> items = new LinkedHashMap<>();
  private OrdTarget base;
  /** Whether the binder runs (started and not stopped). */
  protected boolean isAlive;
}
