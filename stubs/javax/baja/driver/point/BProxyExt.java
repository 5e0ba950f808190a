// Stand-in for the driver framework's proxy extension (javax.baja.driver.point): the part of a
// control point that ties it to a value in a device. The driver reports reads with readOk/readFail
// and writes with writeOk/writeFail; a writable point's new out is written through write().
package javax.baja.driver.point;

import javax.baja.control.BControlPoint;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceExt;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusValue;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BProxyExt extends BAbstractProxyExt
{
  public static final Property status = newProperty(Flags.READONLY | Flags.TRANSIENT, BStatus.ok, null);
  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }

  public static final Property faultCause = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  public String getFaultCause() { return getString(faultCause); }
  public void setFaultCause(String v) { setString(faultCause, v, null); }

  public static final Property enabled = newProperty(0, true, null);
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  /** The facets of the value in the device (units, range) as opposed to the point's facets. */
  public static final Property deviceFacets = newProperty(0, BFacets.NULL, null);
  public BFacets getDeviceFacets() { return (BFacets)get(deviceFacets); }
  public void setDeviceFacets(BFacets v) { set(deviceFacets, v, null); }

  /** How the device value converts to the point's value. */
  public static final Property conversion = newProperty(0, BDefaultProxyConversion.DEFAULT, null);
  public BProxyConversion getConversion() { return (BProxyConversion)get(conversion); }
  public void setConversion(BProxyConversion v) { set(conversion, v, null); }

  /** The name of the network's tuning policy this proxy follows. */
  public static final Property tuningPolicyName = newProperty(0, "defaultPolicy", null);
  public String getTuningPolicyName() { return getString(tuningPolicyName); }
  public void setTuningPolicyName(String v) { setString(tuningPolicyName, v, null); }

  /** The value last read, as getReadValue gives it. */
  public static final Property readValue = newProperty(Flags.READONLY | Flags.TRANSIENT, new BStatusNumeric(), null);

  /** The value last written. */
  public static final Property writeValue = newProperty(Flags.READONLY | Flags.TRANSIENT, new BStatusNumeric(), null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BProxyExt.class);

  /** The facets of a tuningPolicyName slot: its field editor picks among the network's policies. */
  public static final BFacets TUNING_POLICY_NAME_FACETS = BFacets.make("fieldEditor", javax.baja.sys.BString.make("driver:TuningPolicyNameFE"));

  public boolean isFault() { return getStatus().isFault(); }

  /** Checked when the proxy starts: a driver keeps the types of its values fitting the point's. */
  public void checkStatusValueTypes() {}

  public void started() throws Exception
  {
    super.started();
    checkStatusValueTypes();
  }

  /** The type of device extension this proxy works under. */
  public abstract Type getDeviceExtType();

  /** Whether the proxy reads, writes or both. */
  public abstract BReadWriteMode getMode();

  /** Writes the point's value to the device; true if the write was started. */
  public abstract boolean write(Context cx) throws Exception;

  /** The value last read; before the first read, the point's value with null status. */
  public synchronized BStatusValue getReadValue()
  {
    if (lastRead == null && getParentPoint() != null)
    {
      lastRead = (BStatusValue)getParentPoint().getOutStatusValue().newCopy();
      lastRead.setStatus(BStatus.nullStatus);
    }
    return lastRead;
  }

  /** Sets the value last read (as a proxy made from another point's value starts). */
  public void setReadValue(BStatusValue v)
  {
    synchronized (this) { lastRead = (BStatusValue)v.newCopy(); }
    set(readValue, v, null);
  }

  /** The value to write: the point's out. */
  public BStatusValue getWriteValue()
  {
    BControlPoint p = getParentPoint();
    return p == null ? null : p.getOutStatusValue();
  }

  /** A read succeeded with the given value; the point takes it, no longer null, stale or faulted. */
  public void readOk(BStatusValue value)
  {
    synchronized (this)
    {
      lastRead = (BStatusValue)value.newCopy();
      BStatus s = value.getStatus();
      lastRead.setStatus(BStatus.make(s.getBits() & ~(BStatus.NULL | BStatus.STALE | BStatus.FAULT | BStatus.DOWN), s.getFacets()));
    }
    set(readValue, getReadValue().newCopy(), null);
    tuning.lastReadTicks = javax.baja.sys.Clock.ticks();
    setFaultCause("");
    setStatus(BStatus.ok);
    executePoint();
  }

  /** Nothing was read yet (or the read is void): the point's value goes back to null, out of fault. */
  public void readReset()
  {
    BStatusValue v = getReadValue();
    if (v != null)
    {
      synchronized (this)
      {
        lastRead = (BStatusValue)v.newCopy();
        lastRead.setStatus(BStatus.nullStatus);
      }
      set(readValue, getReadValue().newCopy(), null);
    }
    setFaultCause("");
    setStatus(BStatus.ok);
    executePoint();
  }

  /** A read failed; the point shows the fault. */
  public void readFail(String cause)
  {
    BStatusValue v = getReadValue();
    if (v != null)
    {
      synchronized (this)
      {
        lastRead = (BStatusValue)v.newCopy();
        lastRead.setStatus(BStatus.makeFault(BStatus.makeNull(v.getStatus(), false), true));
      }
    }
    if (v != null) set(readValue, getReadValue().newCopy(), null);
    setFaultCause(cause);
    setStatus(BStatus.fault);
    executePoint();
  }

  /** A write succeeded with the given value. */
  public void writeOk(BStatusValue value)
  {
    lastWrite = (BStatusValue)value.newCopy();
    set(writeValue, value.newCopy(), null);
    setFaultCause("");
    setStatus(BStatus.makeFault(getStatus(), false));
  }

  /** Takes the value as the one last written (such as the device's own value at start). */
  public void setWriteValue(BStatusValue value)
  {
    lastWrite = (BStatusValue)value.newCopy();
    set(writeValue, value.newCopy(), null);
  }

  /** An action on the writable point was invoked: its next execute writes, even an unchanged value. */
  public void writablePointActionInvoked() { lastWrite = null; }

  /** Write the point's value to the device now. */
  public boolean performWrite() throws Exception { return write(null); }

  /** The write was not done and is not a fault: the next change writes again. */
  public void writeReset()
  {
    lastWrite = null;
    setStatus(BStatus.makeFault(getStatus(), false));
  }

  /** True after a fault the proxy cannot run with (configFatal). */
  public boolean isFatalFault() { return fatalFault; }
  private volatile boolean fatalFault;

  /** A fault the proxy cannot run with. */
  public void configFatal(String cause)
  {
    fatalFault = true;
    setFaultCause(cause);
    setStatus(BStatus.makeFault(getStatus(), true));
  }

  /** A write failed. */
  public void writeFail(String cause)
  {
    lastWrite = null;
    setFaultCause(cause);
    setStatus(BStatus.makeFault(getStatus(), true));
  }

  /** Marks the value read as stale (no longer current) or not. */
  public void setStale(boolean stale, Context cx)
  {
    setStatus(BStatus.makeStale(getStatus(), stale));
    BStatusValue v = getReadValue();
    if (v != null)
    {
      synchronized (this)
      {
        lastRead = (BStatusValue)v.newCopy();
        lastRead.setStatus(BStatus.makeStale(v.getStatus(), stale));
      }
    }
  }

  /** The write tuning of this proxy. */
  public Tuning getTuning() { return tuning; }
  private final Tuning tuning = new Tuning(this);

  /** A writable point's new out goes to the device, unless it was written already. */
  public void onExecute(BStatusValue out, Context cx)
  {
    if (!isRunning() || !getMode().isWritable()) return;
    BStatusValue last = lastWrite;
    if (last != null && last.getValueValue().equals(out.getValueValue())) return;
    getTuning().writeDesired();
  }

  public BDeviceExt getDeviceExt()
  {
    for (BComplex p = getParent(); p != null; p = p.getParent())
      if (p instanceof BDeviceExt) return (BDeviceExt)p;
    return null;
  }

  public BDevice getDevice()
  {
    for (BComplex p = getParent(); p != null; p = p.getParent())
      if (p instanceof BDevice) return (BDevice)p;
    return null;
  }

  /** True when the proxy, its device or its network is disabled. */
  public boolean isDisabled()
  {
    BDevice d = getDevice();
    return !getEnabled() || (d != null && d.isDisabled());
  }

  public void pointSubscribed()
  {
    try { readSubscribed(null); } catch (Exception e) { e.printStackTrace(); }
  }

  public void pointUnsubscribed()
  {
    try { readUnsubscribed(null); } catch (Exception e) { e.printStackTrace(); }
  }

  /** The point is watched: the driver starts reading the value (by polling or subscribing). */
  public void readSubscribed(Context cx) throws Exception {}
  /** The point is no longer watched. */
  public void readUnsubscribed(Context cx) throws Exception {}

  /** True when the proxy's point is subscribed (someone watches its value). */
  public boolean isParentPointSubscribed()
  {
    BControlPoint p = getParentPoint();
    return p != null && p.isSubscribed();
  }

  /** The tuning policy of the network that the tuningPolicyName names; null when there is none. */
  public BTuningPolicy getTuningPolicy()
  {
    BDeviceNetwork net = getNetwork();
    if (net == null) return null;
    for (javax.baja.sys.BComponent c : net.getChildComponents())
      if (c instanceof BTuningPolicyMap) return ((BTuningPolicyMap)c).getPolicy(getTuningPolicyName());
    return null;
  }

  public BDeviceNetwork getNetwork()
  {
    BDevice d = getDevice();
    return d == null ? null : d.getNetwork();
  }

  private void executePoint()
  {
    BControlPoint p = getParentPoint();
    if (p != null) p.doExecute();
  }

  private BStatusValue lastRead;
  private volatile BStatusValue lastWrite;
}
