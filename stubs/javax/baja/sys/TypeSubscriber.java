// Stand-in for the framework core (javax.baja.sys): a subscriber to every component of a type in
// a component space (those there when it subscribes).
package javax.baja.sys;

import javax.baja.space.BComponentSpace;

public class TypeSubscriber
  extends Subscriber
{
  public TypeSubscriber(BComponentSpace space) { this.space = space; }

  public void subscribe(Type type, Context cx)
  {
    if (space != null) subscribeTree(space.getRootComponent(), type);
  }

  private void subscribeTree(BComponent c, Type type)
  {
    if (c.getType().is(type)) subscribe(c);
    for (BComponent kid : c.getChildComponents()) subscribeTree(kid, type);
  }

  private final BComponentSpace space;
}
