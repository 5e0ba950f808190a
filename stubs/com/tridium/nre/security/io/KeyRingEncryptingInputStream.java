// Stand-in for the runtime's stream encryption (com.tridium.nre.security.io): the contents of a stream
// encrypted with the key ring of the security info provider: the marker, a random salt and IV, then
// AES/CBC with a key derived from the key ring (PBKDF2 over HMAC-SHA256).
package com.tridium.nre.security.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import com.tridium.nre.security.ISecurityInfoProvider;

public class KeyRingEncryptingInputStream
  extends FilterInputStream
{
  public KeyRingEncryptingInputStream(InputStream in, ISecurityInfoProvider provider)
  {
    super(encrypt(in, provider));
  }

  private static InputStream encrypt(InputStream in, ISecurityInfoProvider provider)
  {
    try
    {
      byte[] salt = new byte[16], iv = new byte[16];
      SecureRandom r = new SecureRandom();
      r.nextBytes(salt);
      r.nextBytes(iv);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(AESStreamEncryption.MAGIC);
      out.write(salt);
      out.write(iv);
      out.write(cipher(Cipher.ENCRYPT_MODE, provider, salt, iv).doFinal(in.readAllBytes()));
      return new ByteArrayInputStream(out.toByteArray());
    }
    catch (IOException e)
    {
      throw new java.io.UncheckedIOException(e);
    }
    catch (Exception e)
    {
      throw new SecurityException("cannot encrypt with the key ring", e);
    }
  }

  static Cipher cipher(int mode, ISecurityInfoProvider provider, byte[] salt, byte[] iv) throws Exception
  {
    byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
      .generateSecret(new PBEKeySpec(provider.getKeyRing(), salt, 10000, 256)).getEncoded();
    Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
    c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
    return c;
  }
}
