// Stand-in for the framework's data recovery API (javax.baja.dataRecovery): a journal operation that
// failed (unchecked: the service's journal methods declare only runtime exceptions).
package javax.baja.dataRecovery;

import javax.baja.sys.BajaRuntimeException;

public class DataRecoveryException
  extends BajaRuntimeException
{
  public DataRecoveryException() {}
  public DataRecoveryException(String msg) { super(msg); }
  public DataRecoveryException(String msg, Throwable cause) { super(msg, cause); }
}
