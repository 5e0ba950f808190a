package com.tridium.workbench.auth;

import javax.baja.security.AuthenticationRealm;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.workbench.authn.BCredInputPane;

/**
 * The content of the workbench's login dialog: the realm being logged in to, the
 * scheme's input pane, and, after a failed try, the error (with its cause when the
 * station reports one).
 */
public class BWbLoginPane
  extends BEdgePane
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbLoginPane.class);

  public BWbLoginPane() {}

  public BWbLoginPane(AuthenticationRealm realm, BCredInputPane credInputPane, boolean showError)
  {
    this(realm, credInputPane, showError, null);
  }

  public BWbLoginPane(AuthenticationRealm realm, BCredInputPane credInputPane, boolean showError, String message)
  {
    this.credInputPane = credInputPane;
    UiLexicon lex = UiLexicon.bajaui();
    String name = realm == null ? null : realm.getAuthenticationRealmName();
    setTop(new BWizardHeader(BCnxConfigPane.logo, lex.get("auth.title", "Login"), name == null ? "" : name));

    BGridPane main = new BGridPane(1);
    if (showError)
    {
      main.add(null, new BLabel(lex.get("auth.failed", "Authentication failed")));
      if (message != null && !message.isEmpty()) main.add(null, new BLabel(message));
    }
    main.add(null, credInputPane);
    setCenter(main);
  }

  public BCredInputPane getCredInputPane() { return credInputPane; }

  private BCredInputPane credInputPane;
}
