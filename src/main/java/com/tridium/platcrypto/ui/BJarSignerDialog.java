/*
 * Shows a modal dialog that collects a source JAR, a certificate alias from the platform key
 * store, that key's password and a timestamp authority URL, then signs the JAR with them. The
 * constructor gets the key store from the crypto manager, and the overridden builders supply the
 * header, the input rows and the OK/Cancel buttons. The buttons are linked to the okButtonPressed
 * and cancelButtonPressed actions. The OK handler checks the inputs in a fixed order and reports
 * the first problem. It then asks for an output file and hands the store, alias, password and TSA
 * URL to JarFileSigner. The source path text field is shared: the open-file command fills it in
 * and the OK handler reads it back.
 */
package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.cert.SigningUtil;
import com.tridium.crypto.core.io.ICoreKeyStore;
import com.tridium.nre.security.SecretChars;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.workbench.fieldeditors.BWbCertificateAliasFE;

import java.io.File;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;

import javax.baja.file.BAbstractFile;
import javax.baja.file.BFileSystem;
import javax.baja.file.BLocalFileStore;
import javax.baja.file.FilePath;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.crypto.CertManagerFactory;
import javax.baja.security.crypto.ICryptoManager;
import javax.baja.sys.Action;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.file.BFileChooser;
import javax.baja.ui.file.ExtFileFilter;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.wizard.BWizardHeader;

/**
 * BJarSignerDialog is a modal dialog that prompts user for a jar file and signs it
 * with given certificate.
 */
@NiagaraType
@NiagaraAction(
  name = "cancelButtonPressed",
  parameterType = "BWidgetEvent",
  defaultValue = "new BWidgetEvent()"
)
public class BJarSignerDialog extends BCryptoDialog
{
  /**
   * Slot for the *cancelButtonPressed* action. Called when the
   * "Cancel" button is pressed.
   */
  public static final Action cancelButtonPressed = newAction(0, new BWidgetEvent(), null);

  /**
   * Invoke the *cancelButtonPressed* action. Called when the
   * "Cancel" button is pressed.
   */
  public void cancelButtonPressed(BWidgetEvent parameter) { invoke(cancelButtonPressed, parameter, null); }

//region Type

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BJarSignerDialog.class);

//endregion Type
  public static void show(BWidget parent) throws Exception
  {
    // Creates the dialog, centres it on the parent widget, fixes its size and opens it.
    BJarSignerDialog dialog = new BJarSignerDialog(parent);
    dialog.setBoundsCenteredOnOwner();
    dialog.setResizable(false);
    dialog.open();
  }


  ////////////////////////////////////////////////////////////////
  // Construction
  ////////////////////////////////////////////////////////////////

  private BJarSignerDialog(BWidget parent) throws Exception
  {
    super(parent, lex.getText("jar.signer.dialog.title"));

    // The key store is read here, before any content is built, so the OK handler always has a
    // store to check aliases against.
    ICryptoManager mgr = CertManagerFactory.getInstance();
    this.store = (ICoreKeyStore)mgr.getKeyStore();

    setContent(buildDialog());
    // Must come after setContent, because okButton is only assigned inside buildButtons.
    setDefaultButton(okButton);
  }

  ////////////////////////////////////////////////////////////////
