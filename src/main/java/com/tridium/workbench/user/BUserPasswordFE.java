package com.tridium.workbench.user;

import com.tridium.authn.BAuthenticationService;
import com.tridium.user.BGlobalPasswordConfiguration;
import com.tridium.user.BUserPasswordConfiguration;
import com.tridium.workbench.util.WbUtil;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.authn.BPasswordAuthenticationScheme;
import javax.baja.security.BPassword;
import javax.baja.security.BPasswordAuthenticator;
import javax.baja.security.BPasswordCache;
import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.util.UiLexicon;
import javax.baja.user.BUser;
import javax.baja.util.Lexicon;

/**
 * User password field editor.
 *
 */
public class BUserPasswordFE
  extends BConfirmPasswordFE
{

  /**
   * Get the type.
   */
  @Override
  public Type getType() { return TYPE; }

  /**
   * The module-level type constant.
   */
  public static final Type TYPE = Sys.loadType(BUserPasswordFE.class);

  /**
   * Override doSaveValue in order to check password against the list of
   * previously used passwords.
   */
  @Override
  protected BObject doSaveValue(BObject value, Context cx)
    throws Exception
  {

    // Call super's doSaveValue to get the new password
    BPassword newPassword = (BPassword)(super.doSaveValue(value, cx));

    // The password cache is looked up through the widget tree, so the editor is only validated
    // when it sits under a cache; otherwise the value is saved unchecked.
    BPasswordCache passwordAuth = (BPasswordCache)WbUtil.findAncenstorViaWidgetTree(this, BPasswordCache.TYPE);

    if (passwordAuth != null)
    {
      BComplex parent = passwordAuth.getParent();
      // Only a cache whose parent is a user is checked; other owners of a password cache skip both
      // the strength and history checks.
      if (parent != null && (parent instanceof BUser))
      {
        BUser user = (BUser) parent;
        // Leasing keeps the user's slots loaded on this side before the scheme name and
        // authenticator are read.
        user.lease(1);

        String authName = user.getAuthenticationSchemeName();
        BAuthenticationService service = (BAuthenticationService)WbUtil.findService(this,
            BAuthenticationService.TYPE);

        // Without the authentication service the scheme cannot be resolved, and the new password
        // is returned unchecked.
        if (service != null)
        {
          service.lease(1);
          BAuthenticationScheme scheme = service.getAuthenticationScheme(authName);
          // Schemes that are not password based have no strength rules or history, so they skip
          // validation.
          if (scheme instanceof BPasswordAuthenticationScheme)
          {
            BPasswordAuthenticationScheme passScheme = (BPasswordAuthenticationScheme)scheme;
            passScheme.lease();
            // Reading the plain text value needs a privileged action; checkPassword throws if the
            // strength rules reject it, so history is only checked for passwords that pass.
            passScheme.checkPassword(
              AccessController.doPrivileged((PrivilegedAction<String>)newPassword::getValue));
            checkPasswordHistory(user, newPassword, passScheme);
          }
        }
      }
    }

    return newPassword;
  }

  /**
   * Checks if the proposed password is not in the user's password history.
   * Throws an exception if the password is in the user's password history
   * up to the history length set in the scheme's global password
   * configuration.
   *
   * @param user the user who will have its password changed
   * @param newPassword the new password for the user
   * @param scheme the authentication scheme
   */
  public static void checkPasswordHistory(BUser user,
                                          BPassword newPassword,
                                          BPasswordAuthenticationScheme scheme)
    throws Exception
  {

    // This value is always replaced by the global configuration before it is used.
    int historyLength = Integer.MAX_VALUE;
    scheme.lease();
    
    BGlobalPasswordConfiguration globalPasswordConfig = scheme.getGlobalPasswordConfiguration();
    globalPasswordConfig.lease();
    
    // Determine the password history length
    historyLength = globalPasswordConfig.getPasswordHistoryLength();

    // Check proposed password against history
    user.lease();

    // The cast assumes the user's authenticator is password based; any other kind throws
    // ClassCastException here.
    BPasswordAuthenticator auth = (BPasswordAuthenticator)user.getAuthenticator();
    auth.lease();
    BUserPasswordConfiguration userConfig = auth.getPasswordConfig();
    userConfig.lease();
    // Only the last historyLength entries are compared, keyed by username.
    if (userConfig.getPasswordHistory().contains(user.getUsername(), newPassword, historyLength))
    {
      throw new LocalizableException("baja", "user.strongPassword.alreadyUsed");
    }
  }

/*- Class Members -*/

  /**
   * Localization lexicon
   */
  static final Lexicon lex = UiLexicon.bajaui();

}
