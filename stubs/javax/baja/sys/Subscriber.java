// Stand-in for the framework core (javax.baja.sys): receives the events of the components it subscribes to.
package javax.baja.sys;

public class Subscriber
{
  public void event(BComponentEvent event) {}

  public void subscribe(BComponent c) { c.subscribe(this); subscribed.add(c); }
  public void unsubscribe(BComponent c) { c.unsubscribe(this); subscribed.remove(c); }
  /** Subscribe to the component and its descendants down to the depth. */
  public void subscribe(BComponent c, int depth)
  {
    subscribe(c);
    if (depth > 1) for (BComponent kid : c.getChildComponents()) subscribe(kid, depth - 1);
  }

  public void subscribe(BComponent c, int depth, Context cx) { subscribe(c, depth); }
  /** Subscribes to each component of the array. */
  public void subscribe(BComplex[] cs, int depth, Context cx) { for (BComplex c : cs) if (c instanceof BComponent) subscribe((BComponent)c, depth); }

  /** The kinds of events this subscriber is after. */
  public void setMask(BComponentEventMask mask) { this.mask = mask; }
  public BComponentEventMask getMask() { return mask; }

  private BComponentEventMask mask = BComponentEventMask.EMPTY;

  /** The number of components subscribed. */
  public int getSubscriptionCount() { return subscribed.size(); }

  public boolean isSubscribed(BComponent c) { return subscribed.contains(c); }

  public void unsubscribeAll() { for (BComponent c : subscribed.toArray(new BComponent[0])) unsubscribe(c); }

  private final java.util.Set<BComponent> subscribed = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

  /** A subscriber that hands each event to the handler. */
  public static Subscriber make(java.util.function.Consumer<BComponentEvent> handler)
  {
    return new Subscriber() { public void event(BComponentEvent event) { handler.accept(event); } };
  }
}
