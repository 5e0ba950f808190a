package com.tridium.provisioningNiagara.ui.time;

import com.tridium.provisioningNiagara.time.BSetTimeJobStep;
import com.tridium.provisioningNiagara.ui.BProvisioningStepDialog;

import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BWidgetEvent;

/**
 * Implements the "BSetTimeJobStep" dialog.
 *
 */
@NiagaraType
public class BSetTimeStepDialog extends BProvisioningStepDialog {

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BSetTimeStepDialog.class);

    public BSetTimeStepDialog(BWidget bwOwner) { super(bwOwner); }

////////////////////////////////////////////////////////////////////
// Public API
////////////////////////////////////////////////////////////////////

    public static BSetTimeJobStep show(BWidget bwOwner) throws Exception {
        // Builds a fresh dialog per call, so no editor state carries over from an earlier step.
        BSetTimeStepDialog dlg = new BSetTimeStepDialog(bwOwner);
        dlg.setBoundsCenteredOnOwner();
        dlg.setResizable(false);
        dlg.open();
        // open() blocks until the dialog closes; the result stays null when OK was refused or the
        // dialog was cancelled, so callers must handle a null step.
        return (BSetTimeJobStep)dlg.getResult();
    }

////////////////////////////////////////////////////////////////////
// Dialog
////////////////////////////////////////////////////////////////////

    @Override
    protected BWidget buildBody() {
        // Kept in a field because doOkButtonPressed reads the edited values back from this same
        // editor.
        editor = new BSetTimeEditor();
        return editor;
    }

    /**
     * Called when the OK button is pressed.  Responsible for verifying/saving
     * the data the user set into the dialog box.  If the user's input is
     * invalid, then an error should be displayed and the dialog kept open
     * so the user can fix/retry their input.  When completed successfully,
     * the dialog is closed.
     */
    @Override
    public void doOkButtonPressed(BWidgetEvent event) throws Exception {
        // result is set before any check so the later branches only need to clear it to reject the
        // input.
        result = (BDeviceJobStep) editor.doSaveValue(null, null);
        BSetTimeJobStep jobStep = (BSetTimeJobStep)result;

        // With no NTP servers configured, no reboot prompt is shown and the dialog closes straight
        // away.
        if (!jobStep.getNtpSettings().getServers().isEmpty()) {
            if (jobStep.getNtpSettings().getNtpEnabled()) {
                // split(";") drops trailing empty strings, so a value made only of separators such
                // as ";;" yields zero entries and is rejected here.
                if (jobStep.getNtpSettings().getServers().split(";").length == 0) {
                    BDialog.error(this, LEX.getText("SetTimeStepDialog.noServersTitle"), LEX.getText("SetTimeStepDialog.noServersMessage"));
                    result = null;
                    return;
                }
            }

            // Any answer other than 1 from the reboot prompt discards the step and leaves the
            // dialog open.
            if (BDialog.info(this, LEX.getText("SetTimeStepDialog.rebootTitle"), LEX.getText("SetTimeStepDialog.rebootMessage")) != 1) {
                result = null;
                return;
            }
        }

        close();
    }
////////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////////

    private BSetTimeEditor editor;

}
