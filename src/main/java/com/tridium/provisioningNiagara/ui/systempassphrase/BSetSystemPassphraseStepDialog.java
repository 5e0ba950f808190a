/*
 * Modal dialog that collects the current passphrase, a new passphrase entered twice and a FIPS
 * mode choice, and turns them into a BSetSystemPassphraseJobStep. show builds and opens the
 * dialog, then returns getResult. The OK and Cancel buttons are linked to the dialog's two
 * actions, which run doOkButtonPressed and doCancelButtonPressed. The result is set only when OK
 * passes validation, so it stays null after Cancel. The button fields are assigned during content
 * building, while the three password editors come from field initializers.
 */
package com.tridium.provisioningNiagara.ui.systempassphrase;

import com.tridium.platDaemon.ui.FipsOptionsHelper;
import com.tridium.provisioningNiagara.systempassphrase.BSetSystemPassphraseJobStep;
import com.tridium.workbench.fieldeditors.BPasswordFE;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.SecurityUtil;
import javax.baja.security.BPassword;
import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.user.BPasswordStrength;
import javax.baja.util.Lexicon;

@NiagaraType
@NiagaraActions( {
    @NiagaraAction (
        name = "okButtonPressed",
        parameterType = "BWidgetEvent",
        defaultValue = "new BWidgetEvent()"
    ),
    @NiagaraAction (
        name = "cancelButtonPressed",
        parameterType = "BWidgetEvent",
        defaultValue = "new BWidgetEvent()"
    )
})
public class BSetSystemPassphraseStepDialog extends BDialog
{
//region Actions
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public void okButtonPressed(BWidgetEvent parameter) { invoke(okButtonPressed, parameter, null); }
  public static final Action okButtonPressed = newAction(0,new BWidgetEvent(),null);

  public void cancelButtonPressed(BWidgetEvent parameter) { invoke(cancelButtonPressed, parameter, null); }
  public static final Action cancelButtonPressed = newAction(0,new BWidgetEvent(),null);

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSetSystemPassphraseStepDialog.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
//endregion Actions

  public BSetSystemPassphraseStepDialog(BWidget owner)
    throws Exception
  {
    // The final true argument makes the dialog modal; the same lexicon title is reused in the
    // wizard header.
    super(owner, lex.getText("SetSystemPassphraseStepDialog.title"), true);

    // Field initializers have already run after super returns, so the three password editors exist
    // when buildContent adds them to the grid.
    setContent(buildDialog());
    // Must follow setContent, because okButton is only assigned inside buildButtonPane and is null
    // before that.
    setDefaultButton(okButton);
  }


  /**
   * Show the instance of {@code BSetSystemPassphraseStepDialog} and return the result.
   *
   * @param owner {@code BWidget}
   * @return A constructed instance of {@code BSetSystemPassphraseJobStep}
   * @throws Exception If the dialog could not be constructed
   */
  public static BSetSystemPassphraseJobStep show(BWidget owner)
    throws Exception
  {
    BSetSystemPassphraseStepDialog dialog = new BSetSystemPassphraseStepDialog(owner);
    dialog.setBoundsCenteredOnOwner();
    dialog.setResizable(false);
    dialog.open();
    // Null when the user cancelled or closed the dialog without a valid OK, since result is only
    // assigned on successful validation.
    return dialog.getResult();
  }


  /**
   * Builds the content of the dialog.
   *
   * @return The built dialog content
   */
  private BWidget buildDialog()
    throws Exception
  {
    BEdgePane pane = new BEdgePane();

    pane.setTop   (buildHeader());
    pane.setCenter(buildContent());
    pane.setBottom(buildButtonPane());
    
    return pane;
  }
  
  
  /**
   * Builds the header of the dialog
   * 
   * @return The constructed header
   */
  private BWidget buildHeader()
  {
    try
    {
      return new BWizardHeader(null, lex.getText("SetSystemPassphraseStepDialog.title"), lex.get("SetSystemPassphraseStepDialog.description"));
    }
    catch(Exception e)
    {
      e.printStackTrace();
      throw e;
    }
  }

  
  /**
   * Builds the content of the wizard page.
   *
   * @return The wizard page content
   */
  private BWidget buildContent()
    throws Exception
  {
    // With two columns, each label sits beside its editor; the checkbox, added seventh, starts a
    // fourth row alone in the first column.
    BGridPane contentGrid = new BGridPane(2);
      contentGrid.add(null, new BLabel(lex.getText("SetSystemPassphraseStepDialog.oldPassphrase")));
      contentGrid.add(null, oldPassword);
      contentGrid.add(null, new BLabel(lex.getText("SetSystemPassphraseStepDialog.newPassphrase")));
      contentGrid.add(null, newPassword);
      contentGrid.add(null, new BLabel(lex.getText("SetSystemPassphraseStepDialog.newConfirm")));
      contentGrid.add(null, newConfirm);
      isFipsCheckBox = new BCheckBox(lex.getText("SetSystemPassphraseStepDialog.label.fipsMode"));
      // The checkbox's starting state comes from FipsOptionsHelper, and the user may change it
      // before pressing OK.
      isFipsCheckBox.setSelected(FipsOptionsHelper.getInstance().checkFipsOption(null));
      isFipsCheckBox.setEnabled(true);
      contentGrid.add(null, isFipsCheckBox);

    BBorderPane contentBorderPane = new BBorderPane(contentGrid);

    return new BEdgePane(null, contentBorderPane, null, null, new BLabel(lex.getText("SetSystemPassphraseStepDialog.topText")));
  }


