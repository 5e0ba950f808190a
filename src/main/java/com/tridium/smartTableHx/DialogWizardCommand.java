package com.tridium.smartTableHx;

import javax.baja.gx.BImage;
import javax.baja.hx.BHxView;
import javax.baja.hx.Command;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.BComplex;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.baja.util.LexiconModule;

public abstract class DialogWizardCommand
  extends SmartCommand
{
  public DialogWizardCommand(BHxView view)
  {
    super(view);
    // makeSteps runs during the superclass constructor chain, before subclass fields are
    // initialised, so it must not depend on them.
    steps = makeSteps();
  }

  /** @deprecated LexiconModule should be used instead of Lexicon (ie use class/module of your command) - use other constructor */
  @Deprecated
  public DialogWizardCommand(BHxView view, Lexicon lex)
  {
    super(view, lex);
    steps = makeSteps();
  }
  public DialogWizardCommand(BHxView view, LexiconModule lexModule)
  {
    super(view, lexModule);
    steps = makeSteps();
  }

  public abstract Step[] makeSteps();

  public abstract String getFirstStepName(HxOp op);

  public final Step[] getStepNames()
  {
    return steps;
  }

  public final Step getStep(String name, HxOp op)
  {
    // A null name yields null, but an unknown name throws, so callers must pass a name that is
    // null or one that makeSteps produced.
    if (name == null)
      return null;

    for (int i = 0; i < steps.length; i++)
    {
      if (name.equals(steps[i].getName(op)))
        return steps[i];
    }

    throw new IllegalStateException("Step not Found:" + name);
  }

  /**
   * Override this if you have any steps to process...
   */
  public boolean process(HxOp op)
    throws Exception
  {
    for(int i=0; i<steps.length; ++i)
    {
      // Processing stops at the first step that reports it handled the request.
      if(steps[i].process(op))
        return true;
    }
    return false;
  }

  public void handle(HxOp op)
    throws Exception
  {
    String currentStepForm = getCurrentStep(op);
    String nextStepForm = getNextStep(op);
    handle(currentStepForm, nextStepForm, op);
  }

  public void handle(String currentStepForm, String nextStepForm, HxOp op)
    throws Exception
  {
    if(currentStepForm == null)
    {
      // With no current step posted in the form, the wizard starts at the first step and ignores
      // any posted next step.
      nextStepForm = getFirstStepName(op);
    }
    else
    {
      Step step = getStep(currentStepForm, op);
      String result = step.handle(op);
      if(result != null) // the current step may redirect to another step
        nextStepForm = result;
    }

    if (nextStepForm != null)
    {
      // open the next step, or handle it directly and continue with the step it returns
      Step step = getStep(nextStepForm, op);
      // A step that needs no user input is handled at once, and the step it returns is then
      // treated as the current step. This chain recurses until a step opens a dialog or returns
      // null.
      if(step.requiresOpen(op))
      {
        step.open(op);
      }
      else
      {
        String newNextStep = step.handle(op);
        if(newNextStep != null)
        {
          handle(newNextStep, null, op);
        }
      }
    }
  }

  public static interface ChoiceRenderer
  {
    String getValue(Object choice, HxOp op);
    String getDisplayName(Object choice, HxOp op);
    BImage getIcon(Object choice, HxOp op);
  }

  /**
   * Write a table of choices to the user, with the choices as selected radiobuttons
   * or checkbox, depending on the multiselect.
   * @param  comment   Optional text to display at top of table.
   * @param  formName  Name of form element containing choices.
   */
  public static void writeChoices(Object[] choices, String comment, boolean multiSelect, String formName, HxOp op)
    throws Exception
  {
    writeChoices(choices, comment, multiSelect, formName, null, op);
  }

  /**
   * Write a table of choices to the user, with the choices as selected radiobuttons
   * or checkbox, depending on the multiselect.
   * @param  comment   Optional text to display at top of table.
   * @param  formName  Name of form element containing choices.
   */
  public static void writeChoices(Object[] choices, String comment, boolean multiSelect, String formName, ChoiceRenderer renderer, HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    out.w("<table>");
    if (comment != null)
    {
      out.w("<tr><td colspan='2'>");
      out.w("<b>").safe(comment).w("</b>");
      out.w("</td></tr>");
    }
    // In single-select mode the first radio button is pre-checked, so a choice is always
    // submitted; checkboxes start unchecked.
    boolean first = !multiSelect;
    for (int i = 0; i < choices.length; i++)
    {
      // A choice of an unrecognised kind, with no renderer, is written with an empty value and
      // name.
      String value       = "";
      String displayName = "";
      BImage icon        = null;
      if (renderer != null)
      {
        value       = renderer.getValue(choices[i], op);
        displayName = renderer.getDisplayName(choices[i], op);
        icon        = renderer.getIcon(choices[i], op);
      }
      else if (choices[i] instanceof Step)
      {
        value = ((Step)choices[i]).getName(op);
        displayName = ((Step)choices[i]).getDisplayName(op);
        icon = ((Step)choices[i]).getIcon(op);
      }
      else if (choices[i] instanceof BComplex)
      {
        value = ((BComplex)choices[i]).getName();
        displayName = ((BComplex)choices[i]).getDisplayName(op);
      }
      else if (choices[i] instanceof Type)
      {
        value = ((Type)choices[i]).toString();
        displayName = ((Type)choices[i]).getDisplayName(op);
      }

      out.w("<tr><td>");
      if (multiSelect)
        out.w("<input type='checkbox' name='").safe(op.scope(formName+"-"+value)).w("'");
      else
        out.w("<input type='radio' name='").w(op.scope(formName)).w("' value='").safe(value).w("'");
      if (first)
      {
        out.w(" checked");
        first = false;
      }
      out.w("/>");

      if (icon != null)
      {
        HxUtil.makeImageJS(icon, null, null, null, op);
        out.w("&nbsp;");
      }

      out.safe(displayName);
      out.w("</td></tr>");
    }
    out.w("</table>");
  }

  public static String getCurrentStep(HxOp op)
  {
    return op.getFormValue("step");
  }

  public static String getNextStep(HxOp op)
  {
    return op.getFormValue("nextStep");
  }

  public static void writeStep(String stepName, HxOp op)
    throws Exception
  {
    op.getHtmlWriter();
    // The step name goes into the form as "step", and getCurrentStep reads it back on the next
    // post to route the request to this step.
    BHxSmartTableView.writeFormValue("step",    stepName, op);
  }

///////////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////////

  protected Step[] steps;

///////////////////////////////////////////////////////////////////////////////
// Steps
///////////////////////////////////////////////////////////////////////////////

  public abstract class Step
    extends DynamicDialog
  {
    public Step(String name, Command handler)
    {
      super(name, handler);
    }

    public String getName(HxOp op)
    {
      // The step's name is its dialog title string, and this is what getStep compares against.
      return super.getTitle(op);
    }

    public boolean requiresOpen(HxOp op)
      throws Exception
    {
      return true;
    }

    /**
     * Handle the step data returned from the user.
     * Return the name of the next step, or null if no more steps.
     */
    public String handle(HxOp op)
      throws Exception
    {
      return null;
    }

    public void write(HxOp op) throws Exception
    {
      writeStep(getName(op), op);
      super.write(op);
    }

    public String getLexName(HxOp op)
    {
      return getName(op);
    }

    protected String getTitle(HxOp op)
    {
      // A lexicon entry ending in ".title" overrides the title; otherwise the ".label" display
      // name is used.
      String title = lexModule.get(getLexName(op) + ".title", op);
      if(title != null)
        return title;

      return getDisplayName(op);
    }

    public String getDisplayName(HxOp op)
    {
      return lexModule.getText(getLexName(op) + ".label", op);
    }

    public BImage getIcon(HxOp op)
    {
      return BImage.make(lexModule.getText(getLexName(op) + ".icon", op));
    }
  }
}
