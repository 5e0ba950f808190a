package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.CertValidationResult;

import java.util.logging.Logger;

import javax.baja.nre.security.ExemptionApprover;

/**
 * This is a workbench implementation of the exemption approver interface. It
 * asks the user, through a dialog, whether certificates should be accepted.
 *
 */
public class WbExemptionApprover
  implements ExemptionApprover
{
  /**
   * Asks the approver to approve the exemption given the parameters in the
   * result. The method should return true if the certificates should
   * be accepted and false otherwise.
   *
   * @param result
   */
  public boolean approveExemption(final CertValidationResult result)
  {
    try
    {
      // A changed certificate gets its own dialog; otherwise prompt the user
      // to approve the exemption
      if (result.certChanged())
      {
        return BExemptionChangedDialog.show(null, result);
      }
      else
      {
        return BExemptionPromptDialog.show(null, result);
      }
    }
    catch (Exception e)
    {
      log.warning(() -> "Error approving certificate exemption. Cause is: " + e.getLocalizedMessage());
      return false;
    }
  }

  private static final Logger log = Logger.getLogger("crypto");
}
