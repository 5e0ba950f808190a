/*
 * Robot step details add two buttons to the generic device step details, one showing the robot
 * source and one showing the log of the robot run. Both are enabled only when the step ended in
 * the success state. Each opens a message dialog holding a text pane, and any exception while
 * building the dialog is reported through CommandUtil rather than thrown.
 */
package com.tridium.provisioningNiagara.ui.program;

import com.tridium.batchJob.ui.JobTable;
import com.tridium.batchJob.ui.driver.BDeviceStepDetailsView;
import com.tridium.platform.ui.util.BButtonPane;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.provisioningNiagara.program.BRobotStepDetails;

import javax.baja.batchJob.BJobStepDetails;
import javax.baja.job.BJobState;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BTextEditorPane;

/**
 * RobotStepDetailsView represents the Robot Step Details View
 *
 */
public class BRobotStepDetailsView
        extends BDeviceStepDetailsView
{
    //region Type
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BRobotStepDetailsView.class);
    //endregion

    //region Details Management
    public void loadDetails(BWidget owner,
                            BObject base,
                            BJobStepDetails details,
                            BGridPane upperPane,
                            BButtonPane buttons,
                            JobTable.LogModel logModel)
            throws Exception {

        // The base details are filled first; details must be BRobotStepDetails for the casts
        // below, and the source button is added before the log button.
        super.loadDetails(owner, base, details, upperPane, buttons, logModel);
        buttons.add(new ViewSourceCommand(owner, (BRobotStepDetails) details));
        buttons.add(new ViewLogCommand(owner, (BRobotStepDetails) details));
    }
    //endregion

    //region View Log Class
    private class ViewLogCommand extends Command {
        public ViewLogCommand(BWidget owner, BRobotStepDetails details) {
            super(owner, BRobotStepDetailsView.this.getLexicon(), "RobotStepDetailsView.viewLogCommand");
            this.details = details;
            // Any state other than success leaves the button disabled.
            setEnabled(details.getState() == BJobState.success);
        }

        public CommandArtifact doInvoke() {
            try {
                // The dialog title comes from the view lexicon, and the text is the log held in
                // the step's robot result.
                BDialog.message(getOwner(), BRobotStepDetailsView.this.getLexicon().getText("RobotStepDetailsView.viewLogCommand.dlgTitle"),
                        new BTextEditorPane(details.getRobotResult().getLog(), 30, 80, false));
            } catch (Exception e) {
                CommandUtil.error(this, e);
            }
            return null;
        }

        private BRobotStepDetails details;
    }
    //endregion

    //region View Source Class
    private class ViewSourceCommand extends Command {
        public ViewSourceCommand(BWidget owner, BRobotStepDetails details) {
            super(owner, BRobotStepDetailsView.this.getLexicon(), "RobotStepDetailsView.viewSourceCommand");
            this.details = details;
            // Same rule as the log button: enabled only for a successful step.
            setEnabled(details.getState() == BJobState.success);
        }

        public CommandArtifact doInvoke() {
            try {
                // Shows the source stored with the step details, in the same dialog layout as the
                // log command.
                BDialog.message(getOwner(), BRobotStepDetailsView.this.getLexicon().getText("RobotStepDetailsView.viewSourceCommand.dlgTitle"),
                        new BTextEditorPane(details.getRobotSource(), 30, 80, false));
            } catch (Exception e) {
                CommandUtil.error(this, e);
            }
            return null;
        }

        private BRobotStepDetails details;
    }
    //endregion
}
