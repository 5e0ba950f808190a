/*
 * A job step that holds a list of sub-steps in a plain field and acts as a step container.
 * getStage walks up the parent chain to the nearest job stage, and getJob goes through it, so both
 * need the step mounted under a stage. The step reports no step details of its own.
 */
package com.tridium.provisioningNiagara.security;

import java.util.List;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BIJobStepContainer;
import javax.baja.batchJob.BJobStage;
import javax.baja.batchJob.BJobStep;
import javax.baja.batchJob.BJobStepDetails;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComplex;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BSecurityGroupJobStep extends BJobStep
  implements BIJobStepContainer {

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BSecurityGroupJobStep.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BSecurityGroupJobStep() {}

  public BSecurityGroupJobStep(List<BJobStep> subSteps)
  {
    // The list reference is stored as given, not copied and not held as a slot, so later changes
    // to the caller's list show here; after the no-argument constructor it stays null.
    this.subSteps = subSteps;
  }

////////////////////////////////////////////////////////////////
// BIJobStepContainer
////////////////////////////////////////////////////////////////

  public BBatchJob getJob()
  {
    return getStage().getJob();
  }

  public BJobStage getStage()
  {
    BComplex parent = getParent();
    // Stops at the first ancestor that is a BJobStage, or at null if there is none; getStage then
    // returns null and getJob throws NullPointerException.
    while ((parent != null) && !(parent instanceof BJobStage))
    {
      parent = parent.getParent();
    }
    return (BJobStage)parent;
  }

////////////////////////////////////////////////////////////////
// BJobStepContainer
////////////////////////////////////////////////////////////////

  public BJobStepDetails[] getJobStepDetails()
  {
    return new BJobStepDetails[0];
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public List<BJobStep> getSubSteps()
  {
    return subSteps;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private List<BJobStep> subSteps = null;
}
