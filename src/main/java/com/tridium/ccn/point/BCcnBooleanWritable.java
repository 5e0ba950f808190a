/*
 * Boolean writable point proxied to a CCN device, whose active, inactive and auto actions go
 * through the point's output proxy extension before the standard writable behaviour runs.
 * started() hides the actions that don't suit the proxy kind and relabels true and false with the
 * point's discrete texts. doActive and doInactive follow the same steps: wait for any display
 * change on the network, resolve the output proxy, compare station and device force levels, write
 * the force and mark a manual override. Removing a link, or calling doAuto, releases the device
 * force.
 */
package com.tridium.ccn.point;

import com.tridium.ccn.BCcnNetwork;
import com.tridium.ccn.tables.BCcnDataTable;
import com.tridium.ccn.tables.BCcnFidTable;
import com.tridium.ccn.tables.BCcnPicTable;
import com.tridium.ccn.tables.BCcnTable;
import com.tridium.ccn.util.CcnEnumsUtil;
import com.tridium.ccn.util.CcnRspPicPocUtil;

import javax.baja.control.BBooleanWritable;
import javax.baja.control.util.BOverride;
import javax.baja.log.Log;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLink;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Model to represent a point entity.
 */
public class BCcnBooleanWritable extends BBooleanWritable
{
  public static final Type TYPE = Sys.loadType(BCcnBooleanWritable.class);
  public Type getType() { return TYPE; }
  BCcnNetwork ccnNetwork;
  Log ccnPointsLog = Log.getLog("CCNPointsLog");
  Log ccnTimeLog = Log.getLog("CcnPerformanceLog");
  BCcnProxyExt outPutProxyExt;
  public void started()
    throws Exception
  {
    super.started();
    // Non-forcable proxies hide every override action, leaving only set; output proxies hide set
    // and the emergency actions, leaving active, inactive and auto.
    if( getProxyExt() instanceof BCcnNonForcableProxy ) {
     setFlags(getSlot("active"), Flags.HIDDEN);
     setFlags(getSlot("inactive"), Flags.HIDDEN);
     setFlags(getSlot("emergencyActive"), Flags.HIDDEN);
     setFlags(getSlot("emergencyInactive"), Flags.HIDDEN);
     setFlags(getSlot("emergencyAuto"), Flags.HIDDEN);
     setFlags(getSlot("auto"), Flags.HIDDEN);
    } else if(getProxyExt() instanceof BCcnOutputProxy) {
     setFlags(getSlot("set"), Flags.HIDDEN);
     setFlags(getSlot("emergencyActive"), Flags.HIDDEN);
     setFlags(getSlot("emergencyInactive"), Flags.HIDDEN);
     setFlags(getSlot("emergencyAuto"), Flags.HIDDEN);
    }
    String activeText = "";
    String inActiveText  = "";
    // Both labels are looked up from the same discrete text offset, and the proxy must be a
    // BCcnProxyExt or the cast throws ClassCastException.
    activeText = CcnRspPicPocUtil.getActiveText(((BCcnProxyExt)getProxyExt()).getDiscreteTextOffset());
    inActiveText = CcnRspPicPocUtil.getInActiveText(((BCcnProxyExt)getProxyExt()).getDiscreteTextOffset());
    // keep the default facets when either discrete text is blank ($20)
    if ( !inActiveText.equalsIgnoreCase("$20") && !activeText.equalsIgnoreCase("$20") )
    {
      this.setFacets(BFacets.makeBoolean(activeText, inActiveText));
    }
  }
  @Override
  public void stopped() throws Exception {
    super.stopped();
  }
 /**
  * Accepts only a PIC, data or FID table as the direct parent; any other parent throws the
  * localized drop error, so true is the only value ever returned.
  */
 public boolean isParentLegal( BComponent parent )
  throws LocalizableRuntimeException
  {
    boolean bParentLegal = false;
    boolean bMandatePicTable = false;
    boolean bMandateDataTable = false;
    boolean bMandateFidTable = false;
    bMandatePicTable = parent instanceof BCcnPicTable;
    bMandateDataTable = parent instanceof BCcnDataTable;
    bMandateFidTable = parent instanceof BCcnFidTable;
    if (bMandatePicTable || bMandateDataTable || bMandateFidTable)
    {
      bParentLegal = true;
    }
    else
    {
      throw new LocalizableRuntimeException("ccn","CcnProxy.Drop");
    }

    return bParentLegal;
  }

