/*
 * Adds RDB security settings to the running station and drives their enterPassKey action with a
 * user context. It then uses the encoder that the accepted passkey gives; tearDown removes the
 * settings.
 */
package com.tridium.rdb.aes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.baja.security.BPasswordAuthenticator;
import javax.baja.security.BPassword;
import javax.baja.sys.ActionInvokeException;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Passkey entry checks its input in order; the AES encoder round-trips text. */
class BRdbSecuritySettingsTest
{
  @AfterEach
  void tearDown() { Sys.getStation().remove("rdbSecTest"); }

  /**
   * Builds the action argument: the user's password, the new passkey and its confirmation.
   */
  private static BPassKey key(String user, String key, String confirm)
  {
    BPassKey k = new BPassKey();
    k.setUserPassword(BPassword.make(user));
    k.setNewPassKey(BPassword.make(key));
    k.setConfirmPassKey(BPassword.make(confirm));
    return k;
  }

  @Test
  void enterPassKeyChecksInputAndEncoderRoundTrips() throws Exception
  {
    BRdbSecuritySettings s = new BRdbSecuritySettings();
    Sys.getStation().add("rdbSecTest", s);
    BUser user = new BUser();
    ((BPasswordAuthenticator)user.getAuthenticator()).setPassword(BPassword.make("userPw"));
    // The context carries that user and no facets.
    Context cx = new BasicContext(user, (javax.baja.sys.BFacets)null);

    // a wrong user password, a blank, a mismatched or a weak passkey are refused
    assertThrows(ActionInvokeException.class, () -> s.invoke(BRdbSecuritySettings.enterPassKey, key("bad", "Strong123Key", "Strong123Key"), cx));
    assertThrows(ActionInvokeException.class, () -> s.invoke(BRdbSecuritySettings.enterPassKey, key("userPw", "", ""), cx));
    assertThrows(ActionInvokeException.class, () -> s.invoke(BRdbSecuritySettings.enterPassKey, key("userPw", "Strong123Key", "Strong123Kex"), cx));
    assertThrows(ActionInvokeException.class, () -> s.invoke(BRdbSecuritySettings.enterPassKey, key("userPw", "weak", "weak"), cx));
    // Only a strong passkey whose confirmation matches, given with the right user password, is
    // accepted; the encoder is read after this call.
    s.invoke(BRdbSecuritySettings.enterPassKey, key("userPw", "Strong123Key", "Strong123Key"), cx);

    // the encoder made from the generated passkey encrypts with a fresh IV each time
    AesSysKeyEncoder enc = s.getEncoder();
    String cipher = enc.encrypt("secret");
    // Encrypting the same text twice gives different ciphertexts, yet the first still decrypts
    // back to the plain text.
    assertNotEquals(cipher, enc.encrypt("secret"));
    assertEquals("secret", enc.decrypt(cipher));
    // Text with no colon can't be decrypted, and any exception type passes.
    assertThrows(Exception.class, () -> enc.decrypt("no colon"));
  }
}
