/*
 * Builds the login dialog's user name and password fields plus a remember box. The realm name is
 * the prefix plus the realm's name, and credentials saved under it take the place of the ones
 * passed in. Each call to doGetCredentials builds fresh credentials from the fields. The box
 * decides whether the caller saves or deletes them.
 */
package com.tridium.workbench.auth;

import com.tridium.workbench.fieldeditors.BPasswordFE;
import com.tridium.workbench.shell.BGeneralOptions;

import javax.baja.security.AuthenticationRealm;
import javax.baja.security.BICredentials;
import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.authn.BCredInputPane;

/**
 * The user name and password input of the login dialog, with a box to remember the
 * credentials; it starts with the credentials saved for the realm, if any (and if
 * the user options allow credential caching).
 */
public class BSaveCredInputPane
  extends BCredInputPane
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSaveCredInputPane.class);

  /**
   * The type system's constructor: empty credentials, no realm, an empty prefix.
   */
  public BSaveCredInputPane() { this(new BUsernameAndPassword(), null, ""); }

  public BSaveCredInputPane(BICredentials credentials, AuthenticationRealm realm, String realmPrefix)
  {
    UiLexicon lex = UiLexicon.bajaui();
    // Null parts count as empty; a prefix "a|" with realm name "b" gives "a|b".
    String realmName = (realmPrefix == null ? "" : realmPrefix) + (realm == null ? "" : realm.getAuthenticationRealmName());
    boolean allowCaching = BGeneralOptions.make().getAllowUserCredentialCaching();
    // Saved credentials are looked up only when a realm is given. They replace the ones passed in
    // only if they are a BUsernameAndPassword.
    BICredentials saved = realm == null ? null : AuthUtil.getCredentials(realmName);
    if (saved instanceof BUsernameAndPassword) credentials = saved;

    // Other credential kinds leave both fields blank.
    if (credentials instanceof BUsernameAndPassword)
    {
      username.setText(credentials.getUsername());
      password.loadValue(((BUsernameAndPassword)credentials).getPassword());
    }

    BGridPane fields = new BGridPane(2);
    fields.add(null, new BLabel(lex.get("auth.username", "Username")));
    fields.add(null, username);
    fields.add(null, new BLabel(lex.get("auth.password", "Password")));
    fields.add(null, password);
    add(null, fields);

    // The box starts checked only when caching is allowed and saved credentials were found; when
    // caching is not allowed it is also disabled.
    saveCredentials = new BCheckBox(lex.get("auth.saveCredentials", "Remember these credentials"), allowCaching && saved != null);
    saveCredentials.setEnabled(allowCaching);
    add(null, saveCredentials);
  }

  protected BICredentials doGetCredentials() throws Exception
  {
    return new BUsernameAndPassword(username.getText(), (BPassword)password.saveValue());
  }

  /**
   * Only the password is cleared; the user name stays for the next try.
   */
  protected void doCleanCredentials()
  {
    password.loadValue(BPassword.DEFAULT);
  }

  public boolean shouldSaveCredentials() { return saveCredentials.isSelected(); }

  /**
   * The inverse of shouldSaveCredentials, so exactly one of the two is true.
   */
  public boolean shouldDeleteCredentials() { return !saveCredentials.isSelected(); }

  protected BTextField username = new BTextField("", 20);
  protected BPasswordFE password = new BPasswordFE();
  protected BCheckBox saveCredentials;
}
