// Stand-in for the framework naming (javax.baja.naming): an ord that is null where one is needed.
package javax.baja.naming;

public class NullOrdException extends RuntimeException
{
  public NullOrdException() { super("null ord"); }
  public NullOrdException(String msg) { super(msg); }
}
