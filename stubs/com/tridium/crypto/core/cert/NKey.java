// Stand-in for the framework's crypto core (com.tridium.crypto.core.cert): keys as text.
package com.tridium.crypto.core.cert;

import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

public final class NKey
{
  private NKey() {}

  /** A readable description of the key (algorithm, format, size), not its secret value. */
  public static String toString(Key key)
  {
    StringBuilder b = new StringBuilder();
    b.append(key instanceof PrivateKey ? "Private key" : key instanceof PublicKey ? "Public key" : "Key");
    b.append("\n  Algorithm: ").append(key.getAlgorithm());
    b.append("\n  Format: ").append(key.getFormat());
    if (key instanceof RSAKey) b.append("\n  Size: ").append(((RSAKey)key).getModulus().bitLength()).append(" bits");
    if (key instanceof PublicKey) b.append("\n  Encoded: ").append(Base64.getEncoder().encodeToString(key.getEncoded()));
    return b.append('\n').toString();
  }

  /** A private key as "algorithm:base64 PKCS#8". */
  public static String encodeToString(Key key)
  {
    return key.getAlgorithm() + ":" + Base64.getEncoder().encodeToString(key.getEncoded());
  }

  public static Key decodeFromString(String s)
    throws Exception
  {
    int i = s.indexOf(':');
    return KeyFactory.getInstance(s.substring(0, i))
      .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(s.substring(i + 1))));
  }
}
