// Stand-in for the station's crypto module key store (com.tridium.crypto.core.io): certificates and
// private keys by alias.
package com.tridium.crypto.core.io;

import java.security.Key;
import java.security.cert.X509Certificate;

public interface ICoreKeyStore
  extends ICoreTrustStore
{
  Key getKey(String alias, char[] password) throws Exception;

  /** Set a key entry from an encoded (PKCS#8) private key. */
  void setKeyEntry(String alias, byte[] encKey, X509Certificate[] chain) throws Exception;

  /** Set a key entry; a null password protects it with the store's password. */
  void setKeyEntry(String alias, Key key, char[] password, X509Certificate[] chain) throws Exception;
}
