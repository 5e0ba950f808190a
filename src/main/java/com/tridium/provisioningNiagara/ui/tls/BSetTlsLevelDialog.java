/*
 * Modal dialog that lets the user pick a TLS level from a drop-down and turns the choice into a
 * TLS-level job step. The constructor lays out a header, a one-row form and OK/Cancel buttons
 * wired to the two declared actions. show() opens the dialog, then reads the result field. On OK,
 * the selected display text is mapped back through CryptoSupport to a version tag, which is
 * wrapped in a BSslTlsEnum. Cancel closes with result still null, so show() returns null.
 */
package com.tridium.provisioningNiagara.ui.tls;

import com.tridium.crypto.core.io.CryptoSupport;
import com.tridium.provisioningNiagara.tls.BSetTlsLevelJobStep;

import java.util.ArrayList;

import javax.baja.gx.BInsets;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.crypto.BSslTlsEnum;
import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextDropDown;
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
 * Implements the "BSetTlsLevelJobStep" dialog.
 *
 */
@NiagaraType

@NiagaraActions(
        {
                // Each action is linked to a button in buildButtonPane, and invoking it runs
                // doOkButtonPressed or doCancelButtonPressed.
                @NiagaraAction(name="okButtonPressed", parameterType="BWidgetEvent",
                                defaultValue="new BWidgetEvent()"),
                @NiagaraAction(name="cancelButtonPressed", parameterType="BWidgetEvent",
                                defaultValue="new BWidgetEvent()")
        })
public class BSetTlsLevelDialog
        extends BDialog {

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
    public static final Type TYPE = Sys.loadType(BSetTlsLevelDialog.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

    public BSetTlsLevelDialog(BWidget bwOwner) {
        // The third argument makes the dialog modal, so open() in show() returns only after
        // close() runs.
        super(bwOwner, LEX.getText("SetTlsLevelDialog.title"), true);
        setContent(buildDialog());
        // This must follow setContent(buildDialog()), because okButton is created inside
        // buildButtonPane and is null before then.
        setDefaultButton(okButton);
    }

////////////////////////////////////////////////////////////////////
// Public API
////////////////////////////////////////////////////////////////////

    public static BSetTlsLevelJobStep show(BWidget bwOwner) {
        BSetTlsLevelDialog dlg = new BSetTlsLevelDialog(bwOwner);
        dlg.setBoundsCenteredOnOwner();
        dlg.setResizable(false);
        dlg.open();
        // Null unless OK was pressed before the dialog closed.
        return dlg.getResult();
    }

////////////////////////////////////////////////////////////////////
// Dialog
////////////////////////////////////////////////////////////////////


    private BWidget buildDialog()
    {
        BEdgePane bep = new BEdgePane();
        bep.setTop(buildHeader());
        bep.setCenter(buildBody());
        bep.setBottom(buildButtonPane());
        return bep;
    }

    private BWidget buildHeader()
    {
        return new BWizardHeader(null, LEX.getText("SetTlsLevelDialog.title"),
                LEX.get("SetTlsLevelDialog.description"));
    }

    private BWidget buildBody()
    {
        BGridPane g1 = new BGridPane(1);
        g1.setHalign(BHalign.center);
        g1.setColumnAlign(BHalign.center);

        ArrayList<String> tlsLevels = new ArrayList<>();
        // The entries are the display names CryptoSupport.TYPES gives for the keys tlsv1.2,
        // tlsv1.1 and tlsv1, listed in that order.
        tlsLevels.add(CryptoSupport.TYPES.get("tlsv1.2"));
        tlsLevels.add(CryptoSupport.TYPES.get("tlsv1.1"));
        tlsLevels.add(CryptoSupport.TYPES.get("tlsv1"));

        // The drop-down holds display names rather than tags, so doOkButtonPressed must translate
        // the chosen text back into a tag.
        tlsLevel = new BTextDropDown(tlsLevels, 7,false);

        BGridPane g2 = new BGridPane(2);

        g2.setRowGap(5);
        g2.setColumnGap(5);

        g2.setColumnAlign(BHalign.left);
        // Column 1 holds the drop-down, so it takes any spare width beside the label.
        g2.setStretchColumn(1);

        g2.add(null, new BLabel(LEX.getText("SetTlsLevelDialog.tlsLevel")));
        g2.add(null, tlsLevel);

        g1.add(null, g2);
        return new BBorderPane(g1, insets);
    }

    private BWidget buildButtonPane()
    {
        BGridPane buttonPane;

        okButton = new BButton(UiLexicon.bajaui().getText("dialog.ok"));
        cancelButton = new BButton(UiLexicon.bajaui().getText("dialog.cancel"));

        okButton.setEnabled(true);
        // Connects each button's actionPerformed event to the matching action slot, so a click
        // runs the corresponding do method.
        linkTo("linkA", okButton, BButton.actionPerformed, okButtonPressed);
        linkTo("linkB", cancelButton, BButton.actionPerformed, cancelButtonPressed);

        buttonPane = new BGridPane(2);
        buttonPane.setColumnAlign(BHalign.fill);
        buttonPane.setUniformColumnWidth(true);

        buttonPane.add(null, okButton);
        buttonPane.add(null, cancelButton);

        return new BBorderPane(buttonPane, insets);
    }


    public void doOkButtonPressed(BWidgetEvent event) throws Exception
    {
        // create job step using values in dialog
        String version = tlsLevel.getText();
        // Reverses the display-name lookup: the chosen text, for example the name listed for
        // tlsv1.1, is looked up in TYPE_TAG_TO_VERSION to get the tag passed to BSslTlsEnum.make.
        // The map is untyped, hence the String cast.
        String versionTag = (String) CryptoSupport.TYPE_TAG_TO_VERSION.get(version);
        result = new BSetTlsLevelJobStep(BSslTlsEnum.make(versionTag));
        close();
    }

    public void doCancelButtonPressed(BWidgetEvent event) throws Exception
    {
        // result is not touched, so a cancel makes show() return null.
        close();
    }


    private BSetTlsLevelJobStep getResult()
    {
        return result;
    }

////////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////////

    private static final Lexicon LEX = Lexicon.make("provisioningNiagara");
    // Null until OK builds a step; show() returns it after the modal dialog closes.
    private BSetTlsLevelJobStep result;
    private BTextDropDown tlsLevel;
    private BButton okButton;
    private BButton cancelButton;
    // Shared padding for the body and the button pane. It is initialized before the constructor
    // builds the content.
    private BInsets insets = BInsets.make(7);


}
