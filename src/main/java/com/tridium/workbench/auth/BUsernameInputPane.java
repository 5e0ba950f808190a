/*
 * Builds the user-name-only step of a login with a remember box. doGetCredentials wraps the text
 * in a BUsernameCredential. The box's state decides whether the caller saves or deletes the user.
 */
package com.tridium.workbench.auth;

import com.tridium.workbench.shell.BGeneralOptions;

import javax.baja.security.AuthenticationRealm;
import javax.baja.security.BICredentials;
import javax.baja.security.BUsernameCredential;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.authn.BCredInputPane;

/**
 * The first step of a login: the user name, with a box to remember the user.
 */
public class BUsernameInputPane
  extends BCredInputPane
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUsernameInputPane.class);

  public BUsernameInputPane() { this(null); }

  public BUsernameInputPane(AuthenticationRealm realm)
  {
    UiLexicon lex = UiLexicon.bajaui();
    BGridPane fields = new BGridPane(2);
    fields.add(null, new BLabel(lex.get("auth.username", "Username")));
    fields.add(null, username);
    add(null, fields);
    boolean allowCaching = BGeneralOptions.make().getAllowUserCredentialCaching();
    // The box starts unchecked and is disabled when the user options do not allow caching.
    saveUser = new BCheckBox(lex.get("auth.saveUser", "Remember this user"), false);
    saveUser.setEnabled(allowCaching);
    add(null, saveUser);
  }

  protected BICredentials doGetCredentials() throws Exception
  {
    // Each call builds the credential again from the text as it is now.
    return new BUsernameCredential(username.getText());
  }

  protected void doCleanCredentials()
  {
    // Clearing empties the only field this pane has.
    username.setText("");
  }

  public boolean shouldSaveCredentials() { return saveUser.isSelected(); }

  /**
   * The inverse of shouldSaveCredentials, so exactly one of the two is true.
   */
  public boolean shouldDeleteCredentials() { return !saveUser.isSelected(); }

  protected BTextField username = new BTextField("", 20);
  protected BCheckBox saveUser;
}
