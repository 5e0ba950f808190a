// Stand-in for the driver framework's schedule export (javax.baja.driver.schedule): a descriptor
// that sends a local schedule (the supervisor, by its ord in supervisorId) to the device, which
// keeps its copy (the subordinate) at subordinateVersion.
package javax.baja.driver.schedule;

import javax.baja.driver.util.BDescriptor;
import javax.baja.naming.BOrd;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BScheduleExport
  extends BDescriptor
{
  public static final Property supervisorId = newProperty(0, "", null);
  public String getSupervisorId() { return getString(supervisorId); }
  public void setSupervisorId(String v) { setString(supervisorId, v, null); }

  public static final Property subordinateVersion = newProperty(Flags.READONLY, BAbsTime.NULL, null);
  public BAbsTime getSubordinateVersion() { return (BAbsTime)get(subordinateVersion); }
  public void setSubordinateVersion(BAbsTime v) { set(subordinateVersion, v, null); }

  /** The local schedule exported. */
  public BAbstractSchedule getSupervisor()
  {
    return (BAbstractSchedule)BOrd.make(getSupervisorId()).get(Sys.getStation());
  }

  /** A copy of the supervisor to send. */
  public BAbstractSchedule getExportableSchedule()
  {
    return (BAbstractSchedule)getSupervisor().newCopy();
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BScheduleExport.class);
}
