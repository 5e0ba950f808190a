/*
 * Enum writable point proxied to a CCN device, built the same way as the boolean writable.
 * started() hides the actions that don't suit the proxy kind and builds a two-entry range from the
 * point's discrete texts. doOverride waits for any network display change, writes the chosen
 * ordinal as a force through the output proxy when the station and device force levels allow it,
 * then applies the override locally. doAuto reuses the proxy that doOverride left in the
 * outPutProxyExt field, and getTable finds and caches the nearest table ancestor.
 */
package com.tridium.ccn.point;

import com.tridium.ccn.BCcnDevice;
import com.tridium.ccn.BCcnNetwork;
import com.tridium.ccn.tables.BCcnDataTable;
import com.tridium.ccn.tables.BCcnFidTable;
import com.tridium.ccn.tables.BCcnPicTable;
import com.tridium.ccn.tables.BCcnTable;
import com.tridium.ccn.util.CcnEnumsUtil;
import com.tridium.ccn.util.CcnRspPicPocUtil;

import javax.baja.control.BEnumWritable;
import javax.baja.control.util.BEnumOverride;
import javax.baja.log.Log;
import javax.baja.naming.SlotPath;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLink;
import javax.baja.sys.Flags;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Model to represent an enum point entity.
 */
public class BCcnEnumWritable extends BEnumWritable
{
  public static final Type TYPE = Sys.loadType(BCcnEnumWritable.class);

  public Type getType() { return TYPE; }

  /*
  Hides the actions that do not apply to the proxy kind and builds the
  enum range from the point's discrete texts.
  */
  public void started()
    throws Exception
  {
    super.started();
      // Non-forcable proxies hide every override action, leaving only set; output proxies hide set
      // and the emergency actions.
      if( getProxyExt() instanceof BCcnNonForcableProxy ) {
        setFlags(getSlot("override"), Flags.HIDDEN);
        setFlags(getSlot("auto"), Flags.HIDDEN);
        setFlags(getSlot("emergencyOverride"), Flags.HIDDEN);
        setFlags(getSlot("emergencyAuto"), Flags.HIDDEN);
      } else if(getProxyExt() instanceof BCcnOutputProxy) {
        setFlags(getSlot("set"), Flags.HIDDEN);
        setFlags(getSlot("emergencyOverride"), Flags.HIDDEN);
        setFlags(getSlot("emergencyAuto"), Flags.HIDDEN);
      }
    String activeText = "";
    String inActiveText  = "";
    // The texts are slot-path escaped before they become range tags, and BEnumRange.make numbers
    // them in array order, so the active text gets ordinal 0 and the inactive text ordinal 1.
    activeText = SlotPath.escape(CcnRspPicPocUtil.getActiveText(((BCcnProxyExt)getProxyExt()).getDiscreteTextOffset()));
    inActiveText = SlotPath.escape(CcnRspPicPocUtil.getInActiveText(((BCcnProxyExt)getProxyExt()).getDiscreteTextOffset()));
    String strArray[] = new String[]{activeText,inActiveText};
    // keep the default facets when either discrete text is blank ($20)
    if ( !inActiveText.equalsIgnoreCase("$20") && !activeText.equalsIgnoreCase("$20") )
    {
      this.setFacets(BFacets.makeEnum(BEnumRange.make(strArray)));
    }

  }
 /**
  * Same rule as the boolean point: only a PIC, data or FID table parent is accepted, and any other
  * parent throws the localized drop error.
  */
 public boolean isParentLegal( BComponent parent )
  throws LocalizableRuntimeException {
    boolean bParentLegal = false;
    boolean bMandatePicTable = false;
    boolean bMandateDataTable = false;
    boolean bMandateFidTable = false;
    bMandatePicTable = parent instanceof BCcnPicTable;
    bMandateDataTable = parent instanceof BCcnDataTable;
    bMandateFidTable = parent instanceof BCcnFidTable;
    if (bMandatePicTable || bMandateDataTable || bMandateFidTable)   {
      bParentLegal = true;
    }
    else  {
      throw new LocalizableRuntimeException("ccn","CcnProxy.Drop");
    }

    return bParentLegal;
  }
  @Override
  public void stopped() throws Exception {
    super.stopped();
  }
  /*
  Forces the selected value on the device, when the current force levels
  allow a supervisor override.
  */
  @Override
  public void doOverride(BEnumOverride v) {
    ccnPointsLog.trace("doOverride invoked in EnumWritable....");
        // The network is read from the proxy on each call, and the loop below blocks until neither
        // it nor this point reports a display change.
        ccnNetwork = ((BCcnProxyExt)getProxyExt()).getCcnNetwork();
        while(ccnNetwork.isChangingDisplay() || changingDisplay)
        {
          // wait for any display change to finish
          continue;
        }
        // Only output and FID output proxies push the force to the device; any other proxy gets a
        // local override only and leaves the field null.
        if(getProxyExt() instanceof BCcnOutputProxy) {
          outPutProxyExt =  (BCcnOutputProxy)getProxyExt();
      } else if(getProxyExt() instanceof BCcnFidOutputProxy){
        outPutProxyExt =  (BCcnFidOutputProxy)getProxyExt();
      }
      else {
        outPutProxyExt = null;
        super.doOverride(v);
        return;
      }
        ccnPointsLog.trace("Proxy is::"+ outPutProxyExt);
        BLink[]  links =  outPutProxyExt.getParentPoint().getLinks();
        int link = links == null ? 0 : links.length;
        int devForcelevel = 0;
        devForcelevel = CcnEnumsUtil.setProperForceLevelForEntry(outPutProxyExt.getForceLevel());
        String strLevel = (String)this.getStatusValue().toString();
        // The station force level is the text after '@' in the status, or 0 when that text is not
        // a number.
        String subStr = strLevel.substring(strLevel.indexOf("@")+1).trim();
        int dataType = 0;
        dataType = outPutProxyExt.getPointDataType();
        int outValue = 0;
        // The chosen ordinal is written only for discrete points of the listed data types; for any
        // other point the forced value stays 0, so selecting ordinal 1 still writes 0.
        if(outPutProxyExt.isDiscrete() && ((dataType == 1) || (dataType == 9) || (dataType == 2)))    {
            outValue = v.getValue().getOrdinal();
          ccnPointsLog.trace("Out value is ::"+ outValue);
        }
        int fwForceLevel = 0;
        boolean isFromLink = false;
        try   {
           fwForceLevel = Integer.parseInt(subStr);
       }  catch (NumberFormatException e) {
          fwForceLevel = 0;
       }
          // The device is forced only when the station level is 0 or at least 8 and the device
          // level is 0 or at least 4; super.doOverride runs either way.
          if((( fwForceLevel == 0) || (fwForceLevel >= 8)) && ((devForcelevel == 0) || (devForcelevel>=4))) {
            outPutProxyExt.writeForceValue(outValue, false, (BStatusValue)outPutProxyExt.get("Out"));
            ((BCcnOutputProxy)outPutProxyExt).setIsmanualOverride(true);
          }
          super.doOverride(v);
  }

