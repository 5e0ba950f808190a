package com.tridium.nd;

import com.tridium.crypto.core.cert.CertValidationResult;

import javax.baja.nre.security.ExemptionApprover;

/**
 * TransientExemptionApprover is an {@code ExemptionApprover} that approves every
 * exemption transiently, so the exemption decision is not saved.
 */
public class TransientExemptionApprover implements ExemptionApprover {
  @Override
  public boolean approveExemption(CertValidationResult certValidationResult) {
    return true;
  }

  /**
   * Indicates that the exemption decision will not be permanently stored.
   */
  public boolean isTransientApproval() {
    return true;
  }
}
