// Stand-in for the framework's certificate management (javax.baja.security.crypto): a store of private
// keys with their certificate chains.
package javax.baja.security.crypto;

import java.security.Key;
import java.security.cert.X509Certificate;

public interface IKeyStore
  extends ITrustStore
{
  /** The key under the alias; a null password opens it with the store's password. */
  Key getKey(String alias, char[] password) throws Exception;
  void setKeyEntry(String alias, byte[] encKey, X509Certificate[] chain) throws Exception;
  void setKeyEntry(String alias, Key key, char[] password, X509Certificate[] chain) throws Exception;
}
