/*
 * Shows one keystore entry in a read-only, fixed-size dialog centered on its owner. The
 * constructor keeps the entry and its first certificate, and the header and property builders here
 * put the entry alias into the header title and into an extra field shown with the certificate
 * details.
 */
package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.NX509CertificateEntry;

import java.util.Properties;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.wizard.BWizardHeader;

public class BCertEntryViewDialog
  extends BCertViewDialog
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCertEntryViewDialog.class);

  public static void show(BWidget owner, NX509CertificateEntry cert)
    throws Exception
  {
    BCertEntryViewDialog dialog = new BCertEntryViewDialog(owner, cert);
    dialog.setBoundsCenteredOnOwner();
    dialog.setResizable(false);
    dialog.open();
  }

  private BCertEntryViewDialog(BWidget parent, NX509CertificateEntry entry)
    throws Exception

  {
    super(parent, lex.getText("cert.view.dialog.title"));
    this.entry = entry;
    // Only the certificate at index 0 is shown. Both fields are set before buildDialog runs, so
    // the header and property builders below can read them.
    this.cert = entry.getCertificate(0);
    setContent(buildDialog());
    setDefaultButton(okButton);
  }

  protected BWidget buildHeader()
  {
    return new BWizardHeader(logo, entry.getAlias(),
      lex.getText("cert.view.dialog.info", new Object[] { cert.getSubject() }));
  }

  protected BWidget buildProperties()
  {
    Properties before = new Properties();
    before.setProperty("cert.field.alias", entry.getAlias());
    return new BX509CertificatePane(cert, before, null);
  }

  private NX509CertificateEntry entry;

}
