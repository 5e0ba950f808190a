// Stand-in for the framework naming (javax.baja.naming): an ord query that cannot start from the base
// it is given.
package javax.baja.naming;

public class InvalidOrdBaseException extends UnresolvedException
{
  public InvalidOrdBaseException(String msg) { super(msg); }
  public InvalidOrdBaseException() { super("invalid ord base"); }
}
