/*
 * Shows a dialog where the user picks one certificate from the user trust store and a policy for
 * an alias that already exists, then builds an install-certificate job step from that choice. The
 * constructor assembles a header, the certificate table with three radio buttons, and OK/Cancel
 * buttons. OK, Cancel and table-selection events are linked to the dialog's actions, whose
 * do-methods set the result and close, just close, or toggle OK. show() opens the dialog and then
 * returns getResult(), which stays null unless OK was pressed.
 */
package com.tridium.provisioningNiagara.ui.program;

import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.provisioningNiagara.program.BInstallCertificateJobStep;
import com.tridium.provisioningNiagara.program.BInstallCertificatePolicyEnum;
import com.tridium.ui.util.LabelUtil;

import javax.baja.gx.BInsets;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BRadioButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.ToggleCommandGroup;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.util.Lexicon;
import javax.baja.util.LexiconText;

/**
 * The dialog for Install Certificate step factory.
 */
@NiagaraType
@NiagaraActions(
  {
    // Each action is wired to a widget event by linkTo in buildButtonPane, and invoking it runs
    // the matching do-method below.
    @NiagaraAction(
        name = "okButtonPressed",
        parameterType = "BWidgetEvent",
        defaultValue = "new BWidgetEvent()"
      ),
    @NiagaraAction(
        name = "cancelButtonPressed",
        parameterType = "BWidgetEvent",
        defaultValue = "new BWidgetEvent()"
      ),
    @NiagaraAction(
        name = "selectionModified",
        parameterType = "BWidgetEvent",
        defaultValue = "new BWidgetEvent()"
      ),
  }
)
public class BInstallCertificateStepDialog extends BDialog
{
  /*+ ------------------------------------------------------------ + */
  /*+                           ACTIONS                            + */
  /*+ ------------------------------------------------------------ + */

  public static final Action okButtonPressed =  newAction(0, new BWidgetEvent(), null);
  public void okButtonPressed(BWidgetEvent parameter)  { invoke(okButtonPressed, parameter, null); }
   
  public static final Action cancelButtonPressed =  newAction(0, new BWidgetEvent(), null);
  public void cancelButtonPressed(BWidgetEvent parameter)  { invoke(cancelButtonPressed, parameter, null); }
    
  public static final Action selectionModified =  newAction(0,new BWidgetEvent(), null);
  public void selectionModified(BWidgetEvent parameter)  { invoke(selectionModified, parameter, null); }


  /*+ ------------------------------------------------------------ + */
  /*+                           BTYPE                              + */
  /*+ ------------------------------------------------------------ + */

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInstallCertificateStepDialog.class);
  public BInstallCertificateStepDialog(BWidget owner, ICoreCryptoManager ccm) throws Exception
  {
    super(owner, lex.getText("InstallCertificateStepDialog.title"), true);
    
    // Must be assigned before setContent, because buildContent reads ccm to build and load the
    // certificate table.
    this.ccm = ccm;

    setContent(buildDialog());
    // okButton only exists after buildDialog has run buildButtonPane, so this call has to come
    // after setContent.
    this.setDefaultButton(okButton);
  }
  


