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

  public javax.baja.status.BStatus getStatus() { return (javax.baja.status.BStatus)get(status); }
  public void setStatus(javax.baja.status.BStatus v) { set(status, v, null); }
  public void setFaultCause(String v) { setString(faultCause, v == null ? "" : v, null); }
  public boolean isDisabled() { return !getEnabled(); }
  public boolean isFault() { return getStatus().isFault(); }
  /** The service's licence feature, or null where it needs none. */
  public javax.baja.license.Feature getLicenseFeature() { return null; }

  private String configFault;
  /** A configuration fault: the service is faulted with the cause until configOk(). */
  public void configFail(String cause) { configFault = cause == null ? "" : cause; setFaultCause(configFault); updateStatus(); }
  public void configOk() { if (configFault != null) { configFault = null; setFaultCause(""); } updateStatus(); }
  /** The status from the enabled flag and a configuration fault. */
  public void updateStatus()
  {
    int bits = 0;
    if (isDisabled()) bits |= javax.baja.status.BStatus.DISABLED;
    if (configFault != null) bits |= javax.baja.status.BStatus.FAULT;
    setStatus(javax.baja.status.BStatus.make(bits));
  }

  /** Called when the enabled flag turns on or off on a running service. */
  protected void enabled() {}
  protected void disabled() {}
  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if (p == enabled && isRunning())
    {
      if (getEnabled()) enabled(); else disabled();
      updateStatus();
    }
  }

  /** Checks the service's licence feature first: refused, the service faults and does not start its work. */
  public void started() throws Exception
  {
    try
    {
      javax.baja.license.Feature f = getLicenseFeature();
      if (f != null) f.check();
    }
    catch (javax.baja.license.LicenseException e)
    {
      configFail("unlicensed: " + e.getMessage());
      return;
    }
    serviceStarted();
  }
  public void stopped() throws Exception { serviceStopped(); }
}
