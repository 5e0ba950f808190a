// Stand-in for the station's security framework (javax.baja.security.SecurityAuditor): receives
// security audit events.
package javax.baja.security;

public interface SecurityAuditor
{
  void audit(SecurityAuditEvent event);
}