  @Override
  public void removed(Property property, BValue value, Context context) {
      // Only link removals act here: the force is released when the point has an output or FID
      // output proxy, and any other removed value is just printed.
      if( value instanceof BLink) {
         if(getProxyExt() instanceof BCcnOutputProxy) {
           outPutProxyExt =  (BCcnOutputProxy)getProxyExt();
         } else if(getProxyExt() instanceof BCcnFidOutputProxy){
           outPutProxyExt =  (BCcnFidOutputProxy)getProxyExt();
         }
         else {
           outPutProxyExt = null;
         }
        if (outPutProxyExt != null) {
        releaseForce(outPutProxyExt);
       }
     }
     else {
        System.out.println("removed call back in else condition::" +value.toString());
     }
  }
  /***
   * Releases the force on the device by returning the point to auto.
   * @param outPutProxyExt  proxy extension
   */
  public void releaseForce(BCcnProxyExt outPutProxyExt) {
         ((BCcnOutputProxy)outPutProxyExt).autoValue((BCcnOutputProxy)outPutProxyExt, true);
   }
    private boolean changingDisplay = false;
    BCcnTable table = null;
    /*
    Forces the point active on the device, when the current force levels
    allow a supervisor override.
    */
    @Override
    public void doActive(BOverride v) {

      ccnPointsLog.trace("====================doOverride START=========");
        // The network is read from the proxy extension on every call, so the wait below sees the
        // current display state.
        ccnNetwork = ((BCcnProxyExt)getProxyExt()).getCcnNetwork();
        // The start time is taken before the wait, so the logged duration includes any time spent
        // waiting for a display change.
        long startTime = BAbsTime.now().getMillis();
        while(ccnNetwork.isChangingDisplay() || changingDisplay)
        {
         // wait for any display change to finish
         continue;
        }
        // The proxy kind decides whether the force reaches the device; the chosen proxy is kept in
        // the outPutProxyExt field, which removed also sets.
        if(getProxyExt() instanceof BCcnOutputProxy) {
          outPutProxyExt =  (BCcnOutputProxy)getProxyExt();
        } else if(getProxyExt() instanceof BCcnFidOutputProxy){
            outPutProxyExt =  (BCcnFidOutputProxy)getProxyExt();
        }
        else {
          // Any other proxy kind is overridden on the station only.
          outPutProxyExt = null;
          super.doActive(v);
          return;
        }
       int devForcelevel = 0;
       // The proxy's force level text is mapped to a number that is checked against the device
       // thresholds below.
       devForcelevel = CcnEnumsUtil.setProperForceLevelForEntry(outPutProxyExt.getForceLevel());
       // The station force level is the text after '@' in the status, so a status ending in '@ 8'
       // gives 8; with no '@', indexOf returns -1, the whole text is parsed, and the failed parse
       // falls back to 0.
       String strLevel = (String)this.getStatusValue().toString();
       String subStr = strLevel.substring(strLevel.indexOf("@")+1).trim();
       int dataType = outPutProxyExt.getPointDataType();
       boolean outValue = true;
       int ioutValue = 0;
       if(outPutProxyExt.isDiscrete() && ((dataType == 1) || (dataType == 9) || (dataType == 2)))
       {
         outValue = true;
       }
       ioutValue = outValue ? 1:0;
       int fwForceLevel = 0;
       boolean isFromLink = false;
       try   {
          fwForceLevel = Integer.parseInt(subStr);
      }  catch (NumberFormatException e) {
         fwForceLevel = 0;
      }
         ccnPointsLog.trace("doOverride::fwForceLevel" + fwForceLevel);
         // A force is written only when the station level is 0 or at least 8 and the device level
         // is 0 or at least 4; for example, station 8 with device 3 skips the write, yet the local
         // super.doActive below still runs.
         if((( fwForceLevel == 0) || (fwForceLevel >= 8)) && ((devForcelevel == 0) || (devForcelevel>=4))) {
           outPutProxyExt.writeForceValue(ioutValue, false, (BStatusValue)outPutProxyExt.get("Out"));
           ((BCcnOutputProxy)outPutProxyExt).setIsmanualOverride(true);
         }
         long endTime = BAbsTime.now().getMillis();
         ccnTimeLog.trace("Time taken to activate a new value  for point-->"+outPutProxyExt.getFieldName()+"is"+(endTime - startTime)+"milli seconds");
        if(outValue){
            super.doActive(v);
         }
    }

