package com.tridium.workbench.wizard.step;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.baja.nre.annotations.AgentOn;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.workbench.view.BWbView;

import com.tridium.ui.wizard.step.StepModel;
import com.tridium.ui.wizard.step.WizardStep;
import com.tridium.workbench.wizard.BWizardView;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A wizard step shows the component's workbench view and saves it when the wizard finishes. */
class StepWizardViewModelTest
{
  public static class BWizTarget extends BComponent
  {
    public static final Property count = newProperty(0, 0, null);
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BWizTarget.class);
  }

  /** The view the registry finds on the target: saving it counts up, unless told to fail. */
  @AgentOn(types = "workbench:WizTarget")
  public static class BWizTargetView extends BWbView
  {
    protected void doLoadValue(BObject value, Context cx)
    {
      if (failLoad) throw new IllegalStateException("cannot load");
    }

    protected BObject doSaveValue(BObject value, Context cx) throws Exception
    {
      BWizTarget t = (BWizTarget)value;
      if (fail) throw new IllegalStateException("cannot save");
      t.setInt(BWizTarget.count, t.getInt(BWizTarget.count) + 1, null);
      return t;
    }
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BWizTargetView.class);
  }
  static boolean fail, failLoad;

  @AfterEach
  void cleanUp()
  {
    if (Sys.getStation().get("wizTarget") != null) Sys.getStation().remove("wizTarget");
    fail = false;
    failLoad = false;
  }

  @Test
  void stepShowsTheViewAndFinishSavesIt()
  {
    BWizTarget target = new BWizTarget();
    Sys.getStation().add("wizTarget", target);
    StepModel model = new StepModel(new WizardStep(new WbViewUiHandler(target), WbViewUiHandler.commit));
    StepWizardViewModel vm = new StepWizardViewModel(model, "Wizard");
    BWizardView view = new BWizardView(vm);
    view.loadValue(target);
    assertTrue(vm.getWizardContent() instanceof BWizTargetView, view.toTreeString());
    assertEquals(target, vm.getBase());

    // a commit that fails leaves the wizard open and shows the error
    fail = true;
    int[] errors = { 0 };
    java.util.function.ToIntFunction<BDialog> old = BDialog.responder;
    BDialog.responder = d -> { errors[0]++; return BDialog.OK; };
    try { vm.finish(); }
    finally { BDialog.responder = old; }
    assertFalse(vm.isFinished());
    assertEquals(1, errors[0]);
    assertEquals(0, target.getInt(BWizTarget.count));

    fail = false;
    vm.finish();
    assertTrue(vm.isFinished());
    assertEquals(1, target.getInt(BWizTarget.count));
  }

  @Test
  void finishSkipsAViewThatFailedToLoad()
  {
    BWizTarget target = new BWizTarget();
    Sys.getStation().add("wizTarget", target);
    StepWizardViewModel vm = new StepWizardViewModel(new StepModel(new WizardStep(new WbViewUiHandler(target), WbViewUiHandler.commit)), "Wizard");
    failLoad = true;
    new BWizardView(vm).loadValue(target);
    vm.finish();
    assertTrue(vm.isFinished());
    assertEquals(0, target.getInt(BWizTarget.count), "the unloaded view is not saved");
  }
}
