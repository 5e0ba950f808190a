// Stand-in for the framework core (javax.baja.sys): receives the events of the components it subscribes to.
package javax.baja.sys;

public class Subscriber
{
  public void event(BComponentEvent event) {}

  public void subscribe(BComponent c) { c.subscribe(this); }
  public void unsubscribe(BComponent c) { c.unsubscribe(this); }
}
