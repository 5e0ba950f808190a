// Stand-in for the runtime's security API (com.tridium.nre.security): the algorithms a shared
// secret between client and daemon is agreed and used with.
package com.tridium.nre.security;

public class EncryptionAlgorithmBundle
  extends com.tridium.crypto.core.bundle.CryptographicAlgorithmBundle
{
  protected EncryptionAlgorithmBundle(String name) { super(name, "PBKDF2WithHmacSHA256", "AES/CBC/PKCS5Padding"); }

  public static EncryptionAlgorithmBundle getInstance(String name) { return new EncryptionAlgorithmBundle(name); }
}
