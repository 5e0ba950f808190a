package com.tridium.workbench.wizard.step;

import com.tridium.ui.Binder;
import com.tridium.ui.wizard.step.CannotCommitException;
import com.tridium.ui.wizard.step.ICommitLog;
import com.tridium.ui.wizard.step.IWidgetWizardView;
import com.tridium.ui.wizard.step.IWizardView;
import com.tridium.ui.wizard.step.StepArtifact;
import com.tridium.ui.wizard.step.StepModel;
import com.tridium.ui.wizard.step.WizardStep;
import com.tridium.workbench.shell.BErrorPanel;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.agent.BAbstractPxView;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.ViewQuery;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.ui.BDialog;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.px.BWbPxView;
import javax.baja.workbench.view.BWbView;

/**
 * Wizard step UI handler that wraps a Workbench view.
 * 
 *
 */
public final class WbViewUiHandler
   implements WizardStep.IUiHandler
{
   /**
    * Construct a WbViewUiHandler from the specified OrdTarget.
    * 
    * @param target is an OrdTarget that refers to the component the Workbench view is managing
    */
   public WbViewUiHandler(OrdTarget target)
   {
      this.target = target;
   }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

   /**
    * Construct a WbViewUiHandler from the Workbench ord and base Object that can resolve
    * to a Workbench view.
    * 
    * @param workbenchOrd the Workbench ord (can include a view resolution)
    * @param base is the base object that the ord will be resolved against to locate the view
    */
   public WbViewUiHandler(BOrd workbenchOrd, BObject base)
   {
      this(workbenchOrd.resolve(base));
   }

   /**
    * Construct a WbViewUiHandler from the specified component.  Use the nav-ord to resolve
    * a Workbench view to manage data for the component.
    */
   public WbViewUiHandler(BComponent comp)
   {
      this(comp.getNavOrd().resolve());
   }

////////////////////////////////////////
// IUiHandler Implementation
////////////////////////////////////////

   public StepArtifact create(WizardStep slr, StepModel model, IWizardView view, Context cx)
   {
      IWidgetWizardView wview = (IWidgetWizardView) view;

      BWbView wbView = null;

      try
      {
         // Lease component containing view
         BComponent c = target.getComponent();
         c.lease();

         // Find all Workbench views and Px views available on the component
         AgentList viewInfos = c.getAgents().filter(viewFilter);
         String id = null;
         ViewQuery vq = target.getViewQuery();
         if (vq != null)
            id = vq.getViewId();

         // Pick the default view if no id in ord, otherwise the view with that id
         AgentInfo viewInfo = null;
         // A view id of null with no views available falls through to get(null), and a null
         // viewInfo then fails in getInstance and is handled by the catch below.
         if ((id == null) && viewInfos.size() > 0)
            viewInfo = viewInfos.getDefault();
         else
            viewInfo = viewInfos.get(id);

         // Pick the correct view to load and load it
         BObject viewOb = viewInfo.getInstance();

         // Handle both WbView and PxView
         if (viewOb instanceof BWbView)
            wbView = (BWbView)viewOb;
         else if (viewOb instanceof BAbstractPxView)
            wbView = new BWbPxView((BAbstractPxView)viewOb);
         else
            throw new LocalizableRuntimeException("bajaui","errorPanel.notWbView");

         // The view is placed into the wizard before the framework callbacks so it is already
         // parented when it initializes and activates.
         wview.setWizardContent(wbView);

         // framework callbacks: initializing, activate, loading
         wbView.fw(401);
         wbView.activated();
         wbView.fw(403);

         // The load order is initializing, activated, loading, then loadValue; a load error
         // recorded by the view is rethrown so it reaches the same error panel as any other
         // failure.
         wbView.loadValue(target.get(), cx);
         if (wbView.getLoadError() != null)
            throw wbView.getLoadError();
         else
         {
            wbView.prime();
            // framework callback returning the view's binder
            Binder b = (Binder) wbView.fw(302);
            // A view may have no binder, so starting one is optional.
            if (b != null)
               b.start(target, cx);
         }
      }
      catch (Throwable t)
      {
         // Trap errors in model loading and show full error dialog
         wbView = null;

         BWbShell shell = BWbShell.getWbShell(wview.getOwner());

         // Without a shell there is no error panel to show, so the failure is only written to the
         // console and the step keeps its previous content.
         if (shell != null)
         {
            String msg = t.getMessage();
            // Some throwables carry no message; a generic error title is used so the panel still
            // has text.
            if (msg == null)
               msg = BDialog.TITLE_ERROR;
            wview.setWizardContent(new BErrorPanel(shell, msg, target.getOrd(), t));
         }
         else
         {
            System.out.println("Error loading Workbench View in Wizard: " + target.getOrd() + "...");
            t.printStackTrace();
         }
      }

      // An artifact is returned even on failure; its view is null on any failure, which the
      // commit checks for.
      return new WbViewStepArtifact(slr, target, wbView);
   }

   public void detach(StepArtifact artifact, StepModel model, IWizardView view, Context cx)
   {
      IWidgetWizardView wview = (IWidgetWizardView) view;

      BWidget w;

      // Tell the view to deactivate and unload.
      if ((w = wview.getWizardContent()) instanceof BWbView)
      {
         BWbView wbView = (BWbView) w;

         // stop the binder if the view has one
         if (wbView.fw(302) != null)
            wbView.fw(402);
         wbView.deactivated();
      }

      // Content is always cleared, even when it was an error panel rather than a Workbench view.
      wview.setWizardContent(new BNullWidget());
   }

   /**
    * The incoming artifact is reused as is and no restore is done from next or back, so moving
    * back to this step goes through create again.
    */
   public StepArtifact updateStepArtifact(StepArtifact incoming, StepModel model, IWizardView view, Context cx) { return incoming; }
   public boolean restoreFromNext(StepArtifact incoming, StepModel model, IWizardView view, Context cx)  { return false; }
   public boolean restoreFromBack(StepArtifact incoming, StepModel model, IWizardView view, Context cx)  { return false; }

////////////////////////////////////////////////////////////////
// Accessors
////////////////////////////////////////////////////////////////

   /**
    * Get the OrdTarget.
    */
   public OrdTarget getTarget()
   {
      return target;
   }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

   private OrdTarget target;

////////////////////////////////////////////////////////////////
// StepArtifact
////////////////////////////////////////////////////////////////

   public static final class WbViewStepArtifact extends StepArtifact
   {
      /**
       * Private so that only create builds these artifacts; wbView may be null when loading
       * failed.
       */
      private WbViewStepArtifact(WizardStep slr, OrdTarget target, BWbView wbView)
      {
         super(slr);

         this.target = target;
         this.wbView = wbView;
      }

      public BWbView getWbView()
      {
         return wbView;
      }

      public OrdTarget getTarget()
      {
         return target;
      }

      private OrdTarget target;
      private BWbView wbView;
   }

////////////////////////////////////////////////////////////////
// Class Globals
////////////////////////////////////////////////////////////////

   /**
    * Filter used to find all Wb views or PxViews (from AbstractPxView) since 
    * these style of views are hosted in the Workbench shell.
    */
   private static final AgentFilter viewFilter = AgentFilter.or(AgentFilter.is(BWbView.TYPE), 
                                                                AgentFilter.is(BAbstractPxView.TYPE));

////////////////////////////////////////////////////////////////
// Commit
////////////////////////////////////////////////////////////////

   public static final WizardStep.ICommit commit = new WbViewCommit();

   private static final class WbViewCommit implements WizardStep.ICommit
   {
     public void commit(StepArtifact artifact, StepModel model, IWizardView view, ICommitLog commitLog, Context cx)
        throws CannotCommitException
     {
        try
        {
           final WbViewStepArtifact wArtifact = (WbViewStepArtifact) artifact;
           // A step whose view failed to load has nothing to save and commits silently.
           if (wArtifact.getWbView() != null)
           {
              wArtifact.getWbView().saveValue();
           }
        }
        catch(Exception e)
        {
           System.out.println("Error in saving WbViewCommit...");
           e.printStackTrace();

           // Any failure while saving is wrapped so the step model sees a single commit failure
           // type.
           throw new CannotCommitException(e);
        }
     }
   }
}