  /**
   * Builds the button pane.
   */
  private BWidget buildButtonPane()
    throws Exception
   {
     okButton      = new BButton(UiLexicon.bajaui().getText("dialog.ok"));
     cancelButton  = new BButton(UiLexicon.bajaui().getText("dialog.cancel"));
     
     okButton.setEnabled(true);
     // Each link routes the button's actionPerformed to the matching action, which reaches the
     // do-method through invoke.
     linkTo("linkA", okButton, BButton.actionPerformed, okButtonPressed);
     linkTo("linkB", cancelButton, BButton.actionPerformed, cancelButtonPressed);

     BGridPane buttonPane = new BGridPane(2);
     buttonPane.setColumnAlign(BHalign.fill);
     buttonPane.setUniformColumnWidth(true);
     buttonPane.add(null,            okButton);
     buttonPane.add(null,        cancelButton);

     return new BBorderPane(buttonPane, 7, 7, 7, 7);
   }
   
   
  /**
   * Validates the entered passphrases and, if acceptable, creates the job step and closes the dialog.
   */
  public void doOkButtonPressed(BWidgetEvent event)
    throws Exception
  {
    // saveValue is cast to BPassword; a null value or one that is blank after trimming counts as
    // empty.
    BPassword p1 = (BPassword) newPassword.saveValue();
    BPassword p2 = (BPassword) newConfirm.saveValue();
    // The trim applies only to this emptiness test; the equality test below compares the untrimmed
    // strings, so "abc " and "abc" count as a mismatch.
    if ((p1 == null)
        || AccessController.doPrivileged((PrivilegedAction<String>)p1::getValue).trim().isEmpty()
        || (p2 == null)
        || AccessController.doPrivileged((PrivilegedAction<String>)p2::getValue).trim().isEmpty())
    {
      // An error is shown and result is left unset, so the dialog stays open for correction.
      error(this,lex.getText("SetSystemPassphraseJobStepDialog.noPassphrase"));
    }
    else if (!SecurityUtil.equals(AccessController.doPrivileged((PrivilegedAction<String>)p1::getValue), AccessController.doPrivileged((PrivilegedAction<String>)p2::getValue)))
    {
      error(this, lex.getText("SetSystemPassphraseStepDialog.passphraseMismatch"));
    }
    else if (isFipsCheckBox.isSelected())
    {
      // The FIPS_1 strength rule is applied only when the FIPS box is ticked.
      BPasswordStrength passwordStrength = BPasswordStrength.FIPS_1;
      try
      {
        // The passphrase is treated as weak only when isPasswordValid throws.
        passwordStrength.isPasswordValid(AccessController.doPrivileged((PrivilegedAction<String>)p1::getValue));

      }
      catch (Exception e)
      {
        error(this,lex.getText("SetSystemPassphraseJobStep.weakPassword"));
        // Returning here skips both creating the step and closing, so the user can enter a
        // stronger passphrase.
        return;
      }
      // The editors are read again through saveValue to build the step, and the FIPS flag passed
      // is true on this branch.
      result = new BSetSystemPassphraseJobStep((BPassword) oldPassword.saveValue(), (BPassword)newPassword.saveValue(), isFipsCheckBox.isSelected());
      close();
    }
    else
    {
      // Without FIPS, no strength rule is checked, and the step records false for the FIPS flag.
      result = new BSetSystemPassphraseJobStep((BPassword) oldPassword.saveValue(), (BPassword)newPassword.saveValue(), isFipsCheckBox.isSelected());
      close();
    }
  }

  public void doCancelButtonPressed(BWidgetEvent event)
    throws Exception
  {
    // Closes without assigning result, so show returns null.
    close();
  }


  /**
   * Returns the created job step.
   */
  public BSetSystemPassphraseJobStep getResult()
  {
    return result;
  }

  // Stays null until doOkButtonPressed accepts the input.
  private BSetSystemPassphraseJobStep result;

  private BButton okButton;
  private BButton cancelButton;

  // Created together with the instance and placed in the grid by buildContent.
  private final BPasswordFE oldPassword = new BPasswordFE();
  private final BPasswordFE newPassword = new BPasswordFE();
  private final BPasswordFE newConfirm  = new BPasswordFE();
  private BCheckBox isFipsCheckBox;

  // Public and static, so both the dialog and other code can look up the same provisioningNiagara
  // lexicon texts.
  public static final Lexicon lex = Lexicon.make("provisioningNiagara");
}
