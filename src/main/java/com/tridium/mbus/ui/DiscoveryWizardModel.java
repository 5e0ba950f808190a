package com.tridium.mbus.ui;

import com.tridium.mbus.jobs.BMbusTxRxProfile;
import com.tridium.mbus.types.BMbusPrimaryAddressRange;
import com.tridium.mbus.types.BMbusSecondaryAddressFilters;
import com.tridium.mbus.utils.MbusToolkit;

import javax.baja.gx.BImage;
import javax.baja.sys.BVector;
import javax.baja.ui.BDialog;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.ui.wizard.WizardModel;

/**
 * Wizard model that steps through up to four pages: discovery mode (1), baud-rate range (2),
 * address range or secondary-address filters (3) and comm speed (4). Every page is shown in one
 * shared banner pane, and checkStep swaps its content and text to match the current step. The mode
 * and comm-speed panes receive this model as their listener, so a change in either redraws the
 * current page.
 */
class DiscoveryWizardModel
  extends WizardModel
  implements BDiscoveryModeSelectPane.DiscoveryModeListener, BDiscoveryCommSpeedSelectPane.DiscoveryCommSpeedListener
{
  public String getTitle()
  {
    return(MbusToolkit.getText("DiscoveryWizard.title"));
  }

  /**
   * Builds the panes and hands each one this model as its listener, then loads the current range
   * and filters into their editors so they open showing those values. checkStep then shows step 1.
   * Call this before next, back or finish, because modeSelectPane stays null until init runs.
   */
  public void init()
  {
    modeSelectPane = new BDiscoveryModeSelectPane(this);
    commSpeedSelectPane = new BDiscoveryCommSpeedSelectPane(this);
    scanBaudRate = new BAddressAndBaudRateRange();
    addressStep.loadValue(range);
    secondaryAddressInfo.loadValue(filters);
    secondaryDirectAddressInfo.loadValue(filters);
    checkStep();

  }

  // without baud rate selection the baud rate step (2) is skipped
  public void next()
  {
    // With baud selection, single-device discovery goes 1 → 2 → 4 and skips address step 3, while
    // other modes go 1 → 2 → 3. A step above 4 falls into checkStep's default case and leaves the
    // page unchanged.
    if(baudRateSelectable) {
      if(isSingleDeviceDiscover() && step == 2) step = 4;
      else step++;
    }
    else {
        // Without baud selection, step 1 jumps to 4 for single-device discovery and to 3 for every
        // other mode.
        if(step == 1) step = (isSingleDeviceDiscover()?4:3);
        else step++;
      }
    checkStep();
  }

  /**
   * Mirrors next so each page returns to the page that led to it. With baud selection,
   * single-device goes 4 → 2. Without it, single-device goes 4 → 1 and step 3 goes back to 1.
   */
  public void back()
  {
    if(baudRateSelectable) {
      if(isSingleDeviceDiscover() && step == 4) step = 2;
      else step--;
    }
    else {
        if(isSingleDeviceDiscover() && step == 4) step = 1;
        else if (step == 3) step = 1;
             else step--;

      }
    checkStep();
  }

  /**
   * Saves the editor that matches the selected mode into its shared value object, range or
   * filters. It returns true only if that save succeeds. A failed save shows an error dialog and
   * returns false, so the wizard stays open. The result is also kept in finished for isFinished.
   */
  public boolean finish()
  {
    boolean res = false;
    if (modeSelectPane.isAddressDiscover())
    {
      try
      {
        addressStep.saveValue(range, null);
        res = true;
      }
      catch(Exception e)
      {
        try
        {
          // Showing the dialog can fail too. That second error is only traced, and only when
          // tracing is on, so res stays false.
          BDialog.error(this.getWizard(), "Error", e.getMessage(), e);
        }
        catch (Exception e1)
        {
          if (MbusToolkit.isTraceOn()) MbusToolkit.trace(
            "Error attempting to show exception dialog",e1);
        }
      }
    }
    else if(modeSelectPane.isSecondaryDiscover())
        {
          try
          {
            secondaryAddressInfo.saveValue(filters, null);
            res = true;
          }
          catch(Exception e)
          {
            try
            {
              BDialog.error(this.getWizard(), "Error", e.getMessage(), e);
            }
            catch (Exception e1)
            {
              if (MbusToolkit.isTraceOn()) MbusToolkit.trace(
                  "Error attempting to show exception dialog",e1);
            }
          }
        }
        else if(modeSelectPane.isSecondaryAddressSetupDiscover())
            {
              try
              {
                // The editor is marked modified before its known address is written into the same
                // filters object used by the filter-based mode.
                secondaryDirectAddressInfo.setModified();
                secondaryDirectAddressInfo.saveValue(filters, null);
                res = true;
              }
              catch(Exception e)
              {
                try
                {
                  BDialog.error(this.getWizard(), "Error", e.getMessage(), e);
                }
                catch (Exception e1)
                {
                  if (MbusToolkit.isTraceOn()) MbusToolkit.trace(
                      "Error attempting to show exception dialog",e1);
                }
              }
            }
      else if (modeSelectPane.isSingleDeviceDiscover())
        {
          int response;
          // For single-device discovery nothing is saved. Finishing depends only on the dialog
          // returning 4, and any other response leaves res false.
          response = BDialog.open(this.getWizard(), 
                                  MbusToolkit.getText("DiscoveryWizard.discovery"),
                                  MbusToolkit.getText("DiscoveryWizard.singleDisconnection"),
                                  12);
          if (response == 4)
            res = true;
        }
        else if (modeSelectPane.isScanDeviceDatabaseDiscover() || modeSelectPane.isSecondaryDiscover())
              res = true;

    finished = res;
    return(res);
  }

  /**
   * Chooses the widget, title, description and flags for the current step and passes them to
   * setBannerWidget. The flags on some steps depend on the selected mode, so this also runs
   * whenever the mode or speed changes.
   */
  private void checkStep()
  {
    int flags;
    switch(step)
    {
      case 1:
        // The mode page's flags vary with the mode: 4 for device-database scan, 2 otherwise.
        flags = (modeSelectPane.isScanDeviceDatabaseDiscover()?4:2);
        setBannerWidget(modeSelectPane, MbusToolkit.getText("DiscoveryWizard.discoveryMode"), 
                        MbusToolkit.getText("DiscoveryWizard.discoveryModeSelect"), flags);
        break;
      case 2:
        // Single-device discovery uses 6 and other modes use 2, each ORed with 1 below. This gives
        // 1|6 = 7 or 1|2 = 3.
        int completeFlags = (modeSelectPane.isSingleDeviceDiscover()?6:2);
        setBannerWidget(scanBaudRate, MbusToolkit.getText("DiscoveryWizard.baudRateTitle"), 
                        MbusToolkit.getText("DiscoveryWizard.baudRateSelect"), 1|completeFlags);
        break;
      case 3:
        // Shows the editor that matches the mode: secondary filters, a known secondary address, or
        // the primary address range for any other mode.
        if(modeSelectPane.isSecondaryDiscover()) setBannerWidget(secondaryAddressInfo, MbusToolkit.getText("DiscoveryWizard.addressFiltersTitle"), 
                                                                 MbusToolkit.getText("DiscoveryWizard.AddressFilterRequest"), 7);
        else if(modeSelectPane.isSecondaryAddressSetupDiscover()) setBannerWidget(secondaryDirectAddressInfo, MbusToolkit.getText("DiscoveryWizard.secondaryAddressTitle"), 
                                                                 MbusToolkit.getText("DiscoveryWizard.SecondaryAddressFilterRequest"), 7);
             else setBannerWidget(addressStep, MbusToolkit.getText("DiscoveryWizard.addressRange"), 
                                  MbusToolkit.getText("DiscoveryWizard.deviceAddressRange"), 7);
        break;
      case 4:
        setBannerWidget(commSpeedSelectPane, MbusToolkit.getText("DiscoveryWizard.commSpeedTitle"), 
                        MbusToolkit.getText("DiscoveryWizard.commSpeedSetup"), 5);
        break;
      default:
        break;
    }
  }
  private void setBannerWidget(BWidget w, String title, String description, int flags)
  {
    // Only the border's content and the header text change between steps, then update redraws the
    // same bannerPane with the given flags.
    bannerBorder.setContent(w);
    banner.setTitle(title);
    banner.setDescription(description);
    update(bannerPane, flags);
  }
///////////////////////////////////////////////////////////////////////////
////    Discovery Page Selection Callback Methods
///////////////////////////////////////////////////////////////////////////
  public void modeChanged() { checkStep(); }

  /**
   * Called by the comm-speed pane. Rerunning checkStep refreshes the current page and its flags.
   */
  public void speedChanged() { checkStep(); }
///////////////////////////////////////////////////////////////////////////
////    Discovery Data Access Methods
///////////////////////////////////////////////////////////////////////////
/**
 * 
 * @return boolean
 */
  boolean isSingleDeviceDiscover() { return(modeSelectPane.isSingleDeviceDiscover()); }

/**
 * 
 * @return boolean
 */
  boolean isScanDeviceDatabaseDiscover() { return(modeSelectPane.isScanDeviceDatabaseDiscover()); }
/**
 * 
 * @return boolean
 */
  boolean isAddressDiscover() { return(modeSelectPane.isAddressDiscover()); }
/**
 * 
 * @return boolean
 */
  boolean isFinished() { return(finished); }
/**
 * 
 * @return BMbusPrimaryAddressRange
 */
  BMbusPrimaryAddressRange getRange() { return(range); }

/**
 * 
 * @return BVector
 */
  BVector getSelectedBaudRatesVector()
  {
    // Delegates to the baud-rate pane, which is null until init has run.
    return(scanBaudRate.getSelectedBaudRates());
  }
  
/**
 * 
 * @return BMbusTxRxProfile
 */
  public BMbusTxRxProfile getTxRxProfile()
  {
    // Reads the profile straight from the comm-speed pane, so the value reflects the pane's
    // current selection.
    return(commSpeedSelectPane.getTxRxProfile());
  }
  /**
  *
  * @return boolean
  */
 boolean getMultipleRecords() {
   return(multipleRecords);}

/**
 * 
 * @return boolean
 */
  boolean isSecondaryDiscover() { return(modeSelectPane.isSecondaryDiscover()); }

   /**
    * 
    * @return boolean
    */
   boolean isSpecificSecondaryAddressDiscover() { return(modeSelectPane.isSecondaryAddressSetupDiscover()); }
  /**
 * 
 * @return filters BMbusSecondaryAddressFilters
 */
  BMbusSecondaryAddressFilters getFilters() { return(filters); }

  /**
   * Current page number, 1 to 4. It starts at mode selection and is changed only by next and back.
   */
  private int step = 1;

  /**
   * Static, so every model instance shares one header image.
   */
  private static final BImage bannerImg = BImage.make("module://icons/x32/wizard.png");
  private BWizardHeader banner = new BWizardHeader(bannerImg, "", "");
  private BBorderPane bannerBorder = new BBorderPane(new BNullWidget(), 10, 10, 10, 10);
  /**
   * A single pane combining the header and the bordered content, reused for every step.
   */
  private BEdgePane bannerPane = new BEdgePane(banner, null, null, null, bannerBorder);
  private boolean finished = false;
  private boolean multipleRecords = false;
  private BGridPane primaryAddRangePane = new BGridPane();
  /**
   * Value object that addressStep loads from in init and saves into in finish. Callers read it
   * through getRange after the wizard finishes.
   */
  private BMbusPrimaryAddressRange  range = new BMbusPrimaryAddressRange();
  private BMbusPrimaryAddressRangeFE addressStep = new BMbusPrimaryAddressRangeFE();
  private BAddressAndBaudRateRange scanBaudRate;
  private BDiscoveryModeSelectPane modeSelectPane = null;
  private BDiscoveryCommSpeedSelectPane commSpeedSelectPane = null;
  /**
   * Shared by both secondary editors, so whichever secondary mode finishes last leaves its values
   * here for getFilters.
   */
  private BMbusSecondaryAddressFilters filters = new BMbusSecondaryAddressFilters();
  private BMbusSecondaryAddressFE secondaryAddressInfo = new BMbusSecondaryAddressFE();
  private BMbusSecondaryKnownAddressFE secondaryDirectAddressInfo = new BMbusSecondaryKnownAddressFE();

  /**
   * Defaults to true. next and back read it on every call, so set it before the user starts
   * navigating.
   */
  boolean baudRateSelectable = true;
  public void setBaudSelectable(boolean newstate){
      baudRateSelectable = newstate;
  }

}
