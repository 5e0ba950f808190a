/*
 * Shows a certificate before a signing request is made from it and asks the user to confirm,
 * returning true only when OK is pressed. It reuses the certificate view from the parent dialog
 * and adds a warning banner above it. The banner lists the subject fields that are absent and
 * flags a key smaller than 2048 bits. request builds the dialog, opens it and then reads
 * closeResult, which the OK and Cancel handlers set before closing.
 */
package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.NX509Certificate;
import com.tridium.ui.theme.custom.nss.StyleUtils;

import java.security.cert.CertificateEncodingException;

import javax.baja.gx.BImage;
import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.util.Lexicon;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

public class BCertRequestDialog
      extends BCertViewDialog
{
   /**
    * Action fired by the Cancel button through the link made in buildButtons; its handler is
    * doCancelButtonPressed.
    */
   public static final Action cancelButtonPressed = newAction(0, new BWidgetEvent(), null);

   public void cancelButtonPressed(BWidgetEvent event) { invoke(cancelButtonPressed, event, null); }

   //region Type
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BCertRequestDialog.class);
   //endregion

   public static boolean request(BWidget owner, NX509Certificate cert)
      throws Exception
   {
      BCertRequestDialog dialog = new BCertRequestDialog(owner, cert);
      dialog.setBoundsCenteredOnOwner();
      dialog.setResizable(false);
      dialog.open();

      // Read after open returns; closing the window through windowClosing leaves closeResult at
      // its initial false, so that path counts as a refusal.
      return dialog.getResult();
   }

   private BCertRequestDialog(BWidget parent, NX509Certificate cert)
      throws Exception
   {
      // Uses the parent's title-only constructor, which builds nothing, so the content is built
      // once below with this dialog's header, banner and buttons.
      super(parent, lex.getText("csr.view.dialog.title"));
      this.cert = cert;
      // cert must be set before this because the header and content builders read it.
      setContent(buildDialog());
      // okButton here is this class's private field, which hides the parent's field of the same
      // name and is assigned in this class's buildButtons.
      setDefaultButton(okButton);         
   }

   @Override
   protected BWidget buildHeader()
   {
      return new BWizardHeader(logo, cert.getSubject(),
         lex.getText("csr.view.dialog.info", new Object[] { cert.getSubject() }));
   }

   @Override
   protected BWidget buildContent()
      throws Exception
   {
      BEdgePane edgePane = new BEdgePane();
      // certCheck returns an empty string, never null, when every check passes, so the banner is
      // left out in that case.
      String msg = certCheck();
      if( msg != null && msg.trim().length() > 0 )
      {
         edgePane.setTop(buildInfo(certCheck()));
      }
      edgePane.setCenter(super.buildContent());
      return edgePane;
   }

   private BWidget buildInfo(String msg)
   {
      // The heading and the warning list are joined by a line separator, and each warning line in
      // the list also ends with one.
      BLabel label = new BLabel(lex.getText("cert.request.dialog.warnings")+System.lineSeparator()+msg, BHalign.left);
      StyleUtils.addStyleClass(label, "warning");
      return new BBorderPane(label, 0, 0, 5, 0);
   }

   /**
    * Builds one localized line for each missing subject attribute (common name, organisation,
    * locality, state, country) and one more when the key is below 2048 bits. For example, a
    * subject holding only CN and O with a 1024-bit key yields four lines: city, state, country and
    * key size.
    */
   private String certCheck()
      throws CertificateEncodingException
   {
      // check the cert to ensure all the basic fields are set
      StringBuffer msg = new StringBuffer();
      X500Name subject = cert.getSubjectDN();
      // An attribute counts as missing only when getRDNs finds no entry of that type; an entry
      // with an empty value still counts as set.
      if( subject.getRDNs(BCStyle.CN).length <= 0 )
      {
         msg.append(lex.getText("cert.request.dialog.common.name.warning")).append(System.lineSeparator());
      }
      if( subject.getRDNs(BCStyle.O).length <= 0 )
      {
         msg.append(lex.getText("cert.request.dialog.organisation.warning")).append(System.lineSeparator());
      }
      if( subject.getRDNs(BCStyle.L).length <= 0 )
      {
         msg.append(lex.getText("cert.request.dialog.city.warning")).append(System.lineSeparator());
      }
      if( subject.getRDNs(BCStyle.ST).length <= 0 )
      {
         msg.append(lex.getText("cert.request.dialog.state.warning")).append(System.lineSeparator());
      }
      if( subject.getRDNs(BCStyle.C).length <= 0 )
      {
         msg.append(lex.getText("cert.request.dialog.country.warning")).append(System.lineSeparator());
      }
      // A key of exactly 2048 bits passes without a warning.
      if( cert.getKeySize() < 2048 )
      {
         msg.append(lex.getText("cert.request.dialog.keysize.warning")).append(System.lineSeparator());
      }
      return msg.toString();
   }

   @Override
   protected BWidget buildButtons()
   {
      // Two equal-width columns hold OK and Cancel side by side.
      BGridPane buttonPane = new BGridPane(2);
      buttonPane.setColumnAlign(BHalign.fill);
      buttonPane.setUniformColumnWidth(true);

      buttonPane.add(null, okButton = new BButton(UiLexicon.bajaui().getText("dialog.ok")));
      // The link sends the button's actionPerformed event to the dialog's action, which runs the
      // matching do handler.
      linkTo("linkA", okButton, BButton.actionPerformed, okButtonPressed);
      okButton.setEnabled(true);

      buttonPane.add(null, cancelButton = new BButton(UiLexicon.bajaui().getText("dialog.cancel")));
      linkTo("linkB", cancelButton, BButton.actionPerformed, cancelButtonPressed);
      cancelButton.setEnabled(true);

      return new BBorderPane(buttonPane, 7, 0, 0, 0);
   }

   @Override
   public void windowClosing(BWindowEvent event)
   {
      // Closes without changing closeResult, so this path reports false unless OK has already set
      // it.
      close();
   }

   @Override
   public void doOkButtonPressed(BWidgetEvent event)
   {
      // Set before close so that request sees it once open returns.
      closeResult = true;
      close();
   }

   public void doCancelButtonPressed(BWidgetEvent event)
   {
      closeResult = false;
      close();
   }

   public boolean getResult()
   {
      return closeResult;
   }

   /**
    * Redeclares the parent's lexicon and logo with the same bundle and icon key; the icon falls
    * back to the lock image when the lexicon has no entry.
    */
   static Lexicon lex = Lexicon.make("platCrypto");
   static final BImage logo = BImage.make(lex.get("cert.x32.icon", "module://icons/x32/lock.png"));

   private BButton okButton;
   protected BButton cancelButton;
   /**
    * Stays false unless OK is pressed; Cancel sets it to false explicitly.
    */
   protected boolean closeResult = false;
}
