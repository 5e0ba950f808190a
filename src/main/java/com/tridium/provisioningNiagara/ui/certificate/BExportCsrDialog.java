/*
 * Collects a file-naming format and a certificate alias and turns them into a BExportCsrJobStep.
 * The static show method builds the dialog, opens it and then returns whatever the OK handler
 * stored, or null if the user cancels. The constructor builds the header, body and button pane in
 * that order. The button pane creates okButton, which the constructor then makes the default
 * button. Button presses reach the two do methods through links to the declared actions.
 */
package com.tridium.provisioningNiagara.ui.certificate;

import com.tridium.provisioningNiagara.certificate.BExportCsrJobStep;
import com.tridium.workbench.fieldeditors.BFrozenEnumFE;

import javax.baja.gx.BInsets;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.util.Lexicon;

/**
 * Presents the 'Export CSR' dialog for the export CSR job step.
 *
 */


@NiagaraType
@NiagaraActions
(
        {
                // Each declared action generates an Action field and an invoker below, and an
                // invocation is dispatched to the matching do-prefixed method, which is where the
                // button links end.
                @NiagaraAction
                        (
                                name = "okButtonPressed",  // method name without do
                                parameterType = "BWidgetEvent",
                                defaultValue = "new BWidgetEvent()"
                        ),
                @NiagaraAction
                        (
                                name = "cancelButtonPressed",  // method name without do
                                parameterType = "BWidgetEvent",
                                defaultValue = "new BWidgetEvent()"
                        )
        }
)
public class BExportCsrDialog extends BDialog
{

/*+ ------------------------------------------------------------ BEGIN BAJA AUTO GENERATED CODE ------------------------------------------------------------ +*/

////////////////////////////////////////////////////////////////
// Action "okButtonPressed"
////////////////////////////////////////////////////////////////
/*
 Action that is invoked when okButton is pressed.
 @see com.tridium.provisioningNiagara.ui.certificate.BExportCsrDialog#okButtonPressed
 */
public static final Action okButtonPressed = newAction(0, new BWidgetEvent(), null);

/*
 Invoke the okButtonPressed action.
 @see com.tridium.provisioningNiagara.ui.certificate.BExportCsrDialog#okButtonPressed
 */
public void okButtonPressed(BWidgetEvent parameter) { invoke(okButtonPressed, parameter, null); }

////////////////////////////////////////////////////////////////
// Action "cancelButtonPressed"
////////////////////////////////////////////////////////////////
/*
 Action that is invoked when cancelButton is pressed.
 @see com.tridium.provisioningNiagara.ui.certificate.BExportCsrDialog#cancelButtonPressed
 */
public static final Action cancelButtonPressed = newAction(0, new BWidgetEvent(), null);

/*
 Invoke the cancelButtonPressed action.
 @see com.tridium.provisioningNiagara.ui.certificate.BExportCsrDialog#cancelButtonPressed
 */
public void cancelButtonPressed(BWidgetEvent parameter) { invoke(cancelButtonPressed, parameter, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

@Override
public Type getType() { return TYPE; }

public static final Type TYPE = Sys.loadType(BExportCsrDialog.class);

/*+ ------------------------------------------------------------ END BAJA AUTO GENERATED CODE -------------------------------------------------------------- +*/


/**
 * Constructor
 */
public BExportCsrDialog(BWidget owner)
{
  // The window title uses the same lexicon key as the header title, so the two read the same.
  super(owner, lex.getText("ExportCsrFactory.displayName"), true);
  setContent(buildDialog());
  // This has to follow setContent, because okButton is only assigned inside buildButtonPane;
  // called earlier, it would pass null.
  setDefaultButton(okButton);
}


public static BExportCsrJobStep show(BWidget owner)
{
  BExportCsrDialog dialog = new BExportCsrDialog(owner);
  dialog.setBoundsCenteredOnOwner();
  dialog.setResizable(false);
  dialog.open();
  // result is still null here unless the OK handler passed validation, so a cancel returns null to
  // the caller.
  return dialog.getResult();
}


/*
 * Build dialog box.
 */

private BWidget buildDialog()
{
  BEdgePane pane = new BEdgePane();
  pane.setTop(buildHeader());
  pane.setCenter(buildBody());
  pane.setBottom(buildButtonPane());
  return pane;
}

/*
 * Build header with big title
 */

private BWidget buildHeader()
{
  return new BWizardHeader(null,
                           lex.getText("ExportCsrFactory.displayName"),
                           lex.get("ExportCsrFactory.description"));
}



/*
 * Build body of dialog box.
 */

private BWidget buildBody()
{
  // A one-column outer grid centres the two-column form inside the border pane.
  BGridPane contentPane = new BGridPane(1);
  contentPane.setHalign(BHalign.center);
  contentPane.setColumnAlign(BHalign.center);

  fileNaming = new BFrozenEnumFE();
  // The editor starts on BFileNameFormat.DEFAULT, which is hostname, so the OK handler's cast of
  // saveValue back to BFileNameFormat matches what was loaded.
  fileNaming.loadValue(BFileNameFormat.DEFAULT);
  certAlias = new BTextField("", 40, true);


  BGridPane contentGrid = new BGridPane(2);
  contentGrid.setRowGap(5);
  contentGrid.setColumnGap(5);
  contentGrid.setColumnAlign(BHalign.left);
  // Column 1 takes any spare width, so the editors grow rather than the labels.
  contentGrid.setStretchColumn(1);

  // With two columns the grid fills row by row, label then editor, giving one row for file naming
  // and one for the alias.
  contentGrid.add(null, new BLabel(lex.getText("ExportCsrDialog.fileNaming")));
  contentGrid.add(null, fileNaming);
  contentGrid.add(null, new BLabel(lex.getText("Provisioning.certificateAlias")));
  contentGrid.add(null, certAlias);
  contentPane.add(null, contentGrid);
  return new BBorderPane(contentPane, insets);
}

/*
 * Build button pane.
 */

private BWidget buildButtonPane()
{
  okButton = new BButton(UiLexicon.bajaui().getText("dialog.ok"));
  cancelButton = new BButton(UiLexicon.bajaui().getText("dialog.cancel"));
  okButton.setEnabled(true);

  // Each link connects a button's actionPerformed topic to this dialog's action, which then calls
  // the matching do method.
  linkTo("linkA", okButton, BButton.actionPerformed, okButtonPressed);
  linkTo("linkB", cancelButton, BButton.actionPerformed, cancelButtonPressed);

  BGridPane buttonPane = new BGridPane(2);
  buttonPane.setColumnAlign(BHalign.fill);
  // Uniform width keeps OK and Cancel the same size whatever their label lengths.
  buttonPane.setUniformColumnWidth(true);

  buttonPane.add(null, okButton);
  buttonPane.add(null, cancelButton);
  return new BBorderPane(buttonPane, insets);
}


/*
 * Functions that are invoked if the respective action is performed
 */

public void doOkButtonPressed(BWidgetEvent event)
                       throws Exception
{
  // Only a zero-length alias is rejected. The error is shown and the method returns without
  // closing, leaving result unset so the user can retry.
  if (certAlias.getText().length() == 0)
  {
    error(this, lex.getText("Provisioning.missingAlias"));
    return;
  }
  // The step is built only after validation, and close follows so that show can read it.
  result = new BExportCsrJobStep((BFileNameFormat)fileNaming.saveValue(), certAlias.getText());
  close();
}


public void doCancelButtonPressed(BWidgetEvent event)
                       throws Exception
{
  // Closing without touching result makes show return null.
  close();
}


/*
  Access methods
*/

private BExportCsrJobStep getResult()
{
  return result;
}

/* The Lexicon */
private static final Lexicon lex = Lexicon.make("provisioningNiagara");

/* Insets used in this dialog */
private BInsets insets = BInsets.make(7);

// These widgets are created in buildBody and buildButtonPane and kept here so the handlers can
// read and validate them.
private BFrozenEnumFE fileNaming;
private BTextField certAlias;
private BButton okButton;
private BButton cancelButton;

// This is set only by a validated OK press and is null otherwise.
private BExportCsrJobStep result;

}
