// Stand-in for the station's crypto module key store (com.tridium.crypto.core.io): certificates and
// private keys by alias.
package com.tridium.crypto.core.io;

import java.security.Key;
import java.security.cert.X509Certificate;

public interface ICoreKeyStore
{
  X509Certificate getCertificate(String alias) throws Exception;

  Key getKey(String alias, char[] password) throws Exception;
}
