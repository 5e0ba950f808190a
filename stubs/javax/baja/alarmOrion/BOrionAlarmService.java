// Stand-in for the Orion alarm database module (javax.baja.alarmOrion): the alarm service whose alarm
// database is kept in an Orion (relational) database, named by the database ord.
package javax.baja.alarmOrion;

import javax.baja.alarm.BAlarmService;
import javax.baja.naming.BOrd;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BOrionAlarmService
  extends BAlarmService
{
  /** The ord of the relational database the alarms are kept in. */
  public static final Property database = newProperty(0, BOrd.NULL, null);
  public BOrd getDatabase() { return (BOrd)get(database); }
  public void setDatabase(BOrd v) { set(database, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOrionAlarmService.class);
}