   /*
  Returns the point to auto, then releases the device force when its
  force level allows it.
  */

  @Override public void doAuto()    {
        // The local auto happens first; the device release follows only when a proxy is known,
        // either one kept from an earlier override or the current output proxy.
        super.doAuto();
        if (outPutProxyExt == null && getProxyExt() instanceof BCcnOutputProxy) {
          outPutProxyExt = (BCcnOutputProxy)getProxyExt();
        }
        if (outPutProxyExt == null) {
          return;
        }
        int devForcelevel = 0;
        devForcelevel = CcnEnumsUtil.setProperForceLevelForEntry(outPutProxyExt.getForceLevel());
        // Device level 0, 4 or 8 releases the force; unlike the boolean point, the proxy's force
        // level text is not reset here.
        if((devForcelevel == 0) || (devForcelevel == 4) || (devForcelevel == 8)) {
          outPutProxyExt.autoValue(outPutProxyExt,false);
        }
  }

  public BCcnTable getTable()
  {

    // The first PIC, data or FID table found up the parent chain is cached; when none is found the
    // result stays null and the walk repeats on the next call.
    if( table == null )
    {
      BComplex c = getParent();

      while( c != null )
       {
        if( c instanceof BCcnPicTable || c instanceof BCcnDataTable || c instanceof BCcnFidTable)
        {
             table = (BCcnTable)c;
             break;

        } else{
          c = c.getParent();
        }
      }
    }
     return table;
  }

   BCcnTable table = null;
   BCcnNetwork ccnNetwork;
   BCcnDevice ccnDevice;
   String activeText = "";
   String inActiveText  = "";
  private boolean changingDisplay = false;
  BCcnProxyExt outPutProxyExt;
  Log ccnPointsLog = Log.getLog("CCNPointsLog");
}
