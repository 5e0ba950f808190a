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
import javax.baja.sys.BComplex;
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

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BProxyExt.class);

  /** The type of device extension this proxy works under. */
  public abstract Type getDeviceExtType();

  /** Whether the proxy reads, writes or both. */
  public abstract BReadWriteMode getMode();

  /** Writes the point's value to the device; true if the write was started. */
  public abstract boolean write(Context cx) throws Exception;

  /** The value last read; before the first read, the point's value with null status. */
  public synchronized BStatusValue getReadValue()
  {
    if (readValue == null && getParentPoint() != null)
    {
      readValue = (BStatusValue)getParentPoint().getOutStatusValue().newCopy();
      readValue.setStatus(BStatus.nullStatus);
    }
    return readValue;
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
      readValue = (BStatusValue)value.newCopy();
      BStatus s = value.getStatus();
      readValue.setStatus(BStatus.make(s.getBits() & ~(BStatus.NULL | BStatus.STALE | BStatus.FAULT | BStatus.DOWN), s.getFacets()));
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
        readValue = (BStatusValue)v.newCopy();
        readValue.setStatus(BStatus.makeFault(BStatus.makeNull(v.getStatus(), false), true));
      }
    }
    setFaultCause(cause);
    setStatus(BStatus.fault);
    executePoint();
  }

  /** A write succeeded with the given value. */
  public void writeOk(BStatusValue value)
  {
    lastWrite = (BStatusValue)value.newCopy();
    setFaultCause("");
    setStatus(BStatus.makeFault(getStatus(), false));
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
        readValue = (BStatusValue)v.newCopy();
        readValue.setStatus(BStatus.makeStale(v.getStatus(), stale));
      }
    }
  }

  /** The write tuning of this proxy. */
  public Tuning getTuning() { return new Tuning(this); }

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

  private BStatusValue readValue;
  private volatile BStatusValue lastWrite;
}
