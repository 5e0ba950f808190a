// Stand-in for the runtime's security API (com.tridium.nre.security): AES encryption of a given key size
// (CBC with PKCS#5 padding), in versions.
package com.tridium.nre.security;

import com.tridium.crypto.core.bundle.CryptographicAlgorithmBundle;

public class AesAlgorithmBundle
  extends CryptographicAlgorithmBundle
{
  private AesAlgorithmBundle(int bits, String version)
  {
    super("aes" + bits + "." + version, "none", "AES/CBC/PKCS5Padding");
  }

  public static AesAlgorithmBundle make(int bits, String version) { return new AesAlgorithmBundle(bits, version); }

  public String getAesTransformation() { return getCipherAlgorithm(); }
}
