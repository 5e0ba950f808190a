/*
 * Workbench client socket factory that, once the base factory is set up, installs a
 * WbExemptionApprover, so certificate exemptions are decided through user dialogs.
 */
package com.tridium.platcrypto.ui;

import com.tridium.nre.security.ISecurityInfoProvider;
import com.tridium.platcrypto.socket.CryptoClientSocketFactory;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.nre.security.ClientTlsParameters;

public class CryptoWbClientSocketFactory
  extends CryptoClientSocketFactory
{
  public CryptoWbClientSocketFactory(ISecurityInfoProvider secInfo, ClientTlsParameters tlsParams)
    throws Exception
  {
    super(secInfo, tlsParams);

    // Runs with this code's own permissions, not its callers'.
    AccessController.doPrivileged(new PrivilegedAction<Void>()
    {
      public Void run()
      {
        setExemptionApprover(new WbExemptionApprover());
        return null;
      }
    });
  }
}
