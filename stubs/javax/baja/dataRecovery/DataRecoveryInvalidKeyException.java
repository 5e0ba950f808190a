// Stand-in for the framework's data recovery API (javax.baja.dataRecovery): a journal key that is
// null or cannot be encoded.
package javax.baja.dataRecovery;

public class DataRecoveryInvalidKeyException
  extends DataRecoveryException
{
  public DataRecoveryInvalidKeyException(String msg) { super(msg); }
}