  /*
  Forces the point inactive on the device, when the current force levels
  allow a supervisor override.
  */
  @Override
    public void doInactive(BOverride v) {
      ccnPointsLog.trace("doInactive invoked in BooleanWritable....");
      // The network is refetched so the wait checks the current display state, as in doActive.
      ccnNetwork = ((BCcnProxyExt)getProxyExt()).getCcnNetwork();

      long startTime = BAbsTime.now().getMillis();
      while(ccnNetwork.isChangingDisplay() || changingDisplay)
      {
        // wait for any display change to finish
        continue;
      }

      if(getProxyExt() instanceof BCcnOutputProxy) {
        outPutProxyExt =  (BCcnOutputProxy)getProxyExt();
      } else if(getProxyExt() instanceof BCcnFidOutputProxy){
        outPutProxyExt =  (BCcnFidOutputProxy)getProxyExt();
      }
      else {
        outPutProxyExt = null;
        super.doInactive(v);
        return;
      }

      int devForcelevel = 0;
      devForcelevel = CcnEnumsUtil.setProperForceLevelForEntry(outPutProxyExt.getForceLevel());
      // Same parsing as doActive: the text after '@' becomes the station force level, or 0 when it
      // is not a number.
      String strLevel = (String)this.getStatusValue().toString();
      String subStr = strLevel.substring(strLevel.indexOf("@")+1).trim();
      int dataType = outPutProxyExt.getPointDataType();
      boolean outValue = false;
      int ioutValue = 0;
      if(outPutProxyExt.isDiscrete() && ((dataType == 1) || (dataType == 9) || (dataType == 2)))    {
         outValue = false;
      }
      ioutValue = outValue ? 0:0;
      int fwForceLevel = 0;
      try   {
         fwForceLevel = Integer.parseInt(subStr);
      }
      catch (NumberFormatException e) {
         fwForceLevel = 0;
      }

      // Same gate as doActive: the write happens only when both levels allow an override, and the
      // proxy's current Out value is passed along with the forced value.
      if((( fwForceLevel == 0) || (fwForceLevel >= 8)) && ((devForcelevel == 0) || (devForcelevel>=4))) {
         outPutProxyExt.writeForceValue(ioutValue, false, (BStatusValue)outPutProxyExt.get("Out"));
         ((BCcnOutputProxy)outPutProxyExt).setIsmanualOverride(true);
      }
      long endTime = BAbsTime.now().getMillis();
      ccnTimeLog.trace("Time taken to activate a new value  for point-->"+outPutProxyExt.getFieldName()+"is"+(endTime - startTime)+"milli seconds");
      if(!outValue)  {
         super.doInactive(v);
      }
   }
  /*
  Releases the device force when its force level allows it, then
  returns the point to auto.
  */
    @Override
    public void doAuto() {
      // Other proxy kinds make auto local only.
      if (!(this.getProxyExt() instanceof BCcnOutputProxy)) { super.doAuto(); return; }
      BCcnOutputProxy outPutProxyExt = (BCcnOutputProxy)this.getProxyExt();
      int devForcelevel = CcnEnumsUtil.setProperForceLevelForEntry(outPutProxyExt.getForceLevel());
      // With device level 0, 4 or 7, the force is released and the proxy's force level is reset to
      // a single space; other levels leave the device forced, but super.doAuto runs in every case,
      // so the station returns to auto.
      if((devForcelevel == 0) || (devForcelevel == 4) || (devForcelevel == 7)) {
        outPutProxyExt.autoValue(outPutProxyExt,false);
        outPutProxyExt.setForceLevel(" ");
      }
      super.doAuto();
    }
}
