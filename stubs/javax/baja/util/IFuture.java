// Stand-in for the framework utilities (javax.baja.util): the pending result of posted work.
package javax.baja.util;

public interface IFuture
{
  Object waitForCompletion(long timeoutMillis) throws Exception;
}
