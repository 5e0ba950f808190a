/*
 * Builds the login pane that collects a username and a client certificate alias for certificate
 * authentication. The constructor lays out a two-column grid with a read-only username, a "change
 * user" link, a certificate chooser backed by the user keystore and a save-credentials checkbox.
 * `doGetCredentials` later reads the username field and the selected alias back into a new
 * `BCertificateAliasCredential`. Clicking the link fires the `changeUser` action, which reaches
 * `doChangeUser` and either closes the enclosing option dialog or steps the enclosing wizard back.
 * The checkbox state answers both `shouldSaveCredentials` and `shouldDeleteCredentials`.
 */
package com.tridium.clientCertAuth.ui;

import com.tridium.crypto.core.cert.KeyPurpose;
import com.tridium.platcrypto.core.IExtCryptoManager;
import com.tridium.platcrypto.ui.BCertificateSelectFE;
import com.tridium.ui.BOptionDialog;
import com.tridium.ui.theme.Theme;
import com.tridium.workbench.auth.AuthUtil;
import com.tridium.workbench.shell.BGeneralOptions;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BInsets;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.AuthenticationRealm;
import javax.baja.security.BCertificateAliasCredential;
import javax.baja.security.BICredentials;
import javax.baja.security.crypto.CertManagerFactory;
import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BHyperlinkLabel;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.wizard.BWizard;
import javax.baja.util.Lexicon;
import javax.baja.workbench.authn.BCredInputPane;

/**
 * The client certificate credential input panel
 */
@NiagaraType
@NiagaraSlots(actions = @NiagaraAction(name = "changeUser", parameterType = "BMouseEvent", defaultValue = "new BMouseEvent()"))
public class BClientCertCredInputPane
  extends BCredInputPane
{

//region Actions
  public static final Action changeUser = newAction(0, new BMouseEvent(), null);
  public void changeUser(BMouseEvent parameter) { invoke(changeUser, parameter, null); }
//endregion

//region Class definition
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off
  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BClientCertCredInputPane.class);
//@formatter:on
/**+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
//endregion

  public BClientCertCredInputPane(BCertificateAliasCredential credentials,
                                  AuthenticationRealm realm,
                                  String realmPrefix)
  {
    BGridPane credPane = new BGridPane(2);
    credPane.setHalign(BHalign.left);
    credPane.setColumnGap(20);
    credPane.add(null, new BLabel(lexicon.getText("clientCert.username")));
    credPane.add(null, usernameFE);

    // The username comes from the supplied credential and is disabled, so the user can only switch
    // identity through the change-user link.
    usernameFE.setText(credentials.getUsername());
    usernameFE.setEnabled(false);
    // An empty label fills the first column so the link lines up under the username field in the
    // two-column grid.
    credPane.add(null, new BLabel());
    credPane.add(null, changeUserHyperlink);
    initChangeUserHyperlink();

    //select certificate
    try
    {
      IExtCryptoManager cm = (IExtCryptoManager) CertManagerFactory.getInstance();
      certificateSelectFE = new BCertificateSelectFE
        (cm.getCoreCryptoManager(), BCertificateSelectFE.KeyStoreType.USER_KEYSTORE, KeyPurpose.CLIENT_CERT);

      // Loading a null value fills the chooser from the keystore before any alias is selected.
      certificateSelectFE.loadValue(null);
      credPane.add(null, new BLabel(lexicon.getText("clientCert.certificate")));
      credPane.add(null, certificateSelectFE);
      String alias = credentials.getCertificateAlias();

      if (alias != null && !alias.isEmpty())
      {
        certificateSelectFE.setSelectedAlias(alias);
      }
      else
      {
        // With no stored alias, the chooser's currently shown text after loading becomes the
        // selection, so a default certificate is picked.
        certificateSelectFE.setSelectedAlias(certificateSelectFE.getText());
      }
    }
    catch (Exception ex)
    {
      // If the crypto manager cannot be obtained or cast, the exception is only logged and the
      // certificate row is not added, leaving `certificateSelectFE` unset.
      LOG.log(Level.WARNING, "Unable to get instance of Certificate Manager Factory - ", ex);
    }

    add(null, credPane);
    BGeneralOptions gopt = BGeneralOptions.make();
    boolean allowCaching = gopt.getAllowUserCredentialCaching();

    if (!allowCaching)
    {
      // Turning off caching in the general options also clears the shared `AuthUtil` save flag,
      // not just this checkbox.
      AuthUtil.saveCredentials = false;
    }
    // saved credential checkbox
    saveCredentials = new BCheckBox(lexicon.get("clientCert.saveCredentials"),
                                    allowCaching ? AuthUtil.hasSavedCredentials(realmPrefix + realm.getAuthenticationRealmName()) : allowCaching);
    saveCredentials.setEnabled(allowCaching);
    add(null, saveCredentials);
  }

  protected BICredentials doGetCredentials()
    throws Exception
  {
    BCertificateAliasCredential credentials = new BCertificateAliasCredential();
    credentials.setUsername(usernameFE.getText());
    // The alias is whatever the chooser saves, converted with `toString`.
    credentials.setCertificateAlias(certificateSelectFE.saveValue().toString());
    return credentials;
  }

  protected void doCleanCredentials()
  {
    /* noop */
  }

  private void initChangeUserHyperlink()
  {
    // When the link has no font of its own, the themed label font is used as the base; either way
    // the same size adjustment is applied.
    BFont font = changeUserHyperlink.getFont();
    if (font.isNull())
    {
      font = Theme.label().getTextFont(changeUserHyperlink);
      font = BFont.make(font, 4);
    }
    else
    {
      font = BFont.make(font, 4);
    }
    changeUserHyperlink.setForeground(BBrush.makeSolid(BColor.blue));
    changeUserHyperlink.setFont(font);
    changeUserHyperlink.setText(lexicon.getText("clientCert.changeUser"));
    changeUserHyperlink.setPadding(BInsets.make(0, 0, 0, 3));
    // Every mouse event on the link invokes the `changeUser` action, so the handler must filter by
    // event id.
    linkTo(changeUserHyperlink, BWidget.mouseEvent, changeUser);
  }

  public void doChangeUser(BMouseEvent event)
  {
    if (event.getId() != 502 /*MOUSE_RELEASED*/) { return; } // only process mouse released

    BWidget widget = this;
    // Walks up the parent chain until it finds an option dialog or wizard, or runs out of parents,
    // in which case nothing happens.
    do
    {
      widget = widget.getParentWidget();
    } while (!(widget instanceof BOptionDialog) && !(widget instanceof BWizard) && widget != null);
    if (widget instanceof BOptionDialog)
    {
      ((BOptionDialog) widget).close(1000);
    }
    else if (widget instanceof BWizard)
    {
      ((BWizard) widget).getModel().back();
    }
  }

  public boolean shouldSaveCredentials()
  {
    return saveCredentials.isSelected();
  }

  public boolean shouldDeleteCredentials()
  {
    // Always the inverse of `shouldSaveCredentials`: an unchecked box means stored credentials
    // should be removed.
    return !saveCredentials.isSelected();
  }

  private BTextField       usernameFE = new BTextField();
  private BHyperlinkLabel changeUserHyperlink = new BHyperlinkLabel();
  protected BCheckBox      saveCredentials;


  private BCertificateSelectFE certificateSelectFE;
  private String alias="";
  public static final Lexicon lexicon = Lexicon.make(BClientCertCredInputPane.class); //$NON-NLS-1$
  private final static Logger LOG = Logger.getLogger("clientCertAuth");

}
