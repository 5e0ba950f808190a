/*
 * Step factory that turns a provisioning robot into a robot job step for a station batch job.
 * isValidFor rejects a robot that lives in a different session from the job target, then defers to
 * the base factory. makeStep uses the robot given as source, or otherwise opens a component
 * chooser on the target station limited by the ROBOTS filter. It returns null when no robot is
 * picked, and tags each step it builds with this factory's type.
 */
package com.tridium.provisioningNiagara.ui.program;

import com.tridium.provisioningNiagara.program.BProvisioningRobot;
import com.tridium.provisioningNiagara.program.BRobotJobStep;
import com.tridium.workbench.ord.BComponentChooser;
import com.tridium.workbench.ord.RefFilter;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BJobStep;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.provisioningNiagara.ui.BStationStepFactory;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * Batch agent step factory for programming robots
 *
 */
@NiagaraType
@NiagaraSlots
public class BRobotStepFactory
        extends BStationStepFactory
{
    /** Static Singleton. */
    public static final BRobotStepFactory INSTANCE = new BRobotStepFactory();

    //region Type
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BRobotStepFactory.class);
    //endregion

    //region Description
    public String getDescription(Context cx) { return LEX.getText("RobotStepFactory.description"); }
    //endregion

    //region Validation
    public boolean isValidFor(BBatchJob currentBatchJob, BObject jobTarget, Type stageType, BObject source)
            throws Exception {
        // A robot source is valid only in the same session as the job target; a robot reached
        // through another station's session is rejected here.
        if (source instanceof BProvisioningRobot) {
            BISession targetSession = BOrd.toSession(jobTarget);
            BISession robotSession = BOrd.toSession(source);
            if (!targetSession.equals(robotSession)) {
                return false;
            }
        }
        return super.isValidFor(currentBatchJob, jobTarget, stageType, source);
    }
    //endregion

    //region Step factory
    public BJobStep makeStep(BWidget owner, BBatchJob currentBatchJob, BObject jobTarget, BObject source, Context cx)
            throws Exception {
        // start by assuming we're given a robot as the source
        BProvisioningRobot robot = null;
        if (source instanceof BProvisioningRobot) {
            robot = (BProvisioningRobot) source;
        } else {
            // Any other source: browse the target station from its root for a robot property.
            BComponent stationRoot = (BComponent) BOrd.make("slot:/").get(jobTarget);
            BOrd robotOrd = BComponentChooser.prompt(owner, getLexicon().getText("RobotStepFactory.dlgTitle"),
                    stationRoot, new SlotPath("/"), RefFilter.objects, ROBOTS);
            // A null ord from the chooser means nothing was picked, which leaves robot null.
            if (robotOrd != null) {
                robot = (BProvisioningRobot) robotOrd.get(jobTarget);
            }
        }
        if (robot == null) {
            return null;
        }

        BJobStep result = new BRobotJobStep(robot);
        // Records this factory's type spec on the step.
        result.setFactoryType(getType().getTypeSpec());
        return result;
    }
    //endregion

    //region Icon
    public BIcon getIcon() { return icon; }
    private static final BIcon icon = BIcon.std("script.png");
    //endregion

    //region ObjectFilter Logic
    public static final RefFilter ROBOTS = new RefFilter() {
        public boolean accept(BObject parent, Slot slot) {
            // Only property slots whose declared type equals the robot type exactly pass; a
            // subtype fails the equals test.
            return slot.isProperty() && slot.asProperty().getType().equals(BProvisioningRobot.TYPE);
        }
    };
    //endregion
}
