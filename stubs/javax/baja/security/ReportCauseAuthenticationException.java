// Stand-in for the framework's security (javax.baja.security): an authentication failure whose cause
// text is shown to the user.
package javax.baja.security;

public interface ReportCauseAuthenticationException
{
  String getCauseMessage();
}
