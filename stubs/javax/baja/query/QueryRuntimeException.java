// Stand-in for the framework's query model (javax.baja.query.QueryRuntimeException): a query that
// cannot be compiled or run.
package javax.baja.query;

public class QueryRuntimeException extends RuntimeException
{
  public QueryRuntimeException(String msg) { super(msg); }
  public QueryRuntimeException(Throwable cause) { super(cause); }
}
