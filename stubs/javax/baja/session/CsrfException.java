// Stand-in for the station's session framework (javax.baja.session): a request whose CSRF token
// does not match its session's.
package javax.baja.session;

public class CsrfException extends SecurityException
{
  public CsrfException(String message) { super(message); }
}
