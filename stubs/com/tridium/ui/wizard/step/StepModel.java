// Stand-in for the UI toolkit's step-wizard framework (com.tridium.ui.wizard.step, host code): drives
// a wizard view through a chain of steps. Each step shown is made by its UI handler (kept as its
// artifact); back and next detach the current step and show the other; finish commits the
// artifacts of the steps taken, in order, into a log, and reports a failed commit to the view.
package com.tridium.ui.wizard.step;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.Context;

public class StepModel
{
  public StepModel(WizardStep first) { this.first = first; }

  public void init(IWizardView view)
  {
    path.clear();
    artifacts.clear();
    finished = false;
    show(first, view, 0);
  }

  public void next(IWizardView view)
  {
    WizardStep next = current().getNext(this);
    if (next == null || finished) return;
    leave(view);
    show(next, view, 1);
  }

  public void back(IWizardView view)
  {
    if (path.size() < 2 || finished) return;
    leave(view);
    path.remove(path.size() - 1);
    WizardStep step = path.remove(path.size() - 1);
    show(step, view, -1);
  }

  /** Commits every step taken; true when all commits passed. */
  public boolean finish(IWizardView view)
  {
    if (finished) return true;
    Context cx = view.getWizardContext();
    try
    {
      for (WizardStep step : path)
        if (step.getCommit() != null) step.getCommit().commit(artifacts.get(step), this, view, log::add, cx);
    }
    catch (CannotCommitException e)
    {
      view.handleError(e);
      return false;
    }
    finished = true;
    view.update(BWizardButtonMode.make(false, false, false, true));
    return true;
  }

  /** Leaves the current step; true (the wizard may close). */
  public boolean cancel(IWizardView view)
  {
    if (!path.isEmpty() && !finished) leave(view);
    canceled = true;
    return true;
  }

  /** The view was left: a finished or canceled model starts again when it is next shown. */
  public void deactivated(IWizardView view)
  {
    if (finished || canceled) { path.clear(); artifacts.clear(); canceled = false; }
  }

  public boolean isFinished() { return finished; }
  public WizardStep getCurrentStep() { return path.isEmpty() ? null : current(); }
  public StepArtifact getCurrentArtifact() { return path.isEmpty() ? null : artifacts.get(current()); }
  /** What the commits logged. */
  public List<String> getCommitLog() { return log; }

  private WizardStep current() { return path.get(path.size() - 1); }

  private void leave(IWizardView view)
  {
    WizardStep step = current();
    step.getUiHandler().detach(artifacts.get(step), this, view, view.getWizardContext());
  }

  /** Shows the step: from its kept artifact when the handler restores it, else made anew. */
  private void show(WizardStep step, IWizardView view, int direction)
  {
    Context cx = view.getWizardContext();
    WizardStep.IUiHandler ui = step.getUiHandler();
    StepArtifact kept = artifacts.get(step);
    boolean restored = kept != null &&
      (direction < 0 ? ui.restoreFromNext(kept, this, view, cx) : ui.restoreFromBack(kept, this, view, cx));
    artifacts.put(step, restored ? ui.updateStepArtifact(kept, this, view, cx) : ui.create(step, this, view, cx));
    path.add(step);
    boolean last = step.getNext(this) == null;
    view.update(BWizardButtonMode.make(path.size() > 1, !last, last, true));
  }

  private final WizardStep first;
  private final List<WizardStep> path = new ArrayList<>();
  private final java.util.Map<WizardStep, StepArtifact> artifacts = new java.util.IdentityHashMap<>();
  private final List<String> log = new ArrayList<>();
  private boolean finished;
  private boolean canceled;
}
