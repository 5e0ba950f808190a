// Stand-in for the framework's crypto core (com.tridium.crypto.core.bundle): a named set of
// algorithms; "pbkdf2-sha256.1" derives keys with PBKDF2 over HMAC-SHA256 and encrypts with AES,
// "aes256.N" encrypts with AES-256. A value encoded with a bundle reads "{name.version}" followed by
// its data fields separated by ':'.
package com.tridium.crypto.core.bundle;

public class CryptographicAlgorithmBundle
{
  protected CryptographicAlgorithmBundle(String name, String keyDerivation, String cipher)
  {
    this.name = name;
    this.keyDerivation = keyDerivation;
    this.cipher = cipher;
  }

  public static CryptographicAlgorithmBundle getInstance(String name)
  {
    if (name.startsWith("pbkdf2-sha256")) return new CryptographicAlgorithmBundle(name, "PBKDF2WithHmacSHA256", "AES/CBC/PKCS5Padding");
    if (name.startsWith("aes256.")) return com.tridium.nre.security.AesAlgorithmBundle.make(256, name.substring(7));
    throw new IllegalArgumentException("unknown algorithm bundle " + name);
  }

  /** The bundle an encoded value names. */
  public static CryptographicAlgorithmBundle getInstanceFor(String encoded)
  {
    int end = encoded.indexOf('}');
    if (!encoded.startsWith("{") || end < 0) throw new IllegalArgumentException("not an encoded value");
    return getInstance(encoded.substring(1, end));
  }

  /** The data of an encoded value (what follows its bundle's name), or the value itself when it names none. */
  public static String extractData(String encoded)
  {
    int end = encoded.indexOf('}');
    return encoded.startsWith("{") && end > 0 ? encoded.substring(end + 1) : encoded;
  }

  public String getName() { return name; }
  public String getKeyDerivationAlgorithm() { return keyDerivation; }
  public String getCipherAlgorithm() { return cipher; }

  /** The bundle's name without its version. */
  public String getAlgorithmName()
  {
    int dot = name.lastIndexOf('.');
    return dot < 0 ? name : name.substring(0, dot);
  }

  public String getAlgorithmVersion()
  {
    int dot = name.lastIndexOf('.');
    return dot < 0 ? "" : name.substring(dot + 1);
  }

  public String encode(String[] data) { return "{" + name + "}" + String.join(":", data); }

  public String[] decode(String encoded) { return extractData(encoded).split(":"); }

  private final String name;
  private final String keyDerivation;
  private final String cipher;
}
