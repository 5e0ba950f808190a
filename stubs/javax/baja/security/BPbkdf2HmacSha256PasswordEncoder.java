// Stand-in for the station's security framework (javax.baja.security): the PBKDF2 (HMAC-SHA256) hash
// encoding of stored passwords. Its value reads "{pbkdf2hmacsha256.1}salt:iterations:hash" (Base64
// salt and hash); the hash cannot be turned back into the password. makeFake gives a user that
// has no password a hash that stays the same for the name and matches no password.
package javax.baja.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class BPbkdf2HmacSha256PasswordEncoder
  extends BAbstractPasswordEncoder
{
  public static final String ENCODING_TYPE = "pbkdf2hmacsha256";
  public static final int ITERATIONS = 10000;

  public BPbkdf2HmacSha256PasswordEncoder() {}

  /** Hashes the password with a new random salt. */
  @Override
  public void encode(String password)
    throws Exception
  {
    byte[] salt = new byte[16];
    RANDOM.nextBytes(salt);
    value = make(salt, hash(password, salt, ITERATIONS));
  }

  /** A hash for a user name that has no password: the same for the name each time, matching no password. */
  public static BPbkdf2HmacSha256PasswordEncoder makeFake(String username)
  {
    try
    {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      md.update(FAKE_SECRET);
      byte[] digest = md.digest(username.getBytes(StandardCharsets.UTF_8));
      byte[] salt = java.util.Arrays.copyOf(digest, 16);
      byte[] hash = MessageDigest.getInstance("SHA-256").digest(digest);
      BPbkdf2HmacSha256PasswordEncoder e = new BPbkdf2HmacSha256PasswordEncoder();
      e.value = make(salt, hash);
      return e;
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
  }

  /** The encoded hash. */
  @Override
  public String getValue() { return value; }

  @Override
  public boolean isReversible() { return false; }

  private static String make(byte[] salt, byte[] hash)
  {
    return "{" + ENCODING_TYPE + ".1}" + Base64.getEncoder().encodeToString(salt) + ":" + ITERATIONS + ":" + Base64.getEncoder().encodeToString(hash);
  }

  private static byte[] hash(String password, byte[] salt, int iterations)
    throws Exception
  {
    return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
      .generateSecret(new PBEKeySpec(password.toCharArray(), salt, iterations, 256)).getEncoded();
  }

  private static final SecureRandom RANDOM = new SecureRandom();
  private static final byte[] FAKE_SECRET = new byte[32];
  static { RANDOM.nextBytes(FAKE_SECRET); }

  private String value = "";
}
