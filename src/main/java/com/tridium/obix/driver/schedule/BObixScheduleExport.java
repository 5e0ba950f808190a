/*
 * Exports a boolean schedule to an oBIX server through the nearest enclosing
 * BObixScheduleDeviceExt. It finds the schedule by resolving the supervisor ord. Each doExecute
 * run either fails, pushes the schedule through the device extension's execute, or returns to idle
 * when nothing has changed. It pushes only when the subordinate copy expires before the next
 * trigger or when the schedule's lastModified differs from the stored supervisorVersion. The
 * device extension is cached after the first parent walk, and a one-time license check can latch a
 * fatal fault that fails every later execution.
 */
package com.tridium.obix.driver.schedule;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.control.trigger.BIntervalTriggerMode;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.driver.util.BDescriptor;
import javax.baja.driver.util.BDescriptorState;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.obix.driver.BObixClient;
import javax.baja.obix.driver.BObixNetwork;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BBooleanSchedule;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

@NiagaraType
@NiagaraProperties({
  // Overrides the inherited trigger so exports run on a five-minute interval by default.
  @NiagaraProperty(name = "executionTime",      type = "BTimeTrigger", defaultValue = "new BTimeTrigger(BIntervalTriggerMode.make(BRelTime.makeMinutes(5)))", override = true),
  
  @NiagaraProperty(name = "subordinate",        type = "String",       defaultValue = ""),
  @NiagaraProperty(name = "subordinateExpires", type = "baja:AbsTime", defaultValue = "Clock.time()", flags = 3),  
  @NiagaraProperty(name = "supervisor",         type = "baja:Ord",     defaultValue = "BOrd.NULL",    flags = 8,
            facets = @Facet(name = "BFacets.TARGET_TYPE", value = "\"baja:Component\"")),
  @NiagaraProperty(name = "supervisorVersion",  type = "baja:AbsTime", defaultValue = "BAbsTime.NULL",flags = 3)
  })
@NiagaraAction(name = "forceSync")
public class BObixScheduleExport
  extends BDescriptor
  implements BIStatus
{
////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /** Slot for the "executionTime" property */
  public static final Property executionTime = newProperty(0,
    new BTimeTrigger(BIntervalTriggerMode.make(BRelTime.makeMinutes(5))), null);

  /** Slot for the "subordinate" property */
  public static final Property subordinate = newProperty(0, "", null);

  /** Get the "subordinate" property */
  public String getSubordinate() { return getString(subordinate); }

  /** Set the "subordinate" property */
  public void setSubordinate(String v) { setString(subordinate, v, null); }

  /** Slot for the "subordinateExpires" property */
  public static final Property subordinateExpires = newProperty(3, Clock.time(), null);

  /** Get the "subordinateExpires" property */
  public BAbsTime getSubordinateExpires() { return (BAbsTime)get(subordinateExpires); }

  /** Set the "subordinateExpires" property */
  public void setSubordinateExpires(BAbsTime v) { set(subordinateExpires, v, null); }

  /** Slot for the "supervisor" property */
  public static final Property supervisor = newProperty(8, BOrd.NULL, BFacets.make("targetType", "baja:Component"));

  /** Get the "supervisor" property */
  public BOrd getSupervisor() { return (BOrd)get(supervisor); }

  /** Set the "supervisor" property */
  public void setSupervisor(BOrd v) { set(supervisor, v, null); }

  /** Slot for the "supervisorVersion" property */
  public static final Property supervisorVersion = newProperty(3, BAbsTime.NULL, null);

  /** Get the "supervisorVersion" property */
  public BAbsTime getSupervisorVersion() { return (BAbsTime)get(supervisorVersion); }

  /** Set the "supervisorVersion" property */
  public void setSupervisorVersion(BAbsTime v) { set(supervisorVersion, v, null); }

////////////////////////////////////////////////////////////////
// Schedule Export
////////////////////////////////////////////////////////////////

  public final void atSteadyState()
    throws Exception
  {
    super.atSteadyState();
    // The license check is queued on the oBIX network rather than run here. If the server type is
    // not yet known, the check returns without marking itself done, so a later trigger can repeat
    // it.
    if (!isDisabled())
      getObixNetwork().enqueue(new Runnable()
      {
        @Override
		public void run()
        {
          checkObixLicense();
        }
      });
    sExportAtSteadyState();
  }

  @Override
public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    // Changes that arrive before the component is running are ignored, and only re-enabling starts
    // a license check.
    if (!isRunning())
      return;

    if (p.equals(enabled))
      if (!isDisabled())
        checkObixLicense();
  }
  
  public void doExecute()
  {
    // Marks the run as in progress; each path below then ends in executeOk, executeFail, or the
    // idle branch.
    executeInProgress();
    try
    {
      // Once configFatal has latched a license fault, every run fails with the stored cause before
      // the schedule is even resolved.
      if (fatalFault)
      {
        executeFail(fatalFaultCause);
        return;
      }
      // A wrong schedule type records a failure and ends this run.
      if (!(getSchedule() instanceof BBooleanSchedule))
      {
        executeFail("Wrong Source Schedule Type:" + getSchedule().getType());
        return;
      }
      // Example: with a 5-minute interval and the next trigger at 10:05, an expiry of 10:03 is not
      // after the trigger, so the schedule is pushed. An expiry of 10:30 with a matching version
      // takes the idle branch instead.
      if (!getSubordinateExpires().isAfter(getExecutionTime().getNextTrigger())
        || !getSupervisorVersion().equals(getVersionOf(getSchedule())))
      {
        getObixScheduleDeviceExt().execute(this);
        // The version is stored only after the device extension's execute returns normally; if it
        // throws, the old version stays and the next run retries the push.
        setSupervisorVersion(getVersionOf(getSchedule()));
        executeOk();
      }
      else
      {
        // When nothing needs sending, the fault cause is cleared and the state goes to idle
        // without counting a successful execution.
        setFaultCause("");
        setState(BDescriptorState.idle);
        updateStatus();
      }
    } 
    catch (Exception e)
    {
      // Resolve failures from getSchedule also land here, because it is called inside the try.
      getLogger().log(Level.SEVERE, "Obix Schedule Export", e);
      executeFail(e);
    }
  }

  public void doForceSync()
  {
    // Clearing both stored values means the next doExecute compares against null times rather than
    // the last export's values.
    setSupervisorVersion(BAbsTime.NULL);
    setSubordinateExpires(BAbsTime.NULL);
    setState(BDescriptorState.idle);
    execute();
  }

  public Logger getLogger()
  {
    return getObixScheduleDeviceExt().getLogger();
  }
  
  public BObixClient getObixClient()
  {
    return getObixScheduleDeviceExt().getObixClient();
  }
  
  public BObixScheduleDeviceExt getObixScheduleDeviceExt()
  {
    // Returns the cached extension; stopped clears it so the lookup is repeated after a restart.
    if (deviceExt != null)
      return deviceExt;
    // Walks up the parent chain to the nearest device extension. If there is none it throws
    // IllegalStateException, which also breaks getLogger, getObixClient and getObixNetwork.
    for (BComplex p = getParent(); p != null; p = p.getParent())
    {
      if (p instanceof BObixScheduleDeviceExt)
      {
        deviceExt = (BObixScheduleDeviceExt) p;
        return deviceExt;
      }
    }
    throw new IllegalStateException();
  }
  
  public BObixNetwork getObixNetwork()
  {
    return getObixClient().getObixNetwork();
  }
  
  public BAbstractSchedule getSchedule()
  {
    BAbstractSchedule ret = null;
    try
    {
      // A failed resolve is rethrown as BajaRuntimeException carrying the ord text, and a null
      // target becomes IllegalArgumentException.
      ret = (BAbstractSchedule)getSupervisor().resolve(this).get();
    }
    catch (Exception x)
    {
      throw new BajaRuntimeException(getSupervisor().toString(null), x);
    }
    if (ret == null)
      throw new IllegalArgumentException("Cannot resolve: " + getSupervisor().toString(null));
    return ret;
  }

  @Override
	public IFuture post(Action a, BValue arg, Context cx)
  {
    // Only execute goes through the superclass; every other action is queued on the oBIX network
    // as an Invocation and returns a null future.
    if (a == execute)
      return super.post(a, arg, cx);
    getObixNetwork().enqueue(new Invocation(this, a, arg, cx));
    return null;
  }

  public IFuture postExecute(Action a, BValue arg, Context cx)
  {
    // Unlike post, this queues any action, execute included, on the network queue.
    getObixNetwork().enqueue(new Invocation(this, a, arg, cx));
    return null;
  }
  
  @Override
