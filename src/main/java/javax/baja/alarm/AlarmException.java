package javax.baja.alarm;

import javax.baja.sys.BajaRuntimeException;

/**
 * Thrown when an alarm operation fails, such as writing an alarm to the database.
 */
public class AlarmException
  extends BajaRuntimeException
{
  /**
   * Unchecked, so doRouteAlarm can throw it without declaring it.
   */
  public AlarmException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  public AlarmException(Throwable cause)
  {
    super(cause);
  }

  public AlarmException(String msg)
  {
    super(msg);
  }

  public AlarmException()
  {
    super();
  }
}
