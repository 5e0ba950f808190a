/*
 * Client TLS socket factory that finds its own security info provider, so callers supply only TLS
 * parameters.
 */
package com.tridium.platcrypto.socket;

import com.tridium.nre.security.ISecurityInfoProvider;
import com.tridium.nre.security.SecurityInitializer;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.nre.security.ClientTlsParameters;

public class CryptoWbAppletClientSocketFactory
  extends CryptoClientSocketFactory
{
  public CryptoWbAppletClientSocketFactory(ClientTlsParameters tlsParams)
    throws Exception
  {
    // doPrivileged lets the provider lookup run with this code's permissions rather than those of
    // less-privileged callers further up the stack.
    super(AccessController.doPrivileged(new PrivilegedAction<ISecurityInfoProvider>()
      {
        public ISecurityInfoProvider run()
    {
          return SecurityInitializer.getInstance().getSecurityInfoProvider();
    }
      }), tlsParams);
    }
}
