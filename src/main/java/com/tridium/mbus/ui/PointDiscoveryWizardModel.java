/*
 * Runs a point-discovery wizard in which step 0 chooses the discovery mode and step 1 sets
 * live-scan limits. next and back only change currentStep, and checkStep then loads that step's
 * pane into one banner layout. finish checks the live-scan limits when that mode is chosen and
 * sets the flag read by isUserFinished. getPointDiscoverOptions then turns the limits pane into
 * options.
 */
package com.tridium.mbus.ui;

import com.tridium.mbus.actionArgSets.BLivePointSearchDiscoverOptions;
import com.tridium.mbus.utils.MbusToolkit;

import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.ui.BDialog;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.ui.wizard.WizardModel;

class PointDiscoveryWizardModel extends WizardModel
  implements BPointDiscoveryModeSelectPane.DiscoveryModeListener
{
  /**
   * Must be called before init, because init hands currentDevice to the live-scan pane when that
   * pane is created.
   */
  public void setDevice(BOrd deviceOrd)
   {
    currentDevice = deviceOrd;
  }
  
  public String getTitle()
  {
    return(MbusToolkit.getText("PointDiscoveryWizard.title"));
  }

  public void init()
  {
    // This model is passed as the mode listener, so a mode change calls checkStep through
    // modeChanged.
    pointDiscoveryModeSelectPane = new BPointDiscoveryModeSelectPane(this);
    liveScanLimitsPane = new BPointLiveScanOptionsPane();
    this.liveScanLimitsPane.setDeviceRef(currentDevice);
    checkStep();
  }

  public void next()
  {
    // No bounds are checked here; checkStep handles only steps 0 and 1, so any other value leaves
    // the banner unchanged.
    currentStep++;
    checkStep();
  }

  public void back()
  {
    currentStep--;
    checkStep();
  }

  public boolean finish()
  {
    // Limits are validated only for a live scan; on failure an error is shown, false is returned,
    // and userCompleted stays false.
    if (isLivePointScan())
    {
      if (!liveScanLimitsPane.validate())
      {
        BDialog.error(this.getWizard(), MbusToolkit.getText("PointDiscoveryWizard.scanLimitCorrectionReq"));
        return false;
      }
    }
    
    userCompleted = true;
    return true;
  }

  private void checkStep()
  {
    switch(currentStep)
    {
      // The flags depend on the mode, 4 for a database scan and 6 otherwise, and modeChanged
      // re-runs this so the flags follow the selection.
      case 0:
        {
          // show the discovery type selector pane
          int modelFlags = (isDatabasePointScan()? 4 : 6);
          setBannerWidget(pointDiscoveryModeSelectPane, MbusToolkit.getText("PointDiscoveryWizard.discoveryMode"), 
                          MbusToolkit.getText("PointDiscoveryWizard.discoveryPointModeSelect"), modelFlags);
          break;
        }
        
      case 1:
        {
          // show the live point scan limits setting dialog
          int modelFlags = 5;
          setBannerWidget(liveScanLimitsPane, MbusToolkit.getText("PointDiscoveryWizard.scanLimitSetup"), 
                          MbusToolkit.getText("PointDiscoveryWizard.scanLimitSetupDesc"), modelFlags);
          break;
        }
    }
  }
  /**
   * Both steps reuse one layout: the widget replaces the border content, the header text changes,
   * and update receives bannerPane with the given flags.
   */
  private void setBannerWidget(BWidget w, String title, String description, int flags)
  {
    bannerBorder.setContent(w);
    banner.setTitle(title);
    banner.setDescription(description);
    update(bannerPane, flags);
  }
  
  ///////////////////////////////////////////////////////////////////////////
  ////    Completion Callback Methods
  ///////////////////////////////////////////////////////////////////////////
  public boolean isUserFinished() { return userCompleted; }
  public boolean isDatabasePointScan() {
    return pointDiscoveryModeSelectPane.isScanDatabaseDiscover();
  }
  public boolean isLivePointScan()
  {
    return pointDiscoveryModeSelectPane.isScanLiveDeviceDiscover();
  }
  
  /**
   * Builds a new options object on each call and sets only the maximum sequential reads from the
   * limits pane; init must have run first.
   */
  public BLivePointSearchDiscoverOptions getPointDiscoverOptions()
  {
    BLivePointSearchDiscoverOptions discoveryOpts = new BLivePointSearchDiscoverOptions();
    discoveryOpts.setMaxSequentialReads(liveScanLimitsPane.getMaximumReadsLimit());
    return discoveryOpts;
  }

  ///////////////////////////////////////////////////////////////////////////
  ////    Discovery Page Selection Callback Methods
  ///////////////////////////////////////////////////////////////////////////
  public void modeChanged() { checkStep(); }

  private static final BImage bannerImg = BImage.make("module://icons/x32/wizard.png");
  //  the banner properties
  private BWizardHeader banner = new BWizardHeader(bannerImg, "", "");
  private BBorderPane bannerBorder = new BBorderPane(new BNullWidget(), 10, 10, 10, 10);
  private BEdgePane bannerPane = new BEdgePane(banner, null, null, null, bannerBorder);
  //  current step
  private int currentStep = 0;
  
  //  the user left the wizard while it was in the last state
  private boolean userCompleted = false;
  //  the mode selector
  private BPointDiscoveryModeSelectPane pointDiscoveryModeSelectPane = null;
  private BPointLiveScanOptionsPane liveScanLimitsPane = null;
  
  /**
   * Read only in init, so changing it afterwards does not reach the limits pane.
   */
  protected BOrd currentDevice = null;
}
