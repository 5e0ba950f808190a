// Stand-in for the framework's nav tree (javax.baja.nav.NavListener): told of nav events.
package javax.baja.nav;

public interface NavListener
{
  void navEvent(NavEvent event);
}
