// Stand-in for the runtime's stream encryption (com.tridium.nre.security.io): the plain contents of a
// stream that KeyRingEncryptingInputStream encrypted with the same key ring.
package com.tridium.nre.security.io;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.crypto.Cipher;

import com.tridium.nre.security.ISecurityInfoProvider;

public class KeyRingDecryptingInputStream
  extends FilterInputStream
{
  public KeyRingDecryptingInputStream(InputStream in, ISecurityInfoProvider provider)
    throws IOException
  {
    super(decrypt(in, provider));
  }

  private static InputStream decrypt(InputStream in, ISecurityInfoProvider provider)
    throws IOException
  {
    byte[] all = in.readAllBytes();
    int m = AESStreamEncryption.MAGIC.length;
    if (all.length < m + 32 || !Arrays.equals(Arrays.copyOf(all, m), AESStreamEncryption.MAGIC))
      throw new IOException("not encrypted with the key ring");
    try
    {
      Cipher c = KeyRingEncryptingInputStream.cipher(Cipher.DECRYPT_MODE, provider,
        Arrays.copyOfRange(all, m, m + 16), Arrays.copyOfRange(all, m + 16, m + 32));
      return new ByteArrayInputStream(c.doFinal(all, m + 32, all.length - m - 32));
    }
    catch (Exception e)
    {
      throw new IOException("cannot decrypt with the key ring", e);
    }
  }
}
