/*
 * Modal dialog that asks for a certificate alias and turns it into a certificate-alias job step.
 * The constructor assembles a header, a one-row form holding a text field, and OK/Cancel buttons
 * wired to the two actions declared below. show() centers and opens the dialog, then reads the
 * result field. OK builds the step from the typed text and closes the dialog. Cancel closes it
 * with result still null, so show() returns null.
 */
package com.tridium.provisioningNiagara.ui.tls;

import com.tridium.provisioningNiagara.tls.BSetCertificateAliasJobStep;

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
 * Implements the "BSetCertificateAliasJobStep" dialog.
 *
 */
@NiagaraType

@NiagaraActions(
        {
                // Each action declared here is bound to a button in buildButtonPane. Invoking an
                // action runs the matching doOkButtonPressed or doCancelButtonPressed method.
                @NiagaraAction(name="okButtonPressed", parameterType="BWidgetEvent",
                                defaultValue="new BWidgetEvent()"),
                @NiagaraAction(name="cancelButtonPressed", parameterType="BWidgetEvent",
                                defaultValue="new BWidgetEvent()")
        })
public class BSetCertificateAliasDialog extends BDialog {


    /**
     * Slot for the {@code okButtonPressed} action.
     */
    public static final Action okButtonPressed = newAction(0, new BWidgetEvent(), null);
    /**
     * Invoke the {@code okButtonPressed} action.
     */
    public void okButtonPressed(BWidgetEvent parameter) { invoke(okButtonPressed, parameter, null); }
    /**
     * Slot for the {@code cancelButtonPressed} action.
     */
    public static final Action cancelButtonPressed = newAction(0, new BWidgetEvent(), null);
    /**
     * Invoke the {@code cancelButtonPressed} action.
     */
    public void cancelButtonPressed(BWidgetEvent parameter) { invoke(cancelButtonPressed, parameter, null); }
    @Override
    public Type getType() { return TYPE; }
    // Registers the dialog class with the Niagara type system; getType returns this Type.
    @SuppressWarnings("unused")
    public static final Type TYPE = Sys.loadType(BSetCertificateAliasDialog.class);

    public BSetCertificateAliasDialog(BWidget bwOwner) {
        // The third argument makes the dialog modal, which is why show() can read the result as
        // soon as open() returns.
        super(bwOwner, LEX.getText("SetCertificateAliasDialog.title"), true);
        setContent(buildDialog());
        // This call must come after setContent(buildDialog()), because okButton is assigned only
        // while the button pane is built; before that it is still null.
        setDefaultButton(okButton);
    }

////////////////////////////////////////////////////////////////////
// Public API
////////////////////////////////////////////////////////////////////

    public static BSetCertificateAliasJobStep show(BWidget bwOwner) {
        BSetCertificateAliasDialog dlg = new BSetCertificateAliasDialog(bwOwner);
        dlg.setBoundsCenteredOnOwner();
        dlg.setResizable(false);
        dlg.open();
        // Null unless OK was pressed before the dialog closed.
        return dlg.getResult();
    }

////////////////////////////////////////////////////////////////////
// Dialog
////////////////////////////////////////////////////////////////////


    private BWidget buildDialog() {
        BEdgePane bep = new BEdgePane();
        bep.setTop(buildHeader());
        bep.setCenter(buildBody());
        bep.setBottom(buildButtonPane());
        return bep;
    }

    private BWidget buildHeader() {
        return new BWizardHeader(null, LEX.getText("SetCertificateAliasDialog.title"),
                LEX.get("SetCertificateAliasDialog.description"));
    }

    private BWidget buildBody() {
        BGridPane g1 = new BGridPane(1);
        g1.setHalign(BHalign.center);
        g1.setColumnAlign(BHalign.center);

        // Kept in a field because doOkButtonPressed reads its text after the dialog has been laid
        // out.
        alias = new BTextField();

        BGridPane g2 = new BGridPane(2);

        g2.setRowGap(5);
        g2.setColumnGap(5);

        g2.setColumnAlign(BHalign.left);
        // Column 1 holds the text field, so it receives any spare width while the label column
        // keeps its natural size.
        g2.setStretchColumn(1);

        g2.add(null, new BLabel(LEX.getText("SetCertificateAliasDialog.certificateAlias")));
        g2.add(null, alias);

        g1.add(null, g2);
        return new BBorderPane(g1, insets);
    }

    private BWidget buildButtonPane() {
        BGridPane buttonPane;

        okButton = new BButton(UiLexicon.bajaui().getText("dialog.ok"));
        cancelButton = new BButton(UiLexicon.bajaui().getText("dialog.cancel"));

        okButton.setEnabled(true);
        // Connects each button's actionPerformed event to the dialog's action slot of the same
        // role, so a click runs the matching do method.
        linkTo("linkA", okButton, BButton.actionPerformed, okButtonPressed);
        linkTo("linkB", cancelButton, BButton.actionPerformed, cancelButtonPressed);

        buttonPane = new BGridPane(2);
        buttonPane.setColumnAlign(BHalign.fill);
        // Uniform column widths make the OK and Cancel buttons the same size.
        buttonPane.setUniformColumnWidth(true);

        buttonPane.add(null, okButton);
        buttonPane.add(null, cancelButton);

        return new BBorderPane(buttonPane, insets);
    }


    public void doOkButtonPressed(BWidgetEvent event) throws Exception {
        // create job step using values in dialog
        result = new BSetCertificateAliasJobStep(alias.getText());
        close();
    }

    public void doCancelButtonPressed(BWidgetEvent event) throws Exception {
        // result is left untouched, so after a cancel show() returns null.
        close();
    }


    private BSetCertificateAliasJobStep getResult() {
        return result;
    }

////////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////////

    private static final Lexicon LEX = Lexicon.make("provisioningNiagara");
    // Stays null until OK is pressed; show() returns it once the modal dialog closes.
    private BSetCertificateAliasJobStep result;
    private BTextField alias;
    private BButton okButton;
    private BButton cancelButton;
    // Padding shared by the body and the button pane. As a field initializer it is set before the
    // constructor calls buildDialog, so both panes see it.
    private BInsets insets = BInsets.make(7);
}
