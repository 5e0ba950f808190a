/*
 * Edits a BUsernameAndPassword through a text field and a password field. doLoadValue splits the
 * value into the two fields. doSaveValue builds a new value from them. Links from both fields to
 * setModified mark the editor modified on any edit.
 */
package com.tridium.workbench.auth;

import com.tridium.workbench.fieldeditors.BPasswordFE;

import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BUsernameAndPasswordFE edits a BUsernameAndPassword: a user name field and a password field
 * (the password loaded is never shown).
 */
public class BUsernameAndPasswordFE
  extends BWbFieldEditor
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUsernameAndPasswordFE.class);

  public BUsernameAndPasswordFE()
  {
    UiLexicon lex = UiLexicon.bajaui();
    BGridPane grid = new BGridPane(2);
    grid.add(null, new BLabel(lex.get("auth.username", "Username")));
    grid.add(null, username);
    grid.add(null, new BLabel(lex.get("auth.password", "Password")));
    grid.add(null, password);
    add("grid", grid);
    // Without these links, edits would not mark the editor modified.
    linkTo("lk0", username, BTextField.textModified, setModified);
    linkTo("lk1", password, BWbFieldEditor.pluginModified, setModified);
  }

  protected void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    // Any value other than a BUsernameAndPassword fails this cast with a ClassCastException.
    BUsernameAndPassword v = (BUsernameAndPassword)value;
    username.setText(v.getUsername());
    password.loadValue(v.getPassword(), cx);
  }

  protected BObject doSaveValue(BObject value, Context cx)
    throws Exception
  {
    // A new object is built; the value passed in is not changed.
    return new BUsernameAndPassword(username.getText(), (BPassword)password.saveValue(cx));
  }

  private final BTextField username = new BTextField("", 20);
  private final BPasswordFE password = new BPasswordFE();
}
