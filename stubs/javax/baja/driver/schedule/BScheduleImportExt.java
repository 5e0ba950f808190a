// Stand-in for the driver framework's schedule import (javax.baja.driver.schedule): placed under a
// local schedule (the subordinate) below the schedule device extension; its execution fetches the
// device's schedule of supervisorId and copies it into the subordinate.
package javax.baja.driver.schedule;

import javax.baja.driver.util.BDescriptor;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.sys.BComplex;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BScheduleImportExt
  extends BDescriptor
{
  public static final Property supervisorId = newProperty(0, "", null);
  public String getSupervisorId() { return getString(supervisorId); }
  public void setSupervisorId(String v) { setString(supervisorId, v, null); }

  /** The local schedule this extension is under. */
  public BAbstractSchedule getSubordinate()
  {
    BComplex p = getParent();
    return p instanceof BAbstractSchedule ? (BAbstractSchedule)p : null;
  }

  /** Copy the device's schedule into the subordinate (its frozen properties but its extensions). */
  public void importSupervisor(BAbstractSchedule supervisor)
  {
    BAbstractSchedule sub = getSubordinate();
    if (sub == null) throw new IllegalStateException("not under a schedule");
    for (Property p : supervisor.getPropertiesArray())
    {
      if (!p.isFrozen() || Flags.isReadonly(supervisor, p)) continue;
      Property mine = sub.getProperty(p.getName());
      BValue v = supervisor.get(p);
      if (mine != null && !(v instanceof BScheduleImportExt)) sub.set(mine, v.newCopy());
    }
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BScheduleImportExt.class);
}
