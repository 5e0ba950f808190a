// Stand-in for the framework core (javax.baja.sys): the base of station services; started and stopped
// with the station, with an enabled flag.
package javax.baja.sys;

public abstract class BAbstractService extends BComponent implements BIService
{
  public static final Property enabled = newProperty(0, true, null);
  public static final Property status = newProperty(Flags.READONLY | Flags.TRANSIENT, javax.baja.status.BStatus.ok, null);
  public static final Property faultCause = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);

  public static final Type TYPE = Sys.loadType(BAbstractService.class);
  public Type getType() { return TYPE; }

  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  public Type[] getServiceTypes() { return new Type[] { getType() }; }
  public void serviceStarted() throws Exception {}
  public void serviceStopped() throws Exception {}
  public boolean isOperational() { return isRunning() && getEnabled(); }

  public String getFaultCause() { return getString(faultCause); }
  /** A fatal fault: the service faulted with a cause and serves nothing. */
  public boolean isFatalFault() { return get(status) == javax.baja.status.BStatus.fault && !getFaultCause().isEmpty(); }

  public void started() throws Exception { serviceStarted(); }
  public void stopped() throws Exception { serviceStopped(); }
}
