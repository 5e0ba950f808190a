// Stand-in for the runtime's secure streams (com.tridium.nre.security.io): writes what it is given
// encrypted with AES/CBC under a pass-phrase key (the random IV first).
package com.tridium.nre.security.io;

import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.tridium.nre.security.PBEEncodingKey;

public class PBEEncryptingOutputStream
  extends java.io.FilterOutputStream
{
  public PBEEncryptingOutputStream(OutputStream out, PBEEncodingKey key)
    throws IOException
  {
    super(null);
    try
    {
      byte[] iv = new byte[16];
      new SecureRandom().nextBytes(iv);
      out.write(iv);
      Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
      c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getKey(), "AES"), new IvParameterSpec(iv));
      this.out = new CipherOutputStream(out, c);
    }
    catch (java.security.GeneralSecurityException e)
    {
      throw new IOException(e);
    }
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException { out.write(b, off, len); }
}
