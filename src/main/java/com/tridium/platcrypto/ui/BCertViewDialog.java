/*
 * Shows one X.509 certificate in a dialog with three tabs: a table of its properties and any
 * extensions, an ASN.1 dump of the underlying certificate, and its encoded string form. The static
 * show builds the dialog, centres it on its owner, fixes its size and opens it. The certificate is
 * stored in the cert field before the content is built, since the header, body and property
 * builders all read that field. The OK button and closing the window both just close the dialog.
 */
package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.NX509Certificate;
import com.tridium.crypto.core.cert.NX509Extension;

import javax.baja.gx.BImage;
import javax.baja.gx.Size;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.pane.BTabbedPane;
import javax.baja.ui.pane.BTextEditorPane;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.util.Lexicon;

import org.bouncycastle.asn1.util.ASN1Dump;

public class BCertViewDialog
      extends BCryptoDialog
{
   
   //region Type
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BCertViewDialog.class);
   //endregion

   public static void show(BWidget owner, NX509Certificate cert)
      throws Exception
   {
      BCertViewDialog dialog = new BCertViewDialog(owner, cert);
      dialog.setBoundsCenteredOnOwner();
      dialog.setResizable(false);
      dialog.open();
   }

   /**
    * Leaves cert null, so a subclass using this constructor must set cert before building any
    * content that reads it.
    */
   protected BCertViewDialog(BWidget parent, String title)
      throws Exception
   {
      super(parent, title);
   }

   protected BCertViewDialog(BWidget parent, NX509Certificate cert)
      throws Exception
   {
      this(parent, lex.getText("cert.view.dialog.title"));
      
      this.cert = cert;
      new ASN1Dump();
      setContent(buildDialog());
      // Has to follow setContent(buildDialog()), because okButton stays null until buildButtons
      // assigns it.
      setDefaultButton(okButton);         
   }

   @Override
   protected BWidget buildHeader()
   {
      return new BWizardHeader(logo, cert.getSubject(),
         lex.getText("cert.view.dialog.info", new Object[] { cert.getSubject() }));
   }

   @Override
   protected BWidget buildBody() throws Exception
   {
      BGridPane body = new BGridPane(1);
      body.setStyleClasses("scrolled");
      body.setStretchColumn(0);
      body.setColumnAlign(BHalign.fill);
      body.add(null, new BBorderPane(createHeaderLabel(lex.getText("cert.dialog.properties") + ":")));
      body.add(null, new BBorderPane(buildProperties(), 0, 0, 0, 0));
      NX509Extension[] extensions = cert.getExtensions();

      // The extensions header and pane are added only when the certificate has at least one
      // extension, so no empty section appears.
      if( extensions.length > 0 )
      {
         body.add(null, new BBorderPane(createHeaderLabel(lex.getText("cert.dialog.extensions") + ":")));
         body.add(null, new BBorderPane(buildExtensions(), 0, 0, 0, 0));
      }
      BScrollPane scroll = new BScrollPane(body);

      // Taken from an overridable hook so subclasses can change the tab area's size, which is 600
      // by 400 by default.
      Size size = getCertViewSize();
      BTabbedPane tabs = new BTabbedPane();
      tabs.addPane(lex.getText("cert.view.dialog.tab.table"), scroll);
      tabs.addPane(lex.getText("cert.view.dialog.tab.asn1"),
         new BTextEditorPane( new BTextEditor(NX509Certificate.getASN1String(cert.getCertificate()), false) ));
      tabs.addPane(lex.getText("cert.view.dialog.tab.pem"),
         new BTextEditorPane( new BTextEditor(cert.encodeToString(), false) ));
      BConstrainedPane constrained = new BConstrainedPane(tabs, size.width, size.height);
      // Keeps the tab area at least 500 wide, whatever width getCertViewSize returns.
      constrained.setMinWidth(500.0);
      return constrained;
   }

   /**
    * Subclasses override this to size the tabbed area; the result feeds the constrained pane in
    * buildBody.
    */
   protected Size getCertViewSize()
   {
      return new Size( 600, 400 );
   }

   protected BWidget buildProperties()
   {
      return new BX509CertificatePane(cert);
   }

   protected BWidget buildExtensions() throws Exception
   {
      BX509ExtensionPane extensionPane = new BX509ExtensionPane();
      extensionPane.setExtensions(cert.getExtensions(), false);
      return extensionPane;
   }

   @Override
   protected BWidget buildButtons()
   {
      BGridPane buttonPane = new BGridPane(1);
      buttonPane.setColumnAlign(BHalign.fill);
      buttonPane.setUniformColumnWidth(true);

      buttonPane.add(null, okButton = new BButton(UiLexicon.bajaui().getText("dialog.ok")));
      // Routes the button's actionPerformed to the okButtonPressed action, which doOkButtonPressed
      // handles by closing the dialog.
      linkTo("linkA", okButton, BButton.actionPerformed, okButtonPressed);
      okButton.setEnabled(true);

      return new BBorderPane(buttonPane, 7, 0, 0, 0);
   }

   public void windowClosing(BWindowEvent event)
   {
      close();
   }

   @Override
   public void doOkButtonPressed(BWidgetEvent event)
   {
      close();
   }

   /**
    * A single static lexicon, shared by every instance, that supplies the title, tab names, labels
    * and icon path.
    */
   protected static Lexicon lex = Lexicon.make("platCrypto");
   /**
    * If the lexicon has no cert.x32.icon entry, the lock icon path given here is used.
    */
   protected static BImage logo = BImage.make(lex.get("cert.x32.icon", "module://icons/x32/lock.png"));

   protected NX509Certificate cert;
   protected BButton okButton;
}
