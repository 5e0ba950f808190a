// Stand-in for the framework's crypto core (com.tridium.crypto.core.io): TLS protocol names and what a
// cipher suite's name tells (key exchange, encryption, message authentication).
package com.tridium.crypto.core.io;

import java.util.HashMap;
import java.util.Map;

public final class CryptoSupport
{
  private CryptoSupport() {}

  /** TLS level tag to the JSSE protocol name. */
  public static final Map<String, String> TYPES = new HashMap<>();

  /** JSSE protocol name to the TLS level tag (javax.baja.security.crypto.BSslTlsEnum). */
  @SuppressWarnings("rawtypes")
  public static final Map TYPE_TAG_TO_VERSION = new HashMap<String, String>();

  static
  {
    TYPES.put("tlsv1", "TLSv1");
    TYPES.put("tlsv1.1", "TLSv1.1");
    TYPES.put("tlsv1.2", "TLSv1.2");
    TYPES.put("tlsv1.3", "TLSv1.3");
    put("TLSv1", "tlsv1");
    put("TLSv1.1", "tlsv1_1");
    put("TLSv1.2", "tlsv1_2");
    put("TLSv1.3", "tlsv1_3");
  }

  @SuppressWarnings("unchecked")
  private static void put(String k, String v) { TYPE_TAG_TO_VERSION.put(k, v); }

  /** The key exchange of a suite such as TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 (ECDHE_RSA); TLS 1.3 suites name none. */
  public static String getKeyExchangeCipher(String suite)
  {
    int w = suite.indexOf("_WITH_");
    return w < 0 ? "(negotiated)" : suite.substring(suite.indexOf('_') + 1, w);
  }

  /** The bulk cipher of a suite (AES_128_GCM). */
  public static String getEncryptionCipher(String suite)
  {
    String s = afterWith(suite);
    int i = s.lastIndexOf('_');
    return i < 0 ? s : s.substring(0, i);
  }

  /** The message authentication (hash) of a suite (SHA256). */
  public static String getMessageAuthCipher(String suite)
  {
    String s = afterWith(suite);
    int i = s.lastIndexOf('_');
    return i < 0 ? "" : s.substring(i + 1);
  }

  /** The key size of the bulk cipher in bits (0 when none). */
  public static int getEncryptionBits(String suite)
  {
    String c = getEncryptionCipher(suite);
    if (c.contains("CHACHA20")) return 256;
    if (c.contains("3DES")) return 168;
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("_(\\d+)").matcher(c);
    return m.find() ? Integer.parseInt(m.group(1)) : 0;
  }

  private static String afterWith(String suite)
  {
    int w = suite.indexOf("_WITH_");
    return w >= 0 ? suite.substring(w + 6) : suite.startsWith("TLS_") ? suite.substring(4) : suite;
  }
}
