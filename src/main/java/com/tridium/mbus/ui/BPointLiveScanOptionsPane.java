/*
 * Builds a small options pane where the user sets a maximum number of concurrent reads and sees an
 * estimated worst-case scan time for that limit. An integer field editor sits between a wrapped
 * help label and a result label. Each edit fires the editor's setModified topic, which is linked
 * to the updatedScanLimit action and so reaches doUpdatedScanLimit. That method reads the limit
 * and posts a task to the background worker, which asks the device set by setDeviceRef for the
 * estimate. Until a device is set and the limit is non-zero, the result shows "???".
 */
package com.tridium.mbus.ui;

import com.tridium.basicdriver.util.BBasicWorker;
import com.tridium.mbus.BMbusDevice;
import com.tridium.mbus.utils.MbusToolkit;
import com.tridium.workbench.fieldeditors.BIntegerFE;

import javax.baja.data.BIDataValue;
import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLink;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;

public class BPointLiveScanOptionsPane
extends BEdgePane
{
  /*-
  class BPointLiveScanOptionsPane
  {
    properties
    {
      backgroundWorker : BBasicWorker
        default { [ new BBasicWorker() ] }
    }

    actions
    {
      updatedScanLimit()
    }
  }
   */

//region Property "backgroundWorker"

  /**
   * Slot for the {@code backgroundWorker} property.
   * @see #getBackgroundWorker
   * @see #setBackgroundWorker
   */
  public static final Property backgroundWorker = newProperty(0, new BBasicWorker(), null);

  /**
   * Get the {@code backgroundWorker} property.
   * @see #setBackgroundWorker
   */
  public BBasicWorker getBackgroundWorker() { return (BBasicWorker)get(backgroundWorker); }
  
  /**
   * Set the {@code backgroundWorker} property.
   * @see #getBackgroundWorker
   */
  public void setBackgroundWorker(BBasicWorker v) { set(backgroundWorker, v, null); }
  
  //endregion Property "backgroundWorker"

//region Action "updatedScanLimit"

  /**
   * Slot for the {@code updatedScanLimit} action.
   * @see #updatedScanLimit()
   */
  public static final Action updatedScanLimit = newAction(0, null);
  
  /**
   * Invoke the {@code updatedScanLimit} action.
   * @see #updatedScanLimit
   */
  public void updatedScanLimit() { invoke(updatedScanLimit, null, null); }

//endregion Action "updatedScanLimit"

//region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPointLiveScanOptionsPane.class);

//endregion Type

  public BPointLiveScanOptionsPane()
  {
    init();
  }
  
  private void init()
  {
    BGridPane coreItems = new BGridPane();
    coreItems.setColumnCount(2);
    coreItems.add(null, scanLimit);
    // Seeds the editor with 10 and applies the facets, so entries are limited to 0 to 1000 in a
    // five-character field.
    maxReadsFE.loadValue(BInteger.make(10), maxReadsFacets);
    coreItems.add("maxReadsFE", maxReadsFE);    
    // The link is kept so doUpdatedScanLimit can switch it off and on around its own read of the
    // editor.
    maxReadsSetModifiedLink = linkTo(maxReadsFE, BIntegerFE.setModified, updatedScanLimit);

    setTop(referToManual);
    setCenter(coreItems);
    setBottom(worstCaseScanTime);

    referToManual.setWordWrapEnabled(true);
  }

  public void started()
    throws Exception
  {        
    // Help text, relayout and the first estimate are deferred to a later UI pass. Both the label
    // and its parent are laid out again so the wrapped text gets its height.
    BWidget.invokeLater(new Runnable()
    {
      public void run()
      {
        referToManual.setText(MbusToolkit.getText("BPointDiscoveryModeSelectPane.referToManualForTelegramCount"));
        referToManual.relayoutSync();
        referToManual.getParentWidget().relayoutSync();
        doUpdatedScanLimit();
      }
    });
    
    super.started();
  }

  /**
   * A null or null-valued ord leaves any earlier device in place; with no device, the estimate
   * stays "???".
   */
  protected void setDeviceRef(BOrd deviceRefOrd)
  {
    if ((deviceRefOrd != null) && (deviceRefOrd.isNull() == false))
    {      
      deviceRef = (BMbusDevice)deviceRefOrd.get();
    } 
    
  }
  
  /**
   * Returns 0 whenever saveValue throws, so callers cannot tell an invalid entry from a real limit
   * of 0.
   */
  public int getMaximumReadsLimit()
  {
    try
    {
      return ((BInteger)maxReadsFE.saveValue()).getInt();
    }
    catch (Exception e)
    {
      return 0;
    }
    
  }
  
  /**
   * Only checks that the editor's current text can be saved; the value itself is discarded.
   */
  protected boolean validate()
  {
    try
    {
      maxReadsFE.saveValue();
      return true;
    }
    catch (Exception e)
    {
      // Deal with in caller here
      
      return false;
    }
    
  }

  public void doUpdatedScanLimit()
  {
    // Serialises updates so the link toggling and the posting order of estimate tasks stay
    // consistent between callers.
    synchronized (updateScanLimitTxtLock)
    {
      BInteger maxReadsValue = null;

      try
      {
        // With the link off, any setModified raised while reading the value cannot invoke
        // updatedScanLimit again.
        maxReadsSetModifiedLink.deactivate();
        maxReadsValue = (BInteger)maxReadsFE.saveValue();
        maxReadsSetModifiedLink.activate();
      }
      catch (Exception e)
      {
        // Reactivated on the failure path too, otherwise later edits would no longer refresh the
        // estimate.
        maxReadsSetModifiedLink.activate();
        
        getBackgroundWorker().post(new Runnable()
        {
          public void run()
          {
            worstCaseScanTime.setText(MbusToolkit.lex.getText("BPointDiscoveryModeSelectPane.worstCaseScanTime", new Object[] { "???" }));
          }
        });

        return;
      }

      // For example, a limit of 10 with a device set posts an estimate task; a limit of 0 or no
      // device falls through to "???".
      if ((maxReadsValue.getInt() != 0) && (deviceRef != null))
      {
        final BInteger maxReadsValueFinal = maxReadsValue;
      
        getBackgroundWorker().post(new Runnable()
        {
          public void run()
          {
            // Runs on the background worker, in posting order, so the device calculation does not
            // run on the caller's thread.
            BRelTime approxTimeExpected = deviceRef.calculateTimeForConcurrentReads(maxReadsValueFinal);      
            worstCaseScanTime.setText(MbusToolkit.lex.getText("BPointDiscoveryModeSelectPane.worstCaseScanTime", new Object[] { approxTimeExpected }));
          }
        });
      }
      else
      {
        // Queued behind any pending estimate so an older result cannot replace this text.
        getBackgroundWorker().post(new Runnable()
        {
          public void run()
          {
            worstCaseScanTime.setText(MbusToolkit.lex.getText("BPointDiscoveryModeSelectPane.worstCaseScanTime", new Object[] { "???" }));
          }
        });
      }

    }  
  }

  private Object updateScanLimitTxtLock = new Object();    
  private BLabel referToManual = new BLabel();          
  private BLabel scanLimit = new BLabel(MbusToolkit.getText("BPointDiscoveryModeSelectPane.scanLimitLabel"));  
  private BLabel worstCaseScanTime = new BLabel(MbusToolkit.lex.getText("BPointDiscoveryModeSelectPane.worstCaseScanTime", new Object[] { "???" }));
  /**
   * Range and width facets passed to the editor in init.
   */
  private BFacets maxReadsFacets = BFacets.make(new String[]{"min","max","fieldWidth"}, new BIDataValue[]{BInteger.make(0), BInteger.make(1000), BInteger.make(5)});
  private BIntegerFE maxReadsFE = new BIntegerFE();    
  /**
   * Assigned in init and used only by doUpdatedScanLimit.
   */
  private BLink maxReadsSetModifiedLink = null;
  private BMbusDevice deviceRef = null;

}