// Dialog
////////////////////////////////////////////////////////////////
  @Override
  protected BWidget buildHeader()
  {
    return new BWizardHeader(logo, lex.getText("jar.signer.dialog.title"),
                             lex.getText("jar.signer.dialog.info"));
  }

  @Override
  protected BWidget buildBody() throws Exception
  {
    BGridPane body = new BGridPane(1);
    body.setStretchColumn(0);
    body.setColumnAlign(BHalign.fill);

    BEdgePane srcSelectPane = new BEdgePane();
    srcSelectPane.setTop(new BLabel(lex.getText("jar.signer.dialog.jar") + ":", BHalign.left));

    BGridPane srcSelect = new BGridPane(2);
    srcFileText = new BTextField("", 60, false);
    srcSelect.add(null, srcFileText);
    BButton openBtn = new BButton(new SelectJarCommand());
    openBtn.setButtonStyle(BButtonStyle.toolBar);
    srcSelect.add(null, openBtn);
    srcSelectPane.setCenter(srcSelect);
    body.add(null, srcSelectPane);

    BEdgePane rowPane = new BEdgePane();
    BGridPane tuple = new BGridPane(2);
    tuple.setRowGap(7.0);

    // The alias editor starts with an empty string, so saveValue returns "" until a certificate is
    // picked, and the OK handler treats that as "no certificate selected".
    alias = new BWbCertificateAliasFE();
    alias.loadValue(BString.make(""));

    password = new BPasswordField("", 20);
    // Pre-filled with DEFAULT_TSA but editable; whatever text is here when OK is pressed goes to
    // the signer unchanged.
    tsaUrl = new BTextField(DEFAULT_TSA, 40);

    addLabelRow(tuple, "jar.signer.dialog.alias", alias);
    addLabelRow(tuple, "jar.signer.dialog.password", password);
    addLabelRow(tuple, "jar.signer.dialog.tsa", tsaUrl);

    rowPane.setLeft(tuple);
    body.add(null, rowPane);
    body.setRowGap(7.0);

    return body;
  }

  /**
   * Adds a label and a value as two consecutive cells, so in a two-column grid each call fills
   * exactly one row.
   */
  private static void addLabelRow(BGridPane pane, String lexKey, BValue value)
  {
    pane.add(null, new BLabel(lex.getText(lexKey) + ":"));
    pane.add(null, value);
  }

  @Override
  protected BWidget buildButtons()
  {
    BGridPane buttonPane = new BGridPane(2);
    buttonPane.setColumnAlign(BHalign.fill);
    buttonPane.setUniformColumnWidth(true);
    buttonPane.add(null, okButton = new BButton(UiLexicon.bajaui().getText("dialog.ok")));
    // Clicking OK fires okButtonPressed, whose handler is doOkButtonPressed below; linkB does the
    // same for Cancel.
    linkTo("linkA", okButton, BButton.actionPerformed, okButtonPressed);
    okButton.setEnabled(true);
    buttonPane.add(null, cancelButton = new BButton(UiLexicon.bajaui().getText("dialog.cancel")));
    linkTo("linkB", cancelButton, BButton.actionPerformed, cancelButtonPressed);
    cancelButton.setEnabled(true);

    // The 7-pixel top inset separates the buttons from the body.
    return new BBorderPane(buttonPane, 7.0, 0, 0, 0);
  }

  ////////////////////////////////////////////////////////////////
