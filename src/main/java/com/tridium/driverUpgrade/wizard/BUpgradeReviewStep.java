/*
 * Builds the review page of the upgrade wizard, which lists what finishing the wizard will do
 * without doing any of it. The constructor lays out a header above, two fixed text lines below and
 * a scrolling indent pane in the centre. Each call to enter refills that pane from the wizard
 * model: first the upgrades, then the install scenario's items, with core distributions shown
 * before other modules. getMode depends on whether enter found anything to upgrade or install, so
 * it is only meaningful after enter has run.
 */
package com.tridium.driverUpgrade.wizard;

import com.tridium.install.InstallScenario;
import com.tridium.install.installable.BDistribution;
import com.tridium.install.installable.BInstallable;
import com.tridium.platform.ui.util.BBox;
import com.tridium.platform.ui.util.BIndentPane;
import com.tridium.ui.theme.Theme;

import javax.baja.gx.BImage;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;

/**
 * BUpgradeReviewStep shows what will happen when the wizard
 * completes. It does not actually perform the task.
 */
public class BUpgradeReviewStep
  extends BUpgradeWizardStep
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * @return the Workbench type for this wizard.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUpgradeReviewStep.class);

/////////////////////////////////////////////////////////////////
// Constructors
/////////////////////////////////////////////////////////////////

/**
* Creates a new BUpgradeReviewStep
 */
  public BUpgradeReviewStep()
  {
  }

/**
* Creates a new BUpgradeReviewStep
* @param wizardModel the wizard model associated with this wizard
 */
  public BUpgradeReviewStep(UpgradeWizardModel wizardModel)
  {
    super(wizardModel);

    BGridPane topGp = new BGridPane(1);
    topGp.setHalign(BHalign.left);
    topGp.setValign(BValign.top);
    topGp.setRowGap(6);

    topGp.add(null, new BBox(0,5));

    topGp.add(null, new BLabel(LEX.getText("UpgradeWizard.review.header")));

    topGp.add(null, new BBox(0,5));

    BGridPane botGp = new BGridPane(1);
    botGp.setHalign(BHalign.left);
    botGp.setValign(BValign.top);
    botGp.setRowGap(6);

    botGp.add(null, new BBox(0,5));
    botGp.add(null, new BLabel(LEX.getText("UpgradeWizard.review.line2")));
    botGp.add(null, new BBox(0,5));
    botGp.add(null, new BLabel(LEX.getText("UpgradeWizard.review.line3")));
    botGp.add(null, new BBox(0,5));

    ip = new BIndentPane();

    // The indent pane sits in a scroll pane so that a long list of upgrades and installs stays
    // reachable; the viewport takes the theme's control background.
    BScrollPane sp = new BScrollPane(ip);
    sp.setViewportBackground(Theme.scrollPane().getControlBackground());


    // The header grid goes on top with border padding, the two text lines at the bottom, and the
    // scrolling review list fills the centre.
    BEdgePane ep = new BEdgePane(new BBorderPane(topGp, 0,0,10,0), botGp, null, null, sp);
    setContent(ep);
  }

  @Override
  public String getSectionName() { return "review"; }

  @Override
  public String getStepName() { return "review"; }

  @Override
  public int getMode() {
    // hasInstalls is only set by enter, so before the first entry this always returns 6; it
    // returns 2 once enter has found at least one upgrade or installable.
    if (!hasInstalls) return 6;
    return 2;
  }
  @Override
  public void enter()
  {
    // list all the upgrades
    String[] nets = (String[])getWizardModel().upgrades.trim();
    // hasInstalls and the pane are reset on each entry, so the review reflects the current selection.
    hasInstalls = false;
    ip.clear();
    // The upgrade section, with its heading and indented names, appears only when there is at
    // least one upgrade; this also marks the page as having work to do.
    if (nets.length > 0)
    {
      hasInstalls = true;
      nl();
      output(LEX.getText("UpgradeWizard.review.upgrade.top"));
      indent();
      for(int i=0; i<nets.length; ++i) output(nets[i]);
      unindent();
    }

    nl();
    InstallScenario solution = getWizardModel().solution;


    // Every installable in the scenario also sets hasInstalls, so an install-only run still counts
    // as having work.
    BInstallable[] ina = solution.getToInstall();
    if (ina.length > 0)
    {
      hasInstalls = true;
      //Install Core
      output(LEX.getText("UpgradeWizard.review.install.core"));
      indent();
      // The array is walked twice, once for BDistribution entries and once for everything else, so
      // core distributions are always listed above modules whatever their order in the array.
      for (int i = 0; i < ina.length; i++)
      {
        BInstallable inst = ina[i];
        if (inst instanceof BDistribution)
        {
          output(new BLabel(BImage.make(inst.getIcon()), inst.toString()));
        }
      }
      unindent();

      nl();
      output(LEX.getText("UpgradeWizard.review.install.modules"));
      indent();
      for (int i = 0; i < ina.length; i++)
      {
        BInstallable inst = ina[i];
        if (!(inst instanceof BDistribution))
        {
          output(new BLabel(BImage.make(inst.getIcon()), inst.toString()));
        }
      }

      unindent();
    }
    else{
      // Reached whenever the scenario has nothing to install, even if upgrades were listed above.
      output(LEX.getText("UpgradeWizard.review.noinstall1"));
      nl();
      output(LEX.getText("UpgradeWizard.review.noinstall2"));
    }
  }


/////////////////////////////////////////////////////////////////
// Utility
/////////////////////////////////////////////////////////////////


  private void indent() { ip.indent(); }

  /**
   * Each indent must be paired with an unindent, otherwise later output would stay nested one
   * level too deep.
   */
  private void unindent() { ip.unindent(); }

  private void output(String s) { ip.add(s); }

  private void output(BWidget w) { ip.add(w); }

  /**
   * Adds a 5-high spacer as a blank line between sections.
   */
  private void nl() { ip.add(new BBox(0,5)); }

/////////////////////////////////////////////////////////////////
// Attributes
/////////////////////////////////////////////////////////////////
  private BIndentPane ip = null;
  private boolean hasInstalls = false;
}
