package com.tridium.migrator.baja;

import com.tridium.nre.security.AESDecryptFunction;
import com.tridium.nre.security.Aes256PasswordManager;
import com.tridium.nre.security.PBEEncodingKey;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * The keys that decrypt the secrets (passwords, keytabs) of a station being migrated: the key ring
 * of its backup's security folder, or the key of the pass phrase its backup was made with.
 */
public final class MigrationEncoding
{
  private MigrationEncoding() {}

  /**
   * The decrypt function of the key ring in the backup's security folder (the ".kr" file the backup
   * extraction keeps): AES under the SHA-256 of the key ring's text.
   */
  public static AESDecryptFunction makeMigrationDecryptFunction(File securityDir) throws Exception
  {
    File[] keyRings = securityDir.listFiles((dir, name) -> name.startsWith(".kr"));
    if (keyRings == null || keyRings.length == 0)
      throw new IOException("No key ring found in " + securityDir);
    Arrays.sort(keyRings);
    String keyRing = new String(Files.readAllBytes(keyRings[0].toPath()), StandardCharsets.UTF_8).trim();
    byte[] key = MessageDigest.getInstance("SHA-256").digest(keyRing.getBytes(StandardCharsets.UTF_8));
    return (cipher, iv, transformation) -> Aes256PasswordManager.decryptSecret(key, cipher, iv, transformation);
  }

  /** The decrypt function of the pass phrase's key (a backup encrypted with a pass phrase). */
  public static AESDecryptFunction makeMigrationDecryptFunction(PBEEncodingKey pbeKey)
  {
    byte[] key = pbeKey.getKey();
    return (cipher, iv, transformation) -> Aes256PasswordManager.decryptSecret(key, cipher, iv, transformation);
  }
}
