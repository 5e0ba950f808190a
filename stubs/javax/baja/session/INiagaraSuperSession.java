// Stand-in for the station's session framework (javax.baja.session): a super session, the login shared
// by a browser's sessions.
package javax.baja.session;

public interface INiagaraSuperSession
{
  String getCsrfToken();
}
