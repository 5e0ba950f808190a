// Stand-in for the runtime's security API (com.tridium.nre.security): decrypts secrets encrypted
// with AES-256/CBC under the key ring's key (the SHA-256 of the key ring secret); the IV and the
// cipher text are given as base64 fields.
package com.tridium.nre.security;

import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Aes256PasswordManager
{
  private Aes256PasswordManager(byte[] key) { this.key = key; }

  public static Aes256PasswordManager getManager(char[] keyRing)
    throws Exception
  {
    return new Aes256PasswordManager(MessageDigest.getInstance("SHA-256")
      .digest(new String(keyRing).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
  }

  /** The clear text of the base64 IV and cipher text. */
  public String decrypt(String iv, String cipherText)
    throws Exception
  {
    Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
    c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Base64.getDecoder().decode(iv)));
    return new String(c.doFinal(Base64.getDecoder().decode(cipherText)), java.nio.charset.StandardCharsets.UTF_8);
  }

  /** The secret encrypted with the key and IV under the transformation. */
  public static byte[] encrypt(byte[] secret, byte[] iv, byte[] key, String transformation)
    throws Exception
  {
    Cipher c = Cipher.getInstance(transformation);
    c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
    return c.doFinal(secret);
  }

  /** The cipher text decrypted with the key and IV under the transformation. */
  public static SecretBytes decryptSecret(byte[] key, byte[] cipherText, byte[] iv, String transformation)
    throws Exception
  {
    Cipher c = Cipher.getInstance(transformation);
    c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
    return new SecretBytes(c.doFinal(cipherText), false);
  }

  private final byte[] key;
}