// Opens the dialog and returns the resulting installCertificate step, or null if none was created
  public static BInstallCertificateJobStep show(BWidget owner, ICoreCryptoManager ccm) throws Exception
  {
    BInstallCertificateStepDialog w = new BInstallCertificateStepDialog(owner, ccm);

    w.setBoundsCenteredOnOwner();
    w.setResizable(false);
    w.open();
    
    // Null when the dialog was cancelled or closed without OK, since only doOkButtonPressed
    // assigns result.
    return w.getResult();
  }
  
  private BWidget buildDialog() throws Exception
  {
    BEdgePane contentPane = new BEdgePane();
    contentPane.setTop(buildHeader());
    contentPane.setCenter(buildContent());
    contentPane.setBottom(buildButtonPane());

    return contentPane;
  }
  
  private BWidget buildHeader()
  {
    try
    {
      // The title text is the same lexicon entry passed to the dialog constructor, so the header
      // and window title match.
      return new BWizardHeader(null,lex.getText("InstallCertificateStepDialog.title"), lex.get("InstallCertificateStepDialog.description"));
    }
    catch(Exception e)
    {
      // Logs the failure and rethrows, so construction of the dialog fails instead of showing it
      // without a header.
      System.out.println("build header");
      e.printStackTrace();
      throw e;
    }
  }
 
  private BWidget buildContent() throws Exception
  {
    // The table lists entries from the trust store returned by ccm, and load() fills it before its
    // selection is read.
    table = new BInstallCertTable(this.ccm, this.ccm.getUserTrustStore());
    table.load();
    // Single selection ensures getSelectedAlias refers to exactly one row when OK builds the step.
    table.setMultipleSelection(false);
    
    // Three columns put all three policy radio buttons side by side in one row.
    BGridPane usagegrid = new BGridPane(3);
    
    ToggleCommandGroup<ToggleCommand> group = new ToggleCommandGroup<>();
    
    // Sharing one group makes the buttons mutually exclusive, and installUnique starts selected so
    // a policy is normally chosen.
    installUnique = new BRadioButton(group, lex.getText("InstallCertificateStepDialog.installUnique"), true);
    replace       = new BRadioButton(group, lex.getText("InstallCertificateStepDialog.replace"), false);
    dontInstall   = new BRadioButton(group, lex.getText("InstallCertificateStepDialog.dontInstall"), false);
    
    usagegrid.add(null, installUnique);
    usagegrid.add(null, replace);
    usagegrid.add(null, dontInstall);
    
    //Heading Label
    BFlowPane  header = new BFlowPane(BHalign.left);
    header.add(null, LabelUtil.makeLabel(LexiconText.make(TYPE, "InstallCertificateStepDialog.label.certificates"), true));

    BEdgePane layoutPane = new BEdgePane(new BBorderPane(header, 6, 0, 0, 4), null, null, null, 
        new BBorderPane(new BBorderPane(table, BBorder.inset, BInsets.DEFAULT), 
                                        BInsets.make(0, 4, 0, 4)));
    
    return new BEdgePane(layoutPane, 
      usagegrid,
      null,
      null,
      new BLabel(lex.getText("InstallCertificateStepDialog.ifAliasExists")
       ));
  }
  
  private BWidget buildButtonPane() throws Exception
  {
    okButton = new BButton(UiLexicon.bajaui().getText("dialog.ok"));
    cancelButton = new BButton(UiLexicon.bajaui().getText("dialog.cancel"));
    // Sets the initial state from the freshly loaded table, so OK stays disabled until a row is
    // selected.
    okButton.setEnabled(table.getSelection().getRows().length > 0);
    
    // Link names must differ per link on this dialog, which is why each link gets its own name.
    linkTo("linkA",okButton, BButton.actionPerformed, okButtonPressed);
    linkTo("linkB",cancelButton, BButton.actionPerformed, cancelButtonPressed);
    
    // Each selection change re-runs doSelectionModified, which keeps okButton's enabled state in
    // step with the table.
    linkTo("linkC", table, BTable.selectionModified, selectionModified);
    
    BGridPane buttonPane = new BGridPane(2);
    buttonPane.setColumnAlign(BHalign.fill);
    buttonPane.setUniformColumnWidth(true);
    buttonPane.add(null, okButton);
    buttonPane.add(null, cancelButton);

    return new BBorderPane(buttonPane, 
        7.0, 7.0, 7.0, 7.0);

  }
  
  public void doOkButtonPressed(BWidgetEvent event) throws Exception
  {
    int policy;
    // Radio buttons map to policy ordinals: installUnique is 0, replace is 1, dontInstall is 2,
    // and if none is selected it falls back to 0, matching the default button.
    if(installUnique.getSelected())
      policy = 0;
    else if(replace.getSelected())
    policy= 1;
    else if(dontInstall.getSelected())
      policy= 2;
    else
      policy= 0;
    
    //Creating the installCertificate step without adding it to the BBatchJob.
    this.result = new BInstallCertificateJobStep(table.getSelectedAlias(),BInstallCertificatePolicyEnum.make(policy));
    // Closing only after result is set lets show() return the new step when getResult is called.
    close();
  }
  
  public void doCancelButtonPressed(BWidgetEvent event) throws Exception  { close(); }
    
  // Enabled only with a selected row, so doOkButtonPressed always has a row for getSelectedAlias
  // when OK is pressed.
  public void doSelectionModified(BWidgetEvent event) throws Exception
  {
    okButton.setEnabled(table.getSelection().getRows().length > 0);
  }

  public BInstallCertificateJobStep getResult()
  {
    return this.result;
  }
  
  // Shared lexicon for every dialog string except the OK/Cancel captions, which come from the
  // bajaui lexicon.
  public static final Lexicon lex = Lexicon.make("provisioningNiagara");  

  private BInstallCertTable table;
  
  private BButton okButton;
  private BButton cancelButton;

  private ICoreCryptoManager ccm;
  private BInstallCertificateJobStep result;
  
  private BRadioButton installUnique;
  private BRadioButton replace;
  private BRadioButton dontInstall;

  
}
