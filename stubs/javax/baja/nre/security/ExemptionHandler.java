// Stand-in for the station's runtime security API (javax.baja.nre.security): a TLS client that asks
// an approver whether to accept a certificate that failed validation.
package javax.baja.nre.security;

public interface ExemptionHandler
{
  void setExemptionApprover(ExemptionApprover approver);
}
