// Stand-in for the driver framework's descriptors (javax.baja.driver.util): the base of an item of
// work that is executed (an import or export of a device extension, an indexer): enabled, state,
// status, fault cause and the times of its last attempt, success and failure.
package javax.baja.driver.util;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BAbstractDescriptor extends BComponent
{
  public static final Property enabled = newProperty(0, true, null);
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  public static final Property state = newProperty(javax.baja.sys.Flags.READONLY, BDescriptorState.idle, null);   // saved: a run pending at a save is seen again at steady state (BSystemIndexer)
  public BDescriptorState getState() { return (BDescriptorState)get(state); }
  public void setState(BDescriptorState v) { set(state, v, null); }

  public static final Property status = newProperty(javax.baja.sys.Flags.READONLY | javax.baja.sys.Flags.TRANSIENT, javax.baja.status.BStatus.ok, null);
  public javax.baja.status.BStatus getStatus() { return (javax.baja.status.BStatus)get(status); }

  public static final Property faultCause = newProperty(javax.baja.sys.Flags.READONLY | javax.baja.sys.Flags.TRANSIENT, "", null);
  public String getFaultCause() { return getString(faultCause); }

  public static final Property lastSuccess = newProperty(javax.baja.sys.Flags.READONLY, javax.baja.sys.BAbsTime.NULL, null);
  public javax.baja.sys.BAbsTime getLastSuccess() { return (javax.baja.sys.BAbsTime)get(lastSuccess); }
  public void setLastSuccess(javax.baja.sys.BAbsTime v) { set(lastSuccess, v, null); }

  public static final Property lastFailure = newProperty(javax.baja.sys.Flags.READONLY, javax.baja.sys.BAbsTime.NULL, null);
  public javax.baja.sys.BAbsTime getLastFailure() { return (javax.baja.sys.BAbsTime)get(lastFailure); }
  public void setLastFailure(javax.baja.sys.BAbsTime v) { set(lastFailure, v, null); }

  /** Run the descriptor's work (doExecute); posted through postExecute(). */
  public static final javax.baja.sys.Action execute = newAction(javax.baja.sys.Flags.ASYNC, null);
  public void execute() { post(execute, null, null); }
  public void doExecute() {}

  /** The execute action leaves the descriptor pending until it runs (a subclass that posts it itself sets its own state). */
  public javax.baja.util.IFuture post(javax.baja.sys.Action action, javax.baja.sys.BValue arg, javax.baja.sys.Context cx)
  {
    if (action != execute) return super.post(action, arg, cx);
    setState(BDescriptorState.pending);
    return postExecute(action, arg, cx);
  }

  /** Where the execute action runs; a thread of its own by default. */
  protected javax.baja.util.IFuture postExecute(javax.baja.sys.Action action, javax.baja.sys.BValue arg, javax.baja.sys.Context cx)
  {
    return super.post(action, arg, cx);
  }

  public static final Property lastAttempt = newProperty(javax.baja.sys.Flags.READONLY, javax.baja.sys.BAbsTime.NULL, null);
  public javax.baja.sys.BAbsTime getLastAttempt() { return (javax.baja.sys.BAbsTime)get(lastAttempt); }
  public void setLastAttempt(javax.baja.sys.BAbsTime v) { set(lastAttempt, v, null); }

  public void setStatus(javax.baja.status.BStatus v) { set(status, v, null); }
  public void setFaultCause(String v) { setString(faultCause, v, null); }

  /** The status from the enabled flag, the device and the fault cause. */
  public void updateStatus()
  {
    int bits = 0;
    if (!getFaultCause().isEmpty()) bits |= javax.baja.status.BStatus.FAULT;
    if (isDisabled()) bits |= javax.baja.status.BStatus.DISABLED;
    if (isDown()) bits |= javax.baja.status.BStatus.DOWN;
    setStatus(javax.baja.status.BStatus.make(bits));
  }

  /** True when the descriptor's device is down. */
  public boolean isDown() { return getDevice() != null && getDevice().isDown(); }

  /** The descriptor's execution time trigger (its "executionTime" property), or null. */
  public javax.baja.control.trigger.BTimeTrigger getExecutionTime() { return (javax.baja.control.trigger.BTimeTrigger)get("executionTime"); }

  public void executeInProgress() { setState(BDescriptorState.inProgress); }

  public void executeOk()
  {
    setState(BDescriptorState.idle);
    set(status, javax.baja.status.BStatus.ok, null);
    setString(faultCause, "", null);
    set(lastSuccess, javax.baja.sys.BAbsTime.now(), null);
  }

  public void executeFail(String cause)
  {
    setState(BDescriptorState.idle);
    set(status, javax.baja.status.BStatus.fault, null);
    setString(faultCause, cause == null ? "" : cause, null);
    set(lastFailure, javax.baja.sys.BAbsTime.now(), null);
  }

  public void executeFail(Throwable cause) { executeFail(String.valueOf(cause)); }
  public void executeFail() { executeFail("failed"); }

  /** True when the descriptor cannot run: disabled or in fatal fault. */
  public boolean isUnoperational() { return isDisabled() || isFatalFault(); }

  public boolean isDisabled() { return !getEnabled() || (getDevice() != null && getDevice().isDisabled()); }
  public boolean isFatalFault() { return getDevice() != null && getDevice().isFatalFault(); }

  /** The device extension this descriptor is under; null when there is none. */
  public javax.baja.driver.BDeviceExt getDeviceExt()
  {
    for (javax.baja.sys.BComplex p = getParent(); p != null; p = p.getParent())
      if (p instanceof javax.baja.driver.BDeviceExt) return (javax.baja.driver.BDeviceExt)p;
    return null;
  }

  public javax.baja.driver.BDevice getDevice()
  {
    javax.baja.driver.BDeviceExt ext = getDeviceExt();
    return ext == null ? null : ext.getDevice();
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractDescriptor.class);
}