public void stopped()
    throws Exception
  {
    // Marks the export down and drops the cached extension before the superclass stop runs.
    setStatus(BStatus.down);
    deviceExt = null;
    super.stopped();
  }

////////////////////////////////////////////////////////////////
// Misc
////////////////////////////////////////////////////////////////
  
  protected static BAbsTime getVersionOf(BAbstractSchedule sch)
  {
    // A schedule's version is the value of its lastModified slot, cast to an absolute time.
    return (BAbsTime)sch.get("lastModified");
  }

  // hook for subclasses, called at steady state
  protected void sExportAtSteadyState()
    throws Exception
  {
  }

////////////////////////////////////////////////////////////////
// License Check
////////////////////////////////////////////////////////////////
  
  private void checkObixLicense()
  {
    // The check runs at most once per instance once a server type has been learned.
    if (licenseChecked)
      return;
    Boolean isTridium = getObixClient().isTridiumServer();
    
    // This will come back null until we know.  Either we will succeed
    // and mark licenseChecked, or we will not, and will check again later.
    if (isTridium == null)
      return;
    
    // Only non-Tridium servers are counted against the foreignSchedule.limit license value; a
    // non-null result is the fault text.
    if (!isTridium)
    {
      String licenseFault = getObixNetwork().checkObixLimit("foreignSchedule.limit");
      if (licenseFault != null)
        configFatal(licenseFault);
    }
    
    // Set even when a fault was raised, so the limit is not checked again and the fatal fault
    // stays latched.
    licenseChecked = true;
  }

  private void configFatal(String ffc) // fatal configuration fault.
  {
    // Nothing in this class resets these fields, so the fault holds for the life of the instance.
    fatalFault = true;
    fatalFaultCause = ffc;
    executeFail(ffc);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public static final Action forceSync = newAction(0x00, null);

  // Invokes the forceSync action slot, which runs doForceSync.
  public void forceSync() { invoke(forceSync, null, null); }

  @Override
public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixScheduleExport.class);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  
  private BObixScheduleDeviceExt deviceExt = null;
  // Becomes true only after isTridiumServer returns a non-null answer.
  private boolean licenseChecked = false;
  // When true, doExecute fails at once with fatalFaultCause.
  private boolean fatalFault = false;
  // Fault text from the network license check; it stays null until configFatal sets it.
  private String fatalFaultCause = null;
}
