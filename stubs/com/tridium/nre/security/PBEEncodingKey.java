// Stand-in for the runtime's security API (com.tridium.nre.security): a key derived from a pass
// phrase (PBKDF2 over HMAC-SHA256), with the encoding info that lets another side check it.
package com.tridium.nre.security;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HexFormat;

public class PBEEncodingKey
  extends PBEEncodingInfo
  implements ISecretBytesSupplier
{
  /** A key of the pass phrase with a new random salt. */
  public PBEEncodingKey(SecretChars passPhrase)
    throws IOException
  {
    this(passPhrase, HexFormat.of().formatHex(randomSalt()), DEFAULT_ITERATIONS);
  }

  public PBEEncodingKey(SecretChars passPhrase, String saltHex, int iterationCount)
    throws IOException
  {
    super(null, saltHex, iterationCount);
    this.passPhrase = passPhrase.get();
    char[] chars = passPhrase.get();
    key = derive(chars, salt(saltHex), iterationCount);
    java.util.Arrays.fill(chars, '\0');
    validator = validatorOf(key);
  }

  private PBEEncodingKey(PBEEncodingKey other)
    throws IOException
  {
    super(other.validator, other.saltHex, other.iterationCount);
    key = other.key.clone();
    passPhrase = other.passPhrase.clone();
  }

  /** The key bytes (a copy). */
  public byte[] getKey() { return key.clone(); }

  @Override
  public ISecretBytesSupplier newCopy()
  {
    try { return new PBEEncodingKey(this); }
    catch (IOException e) { throw new IllegalStateException(e); }
  }

  /** The pass phrase the key was made from. */
  public SecretChars getPassPhrase() { return new SecretChars(passPhrase); }

  public boolean isClosed() { return closed; }

  @Override
  public void close() { java.util.Arrays.fill(key, (byte)0); java.util.Arrays.fill(passPhrase, '\0'); closed = true; }

  private static byte[] randomSalt() { byte[] s = new byte[16]; new SecureRandom().nextBytes(s); return s; }

  static final int DEFAULT_ITERATIONS = 10000;

  private final byte[] key;
  private final char[] passPhrase;
  private boolean closed;
}
