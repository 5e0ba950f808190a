// Stand-in for the LonWorks driver framework's exception (javax.baja.lonworks).
package javax.baja.lonworks;

public class LonException extends RuntimeException
{
  public LonException() {}
  public LonException(String msg) { super(msg); }
}

