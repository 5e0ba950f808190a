// Stand-in for the station's session framework (javax.baja.session): a super session, the login shared
// by a browser's sessions.
package javax.baja.session;

public interface INiagaraSuperSession
{
  String getCsrfToken();

  /** Refuses a token that is not the session's. */
  default void verifyCsrfToken(String token)
  {
    if (token == null || !token.equals(getCsrfToken())) throw new CsrfException("invalid CSRF token");
  }
}
