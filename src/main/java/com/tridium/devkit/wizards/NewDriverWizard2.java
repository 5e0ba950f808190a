/*
 * Runs a two-stage wizard. A selection page with two radio buttons comes first, and then control
 * passes to one of two sub-wizards. The selection field records which sub-wizard is active. Until
 * one is started, next reads the radio buttons. After that, next, back and finish all forward to
 * the active sub-wizard. init must run before next, because it resets selection and shows the
 * selection page.
 */
package com.tridium.devkit.wizards;

import javax.baja.gx.BImage;
import javax.baja.gx.Size;
import javax.baja.ui.BLabel;
import javax.baja.ui.BRadioButton;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.ToggleCommandGroup;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.wizard.BWizard;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.ui.wizard.WizardModel;
import javax.baja.workbench.BWbShell;

public class NewDriverWizard2 extends WizardModel
{
  public NewDriverWizard2()
  {
  }
  /**
   * Builds the model, which also builds its selection page, and opens it in a wizard on the given
   * shell.
   */
  public static void kickIt(BWbShell shell)
  {
    NewDriverWizard2 model = new NewDriverWizard2(shell);
    BWizard.open(shell, model);
  }

  /**
   * The selection page is built here because init later passes tab0 to update.
   */
  public NewDriverWizard2(BWbShell shell) // Constructor
  {
    this.shell = shell;
    buildSelectPane();
  }

  public Size getPreferredSizeOfSteps()
  {
    return new Size(490, 320);
  }

  /**
   * On the selection page (selection 0) back does nothing; otherwise the active sub-wizard handles
   * it.
   */
  public void back()
  {
    switch (selection)
    {
      case NDRIVER_DRIVER_WIZARD: ndriverWizard.back(); break;
      case VIDEO_DRIVER_WIZARD  : videoDriverWizard.back(); break;
      case NEITHER_WIZARD       : break;
      default:
        break;
    }
  }

  public String getTitle()
  {
    return lex.getText("NewDriverTool.title");
  }

  /**
   * Resetting selection to NEITHER_WIZARD makes the next call to next read the radio buttons
   * again.
   */
  public void init()
  {
    selection = 0;
    update(tab0, 2);
  }

  /**
   * Only a started sub-wizard can finish; with selection 0 this throws IllegalStateException.
   */
  public boolean finish()
  {
    switch (selection)
    {
      case NDRIVER_DRIVER_WIZARD: return ndriverWizard.finish();
      case VIDEO_DRIVER_WIZARD  : return videoDriverWizard.finish();
      default: throw new IllegalStateException("Finish button should not have been available!!!");
    }
  }

  /**
   * Trace: with the video button chosen, the first call creates the video sub-wizard if it is
   * null, binds it to this wizard, runs its init and sets selection to 2. Later calls go to
   * videoDriverWizard.next(). With neither button chosen, nothing happens.
   */
  public void next()
  {
    // once a sub-wizard is chosen, delegate to it; otherwise start the one picked by the radio buttons
    if (selection == VIDEO_DRIVER_WIZARD)
    {
      videoDriverWizard.next();
    }
    else if (selection == NDRIVER_DRIVER_WIZARD)
    {
      ndriverWizard.next();
    }
    else if (rbChooseVideoDriverWizard.isSelected())
    {
      if (videoDriverWizard == null)
        videoDriverWizard = new NewVideoDriverWizard(shell, this);
      videoDriverWizard.setWizard(getWizard());
      videoDriverWizard.init();
      selection = VIDEO_DRIVER_WIZARD;
    }
    else if (rbChooseNDriverWizard.isSelected())
    {
      if (ndriverWizard == null)
        ndriverWizard = new NewNDriverWizard(shell, this);
      ndriverWizard.setWizard(getWizard());
      ndriverWizard.init();
      selection = NDRIVER_DRIVER_WIZARD;
    }
    else return;
  }

  private void buildSelectPane()
  {
    tab0 = new BEdgePane();
    // The header pairs the shared banner and title with the bajaui step-one text.
    tab0.setTop(new BWizardHeader(banner, getTitle(), UiLexicon.bajaui().getText("wizard.step1")));

    BGridPane centerPaneForTab0 = new BGridPane(ONE_COLUMN);
    centerPaneForTab0.setHalign(BHalign.left);
    centerPaneForTab0.setValign(BValign.top);
    centerPaneForTab0.add("label?",new BLabel(lexChooseDriver));
    centerPaneForTab0.add("nDriverRb", rbChooseNDriverWizard);
    centerPaneForTab0.add("videoDriverRb", rbChooseVideoDriverWizard);

    tab0.setCenter(new BBorderPane(centerPaneForTab0, 10, 10, 10, 10));
  }

  BEdgePane tab0;

  static BImage banner = BImage.make("module://icons/x32/newModule.png");
  static final int ONE_COLUMN = 1;

  /**
   * Both radio buttons use this one group. next tests the video button before the NDriver button.
   */
  ToggleCommandGroup<ToggleCommand> chooseWizardGroup  = new ToggleCommandGroup();
  BRadioButton rbChooseNDriverWizard =new BRadioButton(chooseWizardGroup, lexChooseNDriver);
  BRadioButton rbChooseVideoDriverWizard =new BRadioButton(chooseWizardGroup, lexChooseVideoDriver);

  /**
   * Every static text below is looked up through the lexicon made for NewNDriverWizard.
   */
  static UiLexicon lex = UiLexicon.makeUiLexicon(NewNDriverWizard.class);
  static final String lexChooseDriver = lex.getText("eitherDriver.chooseDriver");
  static final String lexChooseVideoDriver = lex.getText("eitherDriver.chooseVideoDriver");
  static final String lexChooseNDriver = lex.getText("eitherDriver.chooseNDriver");

  /**
   * The step numbers are passed as decimal strings, so (2, 5) supplies "2" and "5" to the stepXofY
   * pattern.
   */
  public static final String lexStepXofY(int x, int y)
  {
    return lex.getText("NewDriverTool.stepXofY", new Object[] { Integer.toString(x), Integer.toString(y)});
  }

  int selection = 0;
  static final int NEITHER_WIZARD = 0;
  static final int NDRIVER_DRIVER_WIZARD = 1;
  static final int VIDEO_DRIVER_WIZARD = 2;
  /**
   * Sub-wizards are created lazily in next and kept, so a later init reuses the same instance.
   */
  NewVideoDriverWizard videoDriverWizard = null;
  NewNDriverWizard ndriverWizard = null;
  BWbShell shell;
  BWizardOptions opts = BWizardOptions.make();


}
