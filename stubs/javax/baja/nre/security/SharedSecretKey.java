// Stand-in for the runtime's security API (javax.baja.nre.security): a key two sides derive from a
// shared secret (PBKDF2 over HMAC-SHA256 with a random salt) and encrypt short messages with
// (AES/CBC with the key's IV). The other side checks it by decrypting the verification message.
package javax.baja.nre.security;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import com.tridium.nre.security.SecretBytes;

public class SharedSecretKey
{
  /** A key of the secret under the name, with a new random salt and IV. */
  public SharedSecretKey(String name, char[] secret)
  {
    this.name = name;
    SecureRandom r = new SecureRandom();
    r.nextBytes(salt);
    r.nextBytes(iv);
    try
    {
      key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        .generateSecret(new PBEKeySpec(secret, salt, 10000, 128)).getEncoded();
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
  }

  public String getName() { return name; }
  public byte[] getSalt() { return salt.clone(); }
  public byte[] getIV() { return iv.clone(); }

  /** The key's name encrypted: proves to the other side that it holds the same secret. */
  public byte[] getVerificationMessage()
    throws Exception
  {
    return encrypt(new SecretBytes(name.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
  }

  public byte[] encrypt(SecretBytes message)
    throws Exception
  {
    return cipher(Cipher.ENCRYPT_MODE).doFinal(message.get());
  }

  public byte[] decrypt(byte[] message)
    throws Exception
  {
    return cipher(Cipher.DECRYPT_MODE).doFinal(message);
  }

  private Cipher cipher(int mode)
    throws Exception
  {
    Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
    c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
    return c;
  }

  private final String name;
  private final byte[] salt = new byte[16];
  private final byte[] iv = new byte[16];
  private final byte[] key;
}
