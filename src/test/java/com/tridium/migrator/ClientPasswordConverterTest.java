/*
 * Makes password values in the older encrypted form from a key ring text, points Migrate's static
 * decrypt function at a security folder holding that ring, and converts password elements with
 * BClientPasswordConverter. A value encrypted with the same ring comes back as clear text; one
 * made with another ring keeps its value.
 */
package com.tridium.migrator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import javax.baja.util.Version;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

import com.tridium.migrator.baja.BClientPasswordConverter;
import com.tridium.migrator.baja.MigrationEncoding;
import com.tridium.nre.security.Aes256PasswordManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Passwords of the older release, encrypted with the backup's key ring, are decrypted with the key
 * ring of the backup's security folder and written in the new form; one that cannot be is kept.
 */
class ClientPasswordConverterTest
{
  @TempDir Path dir;

  /**
   * Clears the static decrypt function after each test so it does not carry over to other tests.
   */
  @AfterEach
  void noKey() { Migrate.setPasswordDecryptFunction(null); }

  /**
   * The AES key is the SHA-256 digest of the ring text; the result is "[aes]", the hex IV, a colon
   * and the hex cipher text. MigrateTest also calls this to encrypt a keytab.
   */
  static String encrypt(String keyRing, String clear) throws Exception
  {
    byte[] key = MessageDigest.getInstance("SHA-256").digest(keyRing.getBytes(StandardCharsets.UTF_8));
    byte[] iv = new byte[16];
    iv[3] = 7;
    byte[] cipher = Aes256PasswordManager.encrypt(clear.getBytes(StandardCharsets.UTF_8), iv, key, "AES/CBC/PKCS5Padding");
    return "[aes]" + HexFormat.of().formatHex(iv) + ":" + HexFormat.of().formatHex(cipher);
  }

  @Test
  void passwordsAreDecryptedWithTheBackupsKeyRing() throws Exception
  {
    Path security = Files.createDirectories(dir.resolve("security"));
    // The .kr file holds the same ring text that encrypt hashes below.
    Files.writeString(security.resolve(".kr"), "ring-secret");
    Migrate.setPasswordDecryptFunction(MigrationEncoding.makeMigrationDecryptFunction(security.toFile()));

    XElem account = XParser.make("<p n='account' t='email:OutgoingAccount'>"
      + "<p n='password' t='b:Password' v='" + encrypt("ring-secret", "s3cret") + "'/></p>").parse();
    // The password sits as a child of the account element, and its v attribute is checked after
    // converting the parent, with 3.8.38 as the source version.
    new BClientPasswordConverter().convertXElem(account, "email:OutgoingAccount", new Version("3.8.38"));
    assertEquals("s3cret", account.elems()[0].get("v"));

    // encrypted with another key ring: left as it was
    String other = encrypt("other-ring", "x");
    XElem pw = XParser.make("<p n='password' t='b:Password' v='" + other + "'/>").parse();
    // Decryption with the backup's ring does not succeed for this value, so v keeps the encrypted
    // text.
    new BClientPasswordConverter().convertXElem(pw, "baja:Password", new Version("3.8.38"));
    assertEquals(other, pw.get("v"));
  }
}
