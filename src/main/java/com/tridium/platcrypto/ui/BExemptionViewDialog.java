/*
 * Shows a fixed-size dialog, centered on its owner, that describes one host exemption and its
 * certificate. The constructor stores the exemption and its certificate, which buildHeader and
 * buildProperties read, and then builds the content. The header shows the certificate subject. The
 * property pane puts host, approval status and creation time ahead of the certificate's own
 * fields.
 */
package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.NHostExemption;

import java.util.Properties;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.wizard.BWizardHeader;

public class BExemptionViewDialog
  extends BCertViewDialog
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.platcrypto.ui.BExemptionViewDialog(1517971291)1.0$ @*/

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BExemptionViewDialog.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  /**
   * Show this dialog.
   */
  public static void show(BWidget owner, NHostExemption hostExemption)
    throws Exception
  {
    BExemptionViewDialog dialog = new BExemptionViewDialog(owner, hostExemption);
    dialog.setBoundsCenteredOnOwner();
    dialog.setResizable(false);
    dialog.open();
  }

  protected BExemptionViewDialog(BWidget parent, NHostExemption hostExemption)
    throws Exception
  {
    // The exemption and certificate fields are assigned after super and before buildDialog,
    // because the build methods read both.
    super(parent, lex.getText("exempt.view.dialog.title"));
    this.hostExemption = hostExemption;
    this.cert = hostExemption.getCertificate();
    setContent(buildDialog());
    setDefaultButton(okButton);
  }

  protected BWidget buildHeader()
  {
    return new BWizardHeader(logo, cert.getSubject(), lex.getText("exempt.view.dialog.info", new Object[] { cert.getSubject() }));
  }

  protected BWidget buildProperties()
  {
    Properties before = new Properties();
    before.setProperty("exempt.field.host", hostExemption.getHost());
    // Uses the same three-way status wording as the table's status column.
    if (hostExemption.getApproved())
    {
      if (hostExemption.isTransient())
      {
        before.setProperty("exempt.field.approved", lex.getText("exempt.field.approved.transient"));
      }
      else
      {
        before.setProperty("exempt.field.approved", lex.getText("exempt.field.approved.true"));
      }
    }
    else
    {
      before.setProperty("exempt.field.approved", lex.getText("exempt.field.approved.false"));
    }
    before.setProperty("exempt.field.created", hostExemption.getCreated().toString());
    return new BX509CertificatePane(cert, before, null);
  }

  /**
   * Adds no rows: all exemption details are supplied through buildProperties.
   */
  protected void appendProperties(BGridPane grid)
  {
    // no-op
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private NHostExemption hostExemption;
}
