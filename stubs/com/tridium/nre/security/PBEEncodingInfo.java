// Stand-in for the runtime's security API (com.tridium.nre.security): what a password-based
// encoding was made with: a validator (a hash of the derived key), the salt and the iteration count.
package com.tridium.nre.security;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import com.tridium.crypto.core.bundle.CryptographicAlgorithmBundle;

public class PBEEncodingInfo
{
  public PBEEncodingInfo(String encodedValidator, String saltHex, int iterationCount)
    throws IOException
  {
    this(encodedValidator, saltHex, iterationCount, CryptographicAlgorithmBundle.getInstance("pbkdf2-sha256.1"));
  }

  public PBEEncodingInfo(String encodedValidator, String saltHex, int iterationCount, CryptographicAlgorithmBundle bundle)
    throws IOException
  {
    this.validator = encodedValidator;
    this.saltHex = saltHex;
    this.iterationCount = iterationCount;
    this.bundle = bundle;
  }

  protected PBEEncodingInfo(CryptographicAlgorithmBundle bundle)
  {
    this.bundle = bundle;
  }

  public String getEncodedValidator() { return validator; }
  public int getEncodingIterationCount() { return iterationCount; }
  public String getEncodingSaltHex() { return saltHex; }
  public CryptographicAlgorithmBundle getAlgorithmBundle() { return bundle; }

  /** The key the pass phrase derives with this salt and count; it must match the validator. */
  public PBEEncodingKey makePBEKey(SecretChars passPhrase)
    throws IOException
  {
    PBEEncodingKey key = new PBEEncodingKey(passPhrase, saltHex, iterationCount);
    if (validator != null && !validator.equals(key.getEncodedValidator()))
    {
      key.close();
      throw new IOException("the pass phrase does not match");
    }
    return key;
  }

  /** Whether the pass phrase is the one the encoding was made with (its key matches the validator). */
  public boolean test(SecretChars passPhrase)
  {
    try { makePBEKey(passPhrase).close(); return true; }
    catch (IOException e) { return false; }
  }

  /** The key bytes of PBKDF2 over HMAC-SHA256 (256 bits). */
  static byte[] derive(char[] passPhrase, byte[] salt, int iterations)
  {
    try
    {
      PBEKeySpec spec = new PBEKeySpec(passPhrase, salt, Math.max(1, iterations), 256);
      return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
  }

  /** The validator of a key: the base64 SHA-256 of its bytes. */
  static String validatorOf(byte[] key)
  {
    try { return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(key)); }
    catch (Exception e) { throw new IllegalStateException(e); }
  }

  static byte[] salt(String hex) { return HexFormat.of().parseHex(hex); }

  protected String validator;
  protected String saltHex;
  protected int iterationCount;
  private final CryptographicAlgorithmBundle bundle;
}
