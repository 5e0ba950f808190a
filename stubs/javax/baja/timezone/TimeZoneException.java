// Stand-in for the framework's time zone module (javax.baja.timezone): a zone or rule the database
// cannot give or express.
package javax.baja.timezone;

public class TimeZoneException
  extends javax.baja.sys.BajaRuntimeException
{
  public TimeZoneException(String msg) { super(msg); }
}
