// Stand-in for the runtime's stream encryption (com.tridium.nre.security.io): files encrypted with the
// key ring (see KeyRingEncryptingInputStream) start with a marker; this tells them from plain files.
package com.tridium.nre.security.io;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.function.Function;

public final class AESStreamEncryption
{
  private AESStreamEncryption() {}

  /** The marker an encrypted stream starts with. */
  static final byte[] MAGIC = { 'N', 'K', 'R', '1' };

  /**
   * The first function's result for the stream's contents when they are encrypted, else the
   * second's; a null function gives null.
   */
  public static <T> T ifEncrypted(InputStream in, Function<InputStream, T> encrypted, Function<InputStream, T> plain)
    throws IOException
  {
    BufferedInputStream b = new BufferedInputStream(in);
    b.mark(MAGIC.length);
    byte[] head = b.readNBytes(MAGIC.length);
    b.reset();
    Function<InputStream, T> f = Arrays.equals(head, MAGIC) ? encrypted : plain;
    return f == null ? null : f.apply(b);
  }
}
