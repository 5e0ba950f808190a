// Stand-in for the station's runtime security API (javax.baja.nre.security): decides whether a
// certificate that failed validation is accepted (an exemption).
package javax.baja.nre.security;

import com.tridium.crypto.core.cert.CertValidationResult;

public interface ExemptionApprover
{
  boolean approveExemption(CertValidationResult result);
}
