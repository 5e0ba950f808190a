// Stand-in for the framework naming (javax.baja.naming): an ord whose text does not parse; the cause
// says why.
package javax.baja.naming;

public class SyntaxException extends RuntimeException
{
  public SyntaxException(String msg) { super(msg); }
  public SyntaxException(String msg, Throwable cause) { super(msg, cause); }
  public SyntaxException(Throwable cause) { super(String.valueOf(cause), cause); }
}
