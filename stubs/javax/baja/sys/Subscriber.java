// Stand-in for the framework core (javax.baja.sys): receives the events of the components it subscribes to.
package javax.baja.sys;

public class Subscriber
{
  public void event(BComponentEvent event) {}

  public void subscribe(BComponent c) { c.subscribe(this); subscribed.add(c); }
  public void unsubscribe(BComponent c) { c.unsubscribe(this); subscribed.remove(c); }
  public void unsubscribeAll() { for (BComponent c : subscribed.toArray(new BComponent[0])) unsubscribe(c); }

  private final java.util.Set<BComponent> subscribed = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
}