// Dialog completed
////////////////////////////////////////////////////////////////

  @Override
  public void doOkButtonPressed(BWidgetEvent e)
  {
    // The checks run in order and only the first failure is reported. For example, an empty source
    // path together with an empty alias yields only the "source not selected" message. If any
    // check throws, the exception's message, or its toString when the message is null, becomes the
    // error. On any error the dialog stays open.
    String aliasString = null;
    KeyStore store = null;
    String errorMessage = null;

    // validations
    try
    {
      aliasString = alias.saveValue().toString();
      store = this.store.getKeyStore();

      if (srcFileText.getText().isEmpty())
      {

        errorMessage = lex.getText("jar.signer.srcNotSelected", new Object[] {aliasString});
      }
      else if (aliasString.isEmpty())
      {
        errorMessage = lex.getText("jar.signer.certNotSelected", new Object[] {aliasString});
      }
      else if (!store.containsAlias(aliasString))
      {
        errorMessage = lex.getText("jar.signer.entryNotFound", new Object[] {aliasString});
      }
      else if (!SigningUtil.isValidSigningCert(aliasString, store))
      {
        errorMessage = lex.getText("jar.signer.notValidSigning");
      }
      else
      {
        try
        {
          // try-with-resources closes the SecretChars once the private-key check finishes, whether
          // or not it throws.
          try (SecretChars passwordChars = password.getPassword().getSecretChars())
          {
            if (!CertUtils.isPrivateKey(store, aliasString, passwordChars.get()))
            {
              errorMessage = lex.getText("jar.signer.notPrivateKey");
            }
          }
        }
        catch (UnrecoverableKeyException ex)
        {
          errorMessage = lex.getText("jar.signer.incorrectPassword");
        }
      }
    }
    catch (Exception ex)
    {
      errorMessage = (ex.getMessage() != null) ? ex.getMessage() : ex.toString();
    }

    if (errorMessage != null)
    {
      BDialog.error(this, errorMessage);
      return;
    }

    try
    {
      // The text field holds an ord path string, either set by SelectJarCommand or typed in; it
      // must resolve to a file or the outer catch reports a signing failure.
      BOrd srcOrd = BOrd.make(srcFileText.getText());
      BAbstractFile srcFile = (BAbstractFile)srcOrd.get();

      // select output file
      BFileChooser chooser = BFileChooser.makeSave(getOwner());
      // The chooser only picks a name and location; JarFileSigner writes the output file itself.
      chooser.setCreateFileOnSave(false);
      chooser.addFilter(new ExtFileFilter(lex.getText("jar.extension.info"), "jar"));
      chooser.setTitle(lex.getText("jar.signer.save.title"));
      chooser.setDefaultFileName(srcFile.getFileName());
      BOrd ord = chooser.show();
      // A cancelled save chooser returns null; the handler exits without signing and the dialog
      // stays open.
      if (ord == null)
      {
        return;
      }

      try
      {

        // The finally block below always pairs this with exitBusy, even when signing throws.
        enterBusy();

        OrdQuery[] queries = ord.parse();
        // The file location is taken from the last query of the chosen ord and converted to a
        // local File.
        FilePath path = (FilePath) queries[queries.length - 1];
        File destFile  = BFileSystem.INSTANCE.pathToLocalFile(path);
        // The source must live in a local file store; any other store makes this cast fail, and
        // the failure is reported as failedToSign.
        Path srcPath = ((BLocalFileStore)srcFile.getStore()).getLocalFile().toPath();
        Path destPath = destFile.toPath();

        JarFileSigner signer = new JarFileSigner(store, aliasString,
                                                 password.getPassword().getValue(), tsaUrl.getText());

        // Choosing the source file itself as the destination uses the one-argument signFile, which
        // signs in place.
        if (srcPath.equals(destPath))
        {
          signer.signFile(srcPath);
        }
        else
        {
          signer.signFile(srcPath, destPath);
        }
      }
      finally
      {
        exitBusy();
      }

      BDialog.info(this, lex.getText("jar.signer.signingComplete"));
    }
    catch (Exception ex)
    {
      // On failure the method returns before close, so the user can correct the inputs and retry.
      BDialog.error(this, BDialog.TITLE_ERROR, lex.getText("jar.signer.failedToSign"), ex);
      return;
    }
    this.close();
  }

  /**
   * Closes without validating or signing anything.
   */
  public void doCancelButtonPressed(BWidgetEvent event)
  {
    this.close();
  }

  ////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

  private class SelectJarCommand extends Command
  {
    /**
     * Toolbar command shown with the OPEN icon next to the source path field.
     */
    public SelectJarCommand()
    {
      super(BJarSignerDialog.this, null, OPEN, null, null);
    }
    /**
     * Shows an open chooser filtered to .jar files and copies the chosen file's path string into
     * srcFileText. It returns null whether the user picks a file, cancels or an error occurs.
     */
    public CommandArtifact doInvoke()
    {
      try
      {
        BFileChooser chooser = BFileChooser.makeOpen(getOwner());
        chooser.addFilter(new ExtFileFilter(lex.getText("jar.extension.info"), "jar"));
        chooser.setTitle(lex.getText("jar.signer.dialog.jar"));
        BOrd ord = chooser.show();
        if (ord == null)
        {
          return null;
        }

        BAbstractFile jarFile = (BAbstractFile)ord.get();

        // The text field is left unchanged if the ord resolves to null.
        if (jarFile != null)
        {
          srcFileText.setText(jarFile.toPathString());
        }
      }
      catch (Exception e)
      {
        // Errors from the chooser or from resolving the ord are reported through CommandUtil, and
        // the field keeps its previous text.
        CommandUtil.error(this, e);
      }
      return null;
    }
  }

  ////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  private BTextField srcFileText;
  private BWbCertificateAliasFE alias;
  private BPasswordField password;
  private BTextField tsaUrl;
  /**
   * Set once in the constructor; doOkButtonPressed reads the underlying KeyStore from it both for
   * validation and for signing.
   */
  private ICoreKeyStore store;
  private BButton okButton;
  protected BButton cancelButton;

  private static final BImage OPEN = BImage.make(BIcon.std("open.png"));
  /**
   * Initial text of the TSA field, used unless the user edits it.
   */
  private static final String DEFAULT_TSA = "http://timestamp.digicert.com";
}
