/*
 * Edits a certificate-alias credential as a username text field above a drop-down of certificate
 * aliases. The constructor links both widgets so that any edit marks the editor modified.
 * doLoadValue fills the list from the key store of the component at the enclosing workbench
 * shell's active ord, keeping only client certificates. doSaveValue writes the typed username and
 * alias back in one set call.
 */
package com.tridium.platcrypto.auth;

import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.crypto.core.io.ICoreKeyStore;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.platcrypto.fox.ChannelCryptoManager;
import com.tridium.workbench.auth.BCredentialsEditor;

import java.util.Enumeration;

import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BCertificateAliasCredential;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaException;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BTextDropDown;
import javax.baja.ui.BTextField;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.BWbShell;

/**
 * BCertificateAliasCredentialFE is used to configure credentials that use an asymmetric key pair
 * to authenticate.
 *
 */
@NiagaraType(
   agent = @AgentOn( types = "baja:CertificateAliasCredential" )
)
public class BCertificateAliasCredentialFE extends BCredentialsEditor
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCertificateAliasCredentialFE.class);


  public BCertificateAliasCredentialFE()
  {
    // A one-column grid stacks the username field above the certificate field, in the order they
    // are added.
    BGridPane mainPane = new BGridPane(1);
    mainPane.add(null, usernameField);
    mainPane.add(null, certField);
    this.setContent(mainPane);

    // Typing in either field and picking a list value both mark the editor modified, while the
    // drop-down's action event is passed on as this editor's actionPerformed.
    linkTo("lk0",usernameField, BTextField.textModified, setModified);
    linkTo("lk1",certField, BTextDropDown.valueModified, setModified);
    linkTo("lk2",certField, BTextDropDown.actionPerformed, actionPerformed);
  }

  /**
   * The display widget, the drop-down widget and the drop-down toggle are each switched, so in
   * read-only mode the alias can neither be typed nor picked.
   */
  protected void doSetReadonly(boolean readonly)
  {
    usernameField.setEnabled(!readonly);
    certField.getDisplayWidget().setEnabled(!readonly);
    certField.getDropDownWidget().setEnabled(!readonly);
    certField.setDropDownEnabled(!readonly);
  }

  protected void doLoadValue(BObject value, Context cx) throws Exception
  {
    // The value must be a BCertificateAliasCredential, otherwise the cast throws; it is kept in a
    // field for the alias lookup below.
    credential = (BCertificateAliasCredential) value;

    // reset widgets
    certField.getList().removeAllItems();

    // load username
    usernameField.setText(credential.getUsername());

    // The key store is reached through the component at the shell's active ord, so the editor must
    // be mounted in a BWbShell before a value is loaded.
    BWbShell shell = BWbShell.getWbShell(this);
    if (shell == null)
    {
      throw new BajaException("Widget is not mounted in a shell or the shell isn't an instanceof BWbShell");
    }
    BOrd ord = shell.getActiveOrd();
    BComponent component = (BComponent) ord.get();
    BISession session = component.getSession();
    if (session == null)
    {
      throw new BajaException("Unable to retrieve session");
    }
    // Only a Fox session passes this check; a missing or other session type stops the load before
    // any alias is listed.
    if (!(session instanceof BFoxSession))
    {
      throw new BajaException("Fox session not available");
    }

    // A new crypto manager is built from the component on each load and kept in a field.
    coreCryptoManager = new ChannelCryptoManager(component);
    ICoreKeyStore keyStore = coreCryptoManager.getKeyStore();
    Enumeration<String> aliases = keyStore.aliases();
    String alias;
    while (aliases.hasMoreElements())
    {
      alias = aliases.nextElement();

      // Only client certificates are offered in the list
      if (!CertUtils.isClientCert(keyStore.getCertificate(alias)))
      {
        continue;
      }
      certField.getList().addItem(alias);
    }

    // A stored alias that is not in the list, such as one for a non-client certificate, stays
    // unselected, but the text field still shows it, so saving keeps this credential's alias.
    int index = certField.getList().indexOfItem(credential.getCertificateAlias());
    // indexOfItem returns -1 when the alias is not among the listed client certificates.
    if (index != -1)
    {
      certField.getList().setSelectedIndex(index);
    }
    certField.setText(credential.getCertificateAlias());
  }

  protected BObject doSaveValue(BObject value, Context cx)
  {
    // The same instance passed in is changed and returned, so the caller receives its own object.
    BCertificateAliasCredential certCredential = (BCertificateAliasCredential) value;

    BString username = BString.make(usernameField.getText());
    BString alias = BString.make(certField.getText());
    // Properties and values pair by position, so the username and alias are set together under one
    // context.
    Property[] properties = {BCertificateAliasCredential.username, BCertificateAliasCredential.certificateAlias};
    BValue[] values = {username, alias};
    certCredential.set(properties, values, cx);
    return certCredential;
  }


  private BTextDropDown certField = new BTextDropDown();

  private BTextField usernameField = new BTextField();

  private ICoreCryptoManager coreCryptoManager;

  private BCertificateAliasCredential credential;
}
