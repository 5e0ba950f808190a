package com.tridium.driverUpgrade.wizard;

import com.tridium.ui.util.LabelUtil;

import javax.baja.file.BDirectory;
import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BTextDropDown;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.list.BList;
import javax.baja.ui.pane.BGridPane;

/**
 * The Selection step of the wizard allows the user to
 * select a station from a dropdown.
 */
public class BSelectionStep
  extends BUpgradeWizardStep
{

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  /**
   * Action to slot that publishes the wizard mode
   */
  public static final Action checkMode = newAction(0, null);

  /**
   * Invoke this action to publish the current wizard mode
   */
  @Override
  public void checkMode()
  {
    // checkMode is run through the action slot instead of being called directly, so it ends up in
    // doCheckMode.
    invoke(checkMode, null, null);
  }

/////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * @return the Workbench type for this wizard.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSelectionStep.class);


/////////////////////////////////////////////////////////////////
// Constructors
/////////////////////////////////////////////////////////////////

/**
* Creates a new BSelectionStep.
* Used by the wizard infrastructure
*/
  public BSelectionStep()
  {
    // The no-arg constructor builds no content and leaves the wizard model null. It exists only
    // for type loading.
    super(null);
  }

/**
* Creates a new BSelectionStep
* @param wizardModel the wizard model associated with this wizard
 */
  public BSelectionStep(UpgradeWizardModel wizardModel)
  {
    super(wizardModel);

    // A two-column grid, so the label and the dropdown sit on one row.
    BGridPane ledgerPane = new BGridPane(2);
    ledgerPane.setHalign(BHalign.left);
    ledgerPane.setValign(BValign.top);
    ledgerPane.setColumnGap(10);
    ledgerPane.setRowGap(6);

    // Station select Dropdown
    ledgerPane.add(null, LabelUtil.makeLabel(LEX.getText("UpgradeWizard.select.select"),true));
    ledgerPane.add(null, stationDD = new BTextDropDown());
    setContent(ledgerPane);
  }

/////////////////////////////////////////////////////////////////
// BUpgradeWizardStep
/////////////////////////////////////////////////////////////////
  @Override
  public String getSectionName() { return "select"; }

  @Override
  public String getStepName() { return "select"; }

  @Override
  public void enter()
  {
    // The loading flag stops doCheckMode from publishing a mode while the dropdown is being
    // filled. The finally block clears it even if filling fails.
    loading = true;
    try
    {
      BDirectory[] stationDirs = getWizardModel().stationDirs;
      BList list = stationDD.getList();
      // The list is cleared before items are added, so entering the step again does not
      // append the station names again.
      list.getModel().removeAllItems();
      for(int i=0; i<stationDirs.length; ++i)
      {
        // fill dropdown with all station names to pick from
        list.getModel().addItem(stationDirs[i].getFileName().toString());
      }
      // This assumes there is at least one station directory; with none, getSelectedItem has
      // nothing to return.
      list.setSelectedIndex(0);
      stationDD.setText(list.getSelectedItem().toString());
    }
    finally { loading = false; }
    // Called after loading is cleared, so this call does publish the mode.
    checkMode();
  }

  @Override
  public boolean exit(int direction)
  {
    try
    {
      // set the selected station into the wizard model
      getWizardModel().selectedStation = stationDD.getList().getSelectedIndex();
      return true;
    }
    catch(Exception e) { return false; }
  }

  public void doCheckMode()
  {
    if (loading) return;
    // A mode of 3 is Back plus Next, using the bit flags described in BUpgradeWizardStep.getMode.
    mode = 3;
    getWizardModel().update(mode);
  }
/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////
  private BTextDropDown stationDD;
  private boolean loading = false;
  private int mode = 0;

/////////////////////////////////////////////////////////////////
// API
/////////////////////////////////////////////////////////////////
  public int getMode() { return mode; }
}
