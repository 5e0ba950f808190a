/*
 * Connects a StepModel to a Workbench wizard view by passing each wizard callback (init, back,
 * next, finish, cancel, deactivated, saveValue) to the model, with this object as the model's
 * view. The model then uses the IWidgetWizardView methods, which forward to the host view from
 * getView(), to swap the content and header widgets, read the context and base component, and
 * report errors. The model and the title are set once, at construction.
 */
package com.tridium.workbench.wizard.step;

import com.tridium.ui.wizard.step.BWizardButtonMode;
import com.tridium.ui.wizard.step.IWidgetWizardView;
import com.tridium.ui.wizard.step.StepModel;
import com.tridium.workbench.wizard.BWizardView;

import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;

/**
 * StepWizardViewModel is the IWidgetWizardView used by the StepModel to drive its views
 *
 */
public class StepWizardViewModel
   extends BWizardView.WizardViewModel
   implements IWidgetWizardView
{
   /**
    * Constructor that takes a StepModel that contains the wizard's starting step
    */
   public StepWizardViewModel(StepModel stepModel)
   {
      // The one-argument constructor uses an empty title.
      this(stepModel, "");
   }

   public StepWizardViewModel(StepModel stepModel, String title)
   {
      this.stepModel = stepModel;
      this.title = title;
   }

   public final StepModel getStepModel()
   {
      return stepModel;
   }

   public String getTitle()
   {
      return title;
   }

   public boolean isFinished()
   {
      return stepModel.isFinished();
   }

   ////////////////////////////////////////////////////////////////
   // WizardViewModel implementation
   ////////////////////////////////////////////////////////////////

   public void init()
   {
      stepModel.init(this);
   }

   public BObject saveValue(BObject value, Context cx)
   {
      // The incoming value is returned unchanged after the model finishes, so the value the wizard
      // view saves is not altered here.
      stepModel.finish(this);

      return value;
   }

   public void deactivated()
   {
      // since the model handles our navigation,
      // and the model may store state across
      // activate & deactivate of wizard,
      // the model decides whether we have actually
      // navigated away from our workflow
      //
      stepModel.deactivated(this);
   }

   public void back()
   {
      stepModel.back(this);
   }

   public void next()
   {
      stepModel.next(this);
   }

   public void finish()
   {
      stepModel.finish(this);
   }

   public void cancel()
   {
      // Confirm cancel if wizard is not finished
      if ((stepModel.isFinished() || BDialog.confirm(getView(), lex.getText("wizardView.confirmCancel")) != 8))
      {
         // Reached only when the model is already finished or the confirm dialog result is not 8;
         // the shell is refreshed only when the model's cancel returns true.
         if (stepModel.cancel(this))
         {
            // refresh the current view
            BWbShell shell = BWbShell.getWbShell(getView());
            // With no enclosing Workbench shell, the refresh is skipped.
            if (shell != null)
               shell.getRefreshCommand().invoke();
         }

      }
   }

   public void update(BWizardButtonMode mode)
   {
      super.update(mode);

      // Once the model is finished, the cancel button becomes a close button, but only when the
      // current mode allows cancelling.
      if (stepModel.isFinished() && mode.canCancel())
      {
         getView().convertCancelToClose();
      }
   }

   ////////////////////////////////////////////////////////////////
   // IView implementation
   ////////////////////////////////////////////////////////////////

   public final BWidget getOwner()
   {
      return getView();
   }

   ////////////////////////////////////////////////////////////////
   // IWidgetWizardView implementation
   ////////////////////////////////////////////////////////////////

   public void setWizardContent(BWidget widget)
   {
      getView().setWizardContent(widget);
   }

   public BWidget getWizardContent()
   {
      return getView().getWizardContent();
   }

   public void setWizardHeader(BWidget widget)
   {
      getView().setWizardHeader(widget);
   }

   public BWidget getWizardHeader()
   {
      return getView().getWizardHeader();
   }

   public Context getWizardContext()
   {
      return  getView().getCurrentContext();
   }

   public BComponent getBase()
   {
      // The cast expects a BComponent or null; on null, the shell's active ord target supplies the
      // base, and with no shell the result stays null.
      BComponent base = (BComponent)getView().getCurrentValue();
      if (base == null)
      {
         BWbShell shell = BWbShell.getWbShell(getView());

         if (shell != null)
         {
            base = shell.getActiveOrdTarget().getComponent();
         }
      }

      return base;
   }

///////////////////////////////////////////////////////////////
// Implementation
///////////////////////////////////////////////////////////////

   public void handleError(Throwable t)
   {
      getView().handleError(t);
   }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

   private StepModel stepModel;
   /**
    * The constructors always assign this, so the initializer has no lasting effect; the
    * two-argument constructor can set it to null.
    */
   private String title = "";

   /**
    * Texts such as the cancel confirmation come from BWizardView's lexicon.
    */
   private static final Lexicon lex = Lexicon.make(BWizardView.class);
}
