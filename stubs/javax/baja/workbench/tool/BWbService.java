// Stand-in for the workbench's service tool base class (javax.baja.workbench.tool.BWbService): a
// nav node tool that runs in the background of the workbench while started. Starting and stopping
// the component (start()/stop()) go through the workbench's service manager, which calls
// serviceStarted()/serviceStopped() and answers whether a service type runs.
package javax.baja.workbench.tool;

import java.util.HashSet;
import java.util.Set;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BWbService
  extends BWbNavNodeTool
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbService.class);

  /** Called by the manager when the service starts. */
  public void serviceStarted() throws Exception {}

  /** Called by the manager when the service stops. */
  public void serviceStopped() throws Exception {}

  /** The component started: the service starts through the manager. */
  public void started() throws Exception { getManager().start(this); }

  /** The component stopped: the service stops through the manager. */
  public void stopped() throws Exception { getManager().stop(this); }

  public Manager getManager() { return MANAGER; }

  /** The workbench's service manager: tracks which service types run. */
  public static class Manager
  {
    public synchronized boolean isRunning(TypeInfo type) { return running.contains(type.getTypeSpec().toString()); }

    public void start(BWbService service)
    {
      synchronized (this) { if (!running.add(service.getType().getTypeInfo().getTypeSpec().toString())) return; }
      try { service.serviceStarted(); }
      catch (Throwable e) { LOG.log(java.util.logging.Level.SEVERE, "cannot start " + service.getType(), e); }   // a failed service does not stop the workbench
    }

    public void stop(BWbService service)
    {
      synchronized (this) { if (!running.remove(service.getType().getTypeInfo().getTypeSpec().toString())) return; }
      try { service.serviceStopped(); }
      catch (Throwable e) { LOG.log(java.util.logging.Level.SEVERE, "cannot stop " + service.getType(), e); }
    }

    private final Set<String> running = new HashSet<>();
  }

  private static final Manager MANAGER = new Manager();
  private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("workbench");
}
