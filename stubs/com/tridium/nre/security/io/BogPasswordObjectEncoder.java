// Stand-in for the runtime's bog password encoding (com.tridium.nre.security.io): where the key that
// encodes a bog's passwords comes from: none, the key ring, or a pass phrase (external), whose PBE
// key (and its validator, salt and count, written in the bog's header) it makes.
package com.tridium.nre.security.io;

import com.tridium.nre.security.EncryptionKeySource;
import com.tridium.nre.security.PBEEncodingInfo;
import com.tridium.nre.security.PBEEncodingKey;
import com.tridium.nre.security.SecretChars;

public final class BogPasswordObjectEncoder
{
  private BogPasswordObjectEncoder(EncryptionKeySource keySource, PBEEncodingInfo info)
  {
    this.keySource = keySource;
    this.info = info;
  }

  public static BogPasswordObjectEncoder makeNone() { return new BogPasswordObjectEncoder(EncryptionKeySource.none, null); }
  public static BogPasswordObjectEncoder makeKeyring() { return new BogPasswordObjectEncoder(EncryptionKeySource.keyring, null); }

  /** Encodes with the key of the pass phrase (a new salt). */
  public static BogPasswordObjectEncoder makeExternal(SecretChars passPhrase) throws Exception
  {
    return new BogPasswordObjectEncoder(EncryptionKeySource.external, new PBEEncodingKey(passPhrase));
  }

  /** The encoding a bog's header names: external with its PBE info, the key ring, else none. */
  public static BogPasswordObjectEncoder make(EncryptionKeySource keySource, PBEEncodingInfo info)
  {
    return new BogPasswordObjectEncoder(keySource, info);
  }

  public EncryptionKeySource getKeySource() { return keySource; }

  /** The pass phrase's encoding info (external only), else null. */
  public PBEEncodingInfo getPBEEncodingInfo() { return info; }

  private final EncryptionKeySource keySource;
  private final PBEEncodingInfo info;
}
