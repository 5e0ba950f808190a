// Stand-in for the framework core (javax.baja.sys): a component that serves the station, found by type.
package javax.baja.sys;

public interface BIService
  extends BInterface
{
  Type[] getServiceTypes();
  void serviceStarted() throws Exception;
  void serviceStopped() throws Exception;
}
