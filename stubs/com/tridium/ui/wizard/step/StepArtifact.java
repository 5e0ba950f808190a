// Stand-in for the UI toolkit's step-wizard framework (com.tridium.ui.wizard.step, host code): what a
// step's UI handler made when the step was shown; the step's commit reads it on finish.
package com.tridium.ui.wizard.step;

public class StepArtifact
{
  public StepArtifact(WizardStep step) { this.step = step; }

  public WizardStep getStep() { return step; }

  private final WizardStep step;
}
