// Stand-in for the station's security framework (javax.baja.security): the station's audit trail.
package javax.baja.security;

public interface Auditor
{
  void audit(AuditEvent event);
}
