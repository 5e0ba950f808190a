// Stand-in for the framework's security (javax.baja.security): the context that says with which key
// reversible passwords are encoded: the key ring, or an external pass-phrase key.
package javax.baja.security;

import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;

public class PasswordEncodingContext
  extends BasicContext
  implements AutoCloseable
{
  private PasswordEncodingContext(Context base, com.tridium.nre.security.PBEEncodingKey key)
  {
    super(base);
    this.key = key;
  }

  /**
   * A context that encrypts with the key of the one source and decrypts with that of the other
   * (each key given, or none); none and none pass secrets as they are.
   */
  public PasswordEncodingContext(Context base, com.tridium.nre.security.EncryptionKeySource encryptionSource,
                                 com.tridium.nre.security.EncryptionKeySource decryptionSource,
                                 java.util.Optional<com.tridium.nre.security.PBEEncodingKey> encryptionKey,
                                 java.util.Optional<com.tridium.nre.security.PBEEncodingKey> decryptionKey)
  {
    this(base, decryptionKey.orElse(encryptionKey.orElse(null)));
    this.source = decryptionSource;
  }

  /** Encode with the runtime's key ring. */
  public static PasswordEncodingContext makeKeyring() { return new PasswordEncodingContext(null, null); }

  /** The base context, now encoding with the external key. */
  public static Context updateForExternal(Context base, com.tridium.nre.security.PBEEncodingKey key)
  {
    return new PasswordEncodingContext(base, key);
  }

  /** The encoding context a context carries, else the key ring's. */
  public static PasswordEncodingContext from(Context cx)
  {
    for (Context c = cx; c != null; c = c instanceof BasicContext ? ((BasicContext)c).getBase() : null)
      if (c instanceof PasswordEncodingContext) return (PasswordEncodingContext)c;
    return makeKeyring();
  }

  /** A context whose secrets are encrypted with a secret that the two ends of a session share (null: none agreed). */
  public static PasswordEncodingContext makeShared(Context base, byte[] sharedKey)
  {
    PasswordEncodingContext c = new PasswordEncodingContext(base, null);
    c.source = sharedKey == null ? com.tridium.nre.security.EncryptionKeySource.none : com.tridium.nre.security.EncryptionKeySource.shared;
    c.shared = sharedKey;
    return c;
  }

  /** Where the key comes from. */
  public com.tridium.nre.security.EncryptionKeySource getDecryptionKeySource()
  {
    if (source != null) return source;
    return key != null ? com.tridium.nre.security.EncryptionKeySource.external : com.tridium.nre.security.EncryptionKeySource.keyring;
  }

  /** The key secrets are encrypted with (empty when there is none). */
  public java.util.Optional<java.util.function.Supplier<com.tridium.nre.security.SecretBytes>> getEncryptionKey()
  {
    switch (getDecryptionKeySource())
    {
      case shared: return java.util.Optional.of(() -> new com.tridium.nre.security.SecretBytes(shared));
      case external: return java.util.Optional.of(() -> new com.tridium.nre.security.SecretBytes(key.getKey()));
      default: return java.util.Optional.empty();
    }
  }

  /** The key secrets are decrypted with: the encryption key (the ciphers are symmetric). */
  public java.util.Optional<java.util.function.Supplier<com.tridium.nre.security.SecretBytes>> getDecryptionKey() { return getEncryptionKey(); }

  private com.tridium.nre.security.EncryptionKeySource source;
  private byte[] shared;

  /** The external key, or null for the key ring. */
  public com.tridium.nre.security.PBEEncodingKey getExternalKey() { return key; }

  @Override
  public void close() { if (key != null) key.close(); }

  private final com.tridium.nre.security.PBEEncodingKey key;
}
