package com.tridium.driverUpgrade.wizard;

import java.util.logging.Logger;

import javax.baja.gx.BImage;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.util.Lexicon;

/**
 * BUpgradeWizardStep is the base class used by all steps of
 * the wizard.
 */
public abstract class BUpgradeWizardStep
  extends BEdgePane
{


////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * @return the Workbench type for this wizard.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUpgradeWizardStep.class);

/////////////////////////////////////////////////////////////////
// Constructors
/////////////////////////////////////////////////////////////////
/**
* Creates a new UpgradeWizardStep
 */
  public BUpgradeWizardStep()
  {
  }

/**
* Creates a new UpgradeWizardStep
* @param wizardModel the wizard model associated with this wizard
 */
  public BUpgradeWizardStep(UpgradeWizardModel wizardModel)
  {
    this.wizardModel = wizardModel;
    // getSectionName and getStepName are called from this constructor, before the subclass
    // constructor runs. Overrides must therefore return constants and must not read subclass
    // fields.
    setTop(new BWizardHeader(getStepIcon(), LEX.getText("UpgradeWizard." + getSectionName() + ".sectionDesc"), LEX.get("UpgradeWizard." + getStepName() + ".desc", "")));
    // contentPane is created only by this constructor. The no-arg constructor leaves it null, so
    // setContent would fail on a step built that way.
    setCenter(new BBorderPane(contentPane = new BEdgePane(),5,10,4,10));
  }

/////////////////////////////////////////////////////////////////
// Accessors
/////////////////////////////////////////////////////////////////

/**
* @return the icon for this step
 */
  public final BImage getStepIcon()
  {
    // When the lexicon has no sectionIcon key for this section, the default 32-pixel wizard icon
    // is used.
    String iconOrd = LEX.get("UpgradeWizard."+getSectionName()+".sectionIcon", null);
    return iconOrd == null ? BImage.make(DEFAULT_ICON) : BImage.make(iconOrd);
  }

  /**
   * Get the filename portion of this page
   */
  public abstract String getStepName();

  /**
   * Get the section portion of this page
   */
  public abstract String getSectionName();

  /**
   * Implemented by steps that support being run from the action slot
   */
  public void checkMode() {}

/////////////////////////////////////////////////////////////////
// Content
/////////////////////////////////////////////////////////////////

  protected void setContent(BWidget content)
  {
    contentPane.setCenter(content);
    // The content and the pane are both relaid out, so replacing the content takes effect at once.
    content.relayout();
    contentPane.relayout();
  }

/////////////////////////////////////////////////////////////////
// Operations
/////////////////////////////////////////////////////////////////

  /**
   * @return true to allow wizard dilaog to prompt for cancel or false
   *   to completely cancelling the wizard without a prompt.  The default
   *   implementation returns true.
   */
  public boolean showCancelPrompt()
  {
    return true;
  }

  /**
   * Get the possible navigation actions.  Return an integer with any of
   * the following bit flags set:
   * <li>1: show [Back] button</li>
   * <li>2: show [Next] button</li>
   * <li>4: show [Finish] button</li>
   * @return the mode for this step
   */
  public int getMode()
  {
    // Example: with an unskipped prior step and no unskipped next step, the result is 1|4 = 5,
    // which is Back plus Finish.
    int result = 0;

    // find the prior step that is not skipped
    BUpgradeWizardStep step = priorStep;
    while(step != null && step.isSkipped()) step = step.priorStep;
    if (step != null) result = 1;

    // find the next step that is not skipped
    step = nextStep;
    while(step != null && step.isSkipped()) step = step.nextStep;
    if (step == null) result |= 4;
    else result |= 2;

    return result;
  }

  /**
   * enter() is called when this step is entered.
   */
  public void enter() {}

  /**
   * checkBack() is called before a [Back] operation.  If this step
   * prevents the back operation then return false to abort the operation.
   * Otherwise the back operation may be perform.  The default
   * implementation always returns true.
   */
  public boolean checkBack() { return true; }

  /**
   * checkNext() is called before a [Next] operation.  If this step
   * prevents the next operation then return false to abort the operation.
   * Otherwise the next operation may be perform.  The default
   * implementation always returns true.
   */
  public boolean checkNext() { return true; }

  /**
   * Wizard is doing a next, back or finish operation.  Clean up any
   * changes to the model, do validation, etc.  If this method returns
   * false then the operation is aborted.
   */
  public boolean exit(int op) { return true; }

  /**
   * Wizard is being cancelled, perform any clean-up needed.  If this
   * method returns false then the cancellation is aborted.
   */
  public boolean cancel() { return true; }

  /**
   * Check if this step is logically skipped.  This mechanism is used
   * to dynamically remove intermediate steps in the wizard with no side
   * effects.  The default implementation retruns false.
   */
  public boolean isSkipped() { return false; }

/////////////////////////////////////////////////////////////////
// Step Chain
/////////////////////////////////////////////////////////////////

  public void setStepAfterSection(BUpgradeWizardStep value)
  {
    // Links the last step of this section to the first step of the next section. lastStep defaults
    // to this step itself.
    this.stepAfterSection = value;
    lastStep.nextStep = value;
    // A null value ends the chain, so the step before it shows Finish.
    if (value != null) value.priorStep = lastStep;
  }

  public void setPriorStep(BUpgradeWizardStep value) { this.priorStep = value; }
  protected BUpgradeWizardStep priorStep = null;
  protected BUpgradeWizardStep nextStep = null;
  protected BUpgradeWizardStep lastStep = this;
  protected BUpgradeWizardStep stepAfterSection = null;


/////////////////////////////////////////////////////////////////
// Wizard Model
/////////////////////////////////////////////////////////////////
  public UpgradeWizardModel getWizardModel(){ return this.wizardModel; }
  protected UpgradeWizardModel wizardModel;

/////////////////////////////////////////////////////////////////
// Attributes
/////////////////////////////////////////////////////////////////

  public static final Lexicon LEX = Lexicon.make("driverUpgrade");
  public static final Logger LOG = Logger.getLogger("driverUpgrade");
  public static final BIcon DEFAULT_ICON = BIcon.make("module://icons/x32/wizard.png");
  private BEdgePane contentPane;
}
