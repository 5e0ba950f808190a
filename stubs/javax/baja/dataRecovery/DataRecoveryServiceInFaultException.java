// Stand-in for the framework's data recovery API (javax.baja.dataRecovery): the service is in fault
// and journals nothing.
package javax.baja.dataRecovery;

public class DataRecoveryServiceInFaultException
  extends DataRecoveryException
{
  public DataRecoveryServiceInFaultException(String msg) { super(msg); }
  public DataRecoveryServiceInFaultException(String msg, Throwable cause) { super(msg, cause); }
}
