/*
 * Builds a form of host, port, credentials and a remember box from an OpenHandler's fields.
 * saveAddress writes the host and port back into the same handler. The credentials editor and the
 * checkbox are public, so the caller reads them on its own.
 */
package com.tridium.workbench.auth;

import com.tridium.workbench.ord.BHostOrdFE;

import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * The content of the (older) Open dialog of an AuthUtil.OpenHandler: the host, the
 * port, the credentials and whether to remember them.
 */
public class BOpenPane
  extends BEdgePane
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOpenPane.class);

  /**
   * The type system's constructor; handler stays null, so saveAddress cannot be used on such a
   * pane.
   */
  public BOpenPane() {}

  public BOpenPane(AuthUtil.OpenHandler handler)
  {
    this.handler = handler;
    UiLexicon lex = UiLexicon.bajaui();
    setTop(new BWizardHeader(BCnxConfigPane.logo, handler.title, handler.description));

    // The host editor keeps its default when the handler has no host ord.
    if (handler.hostOrd != null) host.loadValue(handler.hostOrd);
    port.setText(String.valueOf(handler.port));
    // makeFor picks the field editor that fits the credential type the handler holds.
    credentialsEditor = BWbFieldEditor.makeFor((BObject)handler.credentials);
    // The realm is taken from the address, so it is asked for only once a host ord exists. The box
    // starts checked only when credentials are saved under that realm.
    String realm = handler.hostOrd == null ? null : handler.toAuthenticationRealm();
    saveCredentials = new BCheckBox(lex.get("auth.saveCredentials", "Remember these credentials"),
      realm != null && AuthUtil.hasSavedCredentials(realm));

    BGridPane grid = new BGridPane(2);
    grid.add(null, new BLabel(lex.get("auth.host", "Host")));
    grid.add(null, host);
    grid.add(null, new BLabel(lex.get("auth.port", "Port")));
    grid.add(null, port);
    grid.add(null, new BLabel(lex.get("auth.credentials", "Credentials")));
    grid.add(null, credentialsEditor);
    // The empty label fills the first column so the checkbox lines up under the fields.
    grid.add(null, new BLabel());
    grid.add(null, saveCredentials);
    setCenter(grid);
  }

  /** Put the host and port entered into the handler. */
  public void saveAddress() throws Exception
  {
    // The host is stored before the port is parsed. A port of " 1911 " trims to 1911, while "abc"
    // throws NumberFormatException after the handler already has the new host.
    handler.hostOrd = (BOrd)host.saveValue();
    handler.port = Integer.parseInt(port.getText().trim());
  }

  public BHostOrdFE host = new BHostOrdFE();
  public BTextField port = new BTextField("", 6);
  public BWbFieldEditor credentialsEditor;
  public BCheckBox saveCredentials;
  private AuthUtil.OpenHandler handler;
}
