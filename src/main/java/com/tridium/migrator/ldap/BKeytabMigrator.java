/*
 * Copies the files of the "ldap" directory into the migration target. Any file whose text starts
 * with "[aes]" is decrypted with the migration password decrypt function and its plaintext bytes
 * are written; every other file is copied unchanged. When no decrypt function is available, the
 * whole source is copied as is. Subdirectories are skipped in the per-file loop, and the result is
 * always an empty Optional.
 */
package com.tridium.migrator.ldap;

import com.tridium.migrator.Migrate;
import com.tridium.nre.security.AESDecryptFunction;
import com.tridium.nre.security.SecretBytes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Optional;

import javax.baja.migration.BFileMigrator;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.nre.util.FileUtil;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *
 * A file migrator for keytab files.  Encrypted keytabs are decrypted
 * into plain text, plain text keytabs are copied as they are.
 *
 */
@NiagaraType
public class BKeytabMigrator
  extends BFileMigrator
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BKeytabMigrator.class);

  private static final String ENCRYPTION_PREFIX = "[aes]";

  @Override
  public String[] getMigrateDirs()
  {
    return new String[] { "ldap" };
  }

  @Override
  public Optional<String> migrate() throws Exception
  {
    File[] srcFiles = source.listFiles();
    // listFiles gives null when the source is not a readable directory; in that case nothing is
    // migrated.
    if (srcFiles == null)
    {
      return Optional.empty();
    }

    AESDecryptFunction decryptFunction = Migrate.getPasswordDecryptFunction();

    if (decryptFunction == null)
    {
      log.warning("Cannot decrypt keytabs, decrypt function unavailable.");
      FileUtil.copy(source, target);
      return Optional.empty();
    }

    for (File f : srcFiles)
    {
      if (!f.isDirectory())
      {
        String contents = FileUtil.readString(f);
        // If the Keytab file was encrypted, decrypt
        if (contents.startsWith(ENCRYPTION_PREFIX))
        {
          // After the prefix, the text holds the hex IV, a ':', then the hex ciphertext, as in
          // "[aes]<iv hex>:<cipher hex>". Index 0 of the split is the IV and index 1 is the
          // ciphertext.
          contents = contents.replace(ENCRYPTION_PREFIX, "");
          String[] ivCipher = contents.split(":");
          byte[] ivBytes = ByteArrayUtil.hexStringToBytes(ivCipher[0]);
          byte[] cipherBytes = ByteArrayUtil.hexStringToBytes(ivCipher[1]);
          SecretBytes raw = null;
          try
          {
            raw = decryptFunction.decrypt(cipherBytes, ivBytes, "AES/CBC/PKCS5Padding");
          }
          catch (Exception e)
          {
            // On a decrypt failure the encrypted file is still copied unchanged, so the target
            // keeps it and the loop moves on.
            log.warning("Keytab file " + f.getPath() + " could not be decrypted: " + e);
            FileUtil.copy(f, new File(target, f.getName()));
            continue;
          }
          try(OutputStream out = new FileOutputStream(new File(target, f.getName())))
          {
            // The output keeps the source file's name, so a keytab path rewritten to "ldap/<name>"
            // still resolves.
            out.write(raw.get());
            raw.close();
            log.info("Keytab file " + f.getPath() + " successfully decrypted.");
          }
        }
        // If plain text, copy into the new folder
        else
        {
          FileUtil.copy(f, new File(target, f.getName()));
        }
      }
    }

    return Optional.empty();
  }
}
