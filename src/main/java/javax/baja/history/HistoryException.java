/*
 * General runtime exception for the history package and the base for its specific exceptions. Each
 * constructor passes its message and cause straight to BajaRuntimeException.
 */
package javax.baja.history;

import javax.baja.sys.BajaRuntimeException;

/**
 * HistoryException is used as a general exception.
 *
 */
public class HistoryException
  extends BajaRuntimeException
{
  public HistoryException(String msg, Throwable e)
  {
    super(msg, e);
  }
  public HistoryException(Throwable e)
  {
    super(e);
  }
  public HistoryException(String msg)
  {
    super(msg);
  }
  public HistoryException()
  {
    super(); 
  }
}
