package com.tridium.workbench.user;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.baja.security.BPassword;
import javax.baja.security.BPasswordAuthenticator;
import javax.baja.sys.LocalizableException;
import javax.baja.user.BUser;

import com.tridium.authn.BDigestAuthenticationScheme;
import com.tridium.user.BPasswordHistory;

import org.junit.jupiter.api.Test;

/** A new password may not repeat one of the user's last passwords, as many as the scheme keeps. */
class BUserPasswordFETest
{
  @Test
  void refusesARecentPassword()
    throws Exception
  {
    BUser user = new BUser();
    BPasswordAuthenticator auth = (BPasswordAuthenticator)user.getAuthenticator();
    BPasswordHistory history = BPasswordHistory.DEFAULT;
    for (String p : new String[] { "oldest1!", "middle2!", "newest3!" })
      history = history.add(user.getUsername(), BPassword.make(p));
    auth.getPasswordConfig().setPasswordHistory(history);

    BDigestAuthenticationScheme scheme = new BDigestAuthenticationScheme();
    scheme.getGlobalPasswordConfiguration().setPasswordHistoryLength(2);

    assertThrows(LocalizableException.class,
      () -> BUserPasswordFE.checkPasswordHistory(user, BPassword.make("middle2!"), scheme));
    // older than the history the scheme keeps, or never used: allowed
    assertDoesNotThrow(() -> BUserPasswordFE.checkPasswordHistory(user, BPassword.make("oldest1!"), scheme));
    assertDoesNotThrow(() -> BUserPasswordFE.checkPasswordHistory(user, BPassword.make("fresh4!x"), scheme));
  }
}
