// Stand-in for the framework's data recovery API (javax.baja.dataRecovery): a record larger than the
// whole store (of the given capacity, in bytes) can hold.
package javax.baja.dataRecovery;

public class DataRecoveryTooLargeException
  extends DataRecoveryException
{
  public DataRecoveryTooLargeException(int size, int capacity, String msg) { super(msg); }
}
