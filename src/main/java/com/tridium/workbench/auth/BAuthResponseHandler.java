/*
 * Offers a lost-password path for failed Fox logins. canAccept checks what the remote station
 * advertised in its hello message and what the user typed. processResponse then shows a dialog
 * asking for a username and email and puts a password-retrieval credential on the realm.
 * AuthUtil.handleAuthResponse finds this type through the registry and calls processResponse only
 * after canAccept returns true. A true result from processResponse ends that search.
 */
package com.tridium.workbench.auth;

import com.tridium.fox.session.FoxAuthenticationException;
import com.tridium.fox.session.FoxSession;
import com.tridium.ui.theme.Theme;
import com.tridium.user.BRetrievePasswordCredential;

import javax.baja.gx.BInsets;
import javax.baja.security.AuthenticationException;
import javax.baja.security.BICredentials;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.util.Version;

public class BAuthResponseHandler extends BObject implements BIAuthResponseHandler
{
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BAuthResponseHandler.class);

  public boolean canAccept(AuthenticationException msg, BICredentials credentials)
  {
    // Only Fox failures carry the session whose remote hello holds the station's version and
    // retrieval setting, so any other cause is declined.
    if (msg.getCause() instanceof FoxAuthenticationException)
    {
      FoxAuthenticationException foxException = (FoxAuthenticationException)msg.getCause();
      FoxSession session = foxException.session;
      Version remoteVersion = new Version(session.getRemoteHello().getString("app.version", ""));
      // The version test passes unless compareTo reports -1 against 3.7, so a station at exactly
      // 3.7 qualifies. The station must also advertise "email" as its password retrieval mode; a
      // missing key yields null and fails the equals.
      if ((remoteVersion.compareTo(new Version("3.7")) != -1) && "email".equals(session.getRemoteHello().getString("user.passRetrieval", null)))
      {
        // The instanceof test also rejects null, and an empty username is declined, so the handler
        // applies only after a username and password attempt with a name filled in.
        if (credentials != null && credentials instanceof BUsernameAndPassword && ((BUsernameAndPassword)credentials).getUsername().length()>0)
          return true;
      }
    }
    return false;
  }

  public boolean processResponse(AuthenticationException msg, BWidgetShell shell, BICredentials credentials)
  {
    BGridPane main = new BGridPane(1);
    UiLexicon.bajaui();
    Theme.widget().getBoldText();
    
    BEdgePane pane = new BEdgePane();
    pane.setTop(new BWizardHeader(BCnxConfigPane.logo, "Lost password", "Retrieve lost credentials"));
    pane.setCenter(main);
    
    BLabel label = new BLabel("You can retrieve your lost password by email. \nEnter your account username and associated email\naddress, if they match a valid account then your\ncredentials will be sent to you.");
    BBorderPane labelBorder = new BBorderPane(label);
    labelBorder.setBorder(BBorder.none);
    labelBorder.setMargin(BInsets.NULL);
    labelBorder.setPadding(BInsets.make(10,10,10,10));
    label.setHalign(BHalign.left);
    main.add(null, labelBorder);
    
    BGridPane credentialsGridPane = new BGridPane(1);
    BBorderPane credentialsBorder = new BBorderPane(credentialsGridPane);
    credentialsBorder.setBorder(BBorder.none);
    credentialsBorder.setMargin(BInsets.NULL);
    credentialsBorder.setPadding(BInsets.make(0,0,0,10));
    main.add(null, credentialsBorder);
    
    BGridPane credentialsPane = new BGridPane(2);

    credentialsPane.add(null, new BLabel("Username"));
    BTextField usernameFieldEditor;
    credentialsPane.add(null, usernameFieldEditor = new BTextField("", 20));
    credentialsPane.add(null, new BLabel("Email"));
    BTextField emailFieldEditor;
    credentialsPane.add(null, emailFieldEditor = new BTextField("", 20));
    credentialsBorder.setContent(credentialsPane);

    // The dialog is opened on the shell passed in, because this handler has no owning widget.
    if (BDialog.open(shell, "Retrieve Password", pane, BDialog.OK_CANCEL) == BDialog.OK)
    {
      String email = emailFieldEditor.getText();
      String username = usernameFieldEditor.getText();
      // The new credential replaces whatever the realm held, and the typed fields are passed
      // unchecked, so either may be empty.
      msg.getAuthenticationRealm().setCredentials(new BRetrievePasswordCredential(username, email));
      System.out.println("store retrieve password credential " + msg.getAuthenticationRealm().hashCode());
      return true;
    }
    // On cancel the original exception is rethrown. handleAuthResponse catches only
    // AbstractMethodError, so the rethrow leaves its loop and no later handler is tried.
    throw msg;
  }
}
