/*
 * Writable string point for CCN tables that hides or locks command slots based on its proxy
 * extension, and sends override and auto actions on to CCN output proxies. An override on an
 * output proxy writes a forced value to the device only when both the station priority level and
 * the device force level allow it, then applies the override locally. Auto releases the device
 * force only for some device force levels. Removing a link releases the force on an output proxy,
 * and getTable finds and caches the enclosing table as the proxy extension does.
 */
package com.tridium.ccn.point;

import com.tridium.ccn.BCcnDevice;
import com.tridium.ccn.BCcnNetwork;
import com.tridium.ccn.tables.BCcnDataTable;
import com.tridium.ccn.tables.BCcnFidTable;
import com.tridium.ccn.tables.BCcnPicTable;
import com.tridium.ccn.tables.BCcnTable;
import com.tridium.ccn.util.CcnEnumsUtil;

import javax.baja.control.BStringWritable;
import javax.baja.control.util.BStringOverride;
import javax.baja.log.Log;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BCcnStringWritable extends BStringWritable
{
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BCcnStringWritable.class);

  public void started()
    throws Exception
  {
    super.started();
    // Non-forceable proxies get flag value 4 on override, auto and both emergency actions. Output
    // proxies get it on set and the two emergency actions instead.
    if ((getProxyExt() instanceof BCcnNonForcableProxy))
    {
      setFlags(getSlot("override"), 4);
      setFlags(getSlot("auto"), 4);
      setFlags(getSlot("emergencyOverride"), 4);
      setFlags(getSlot("emergencyAuto"), 4);
    }
    else if ((getProxyExt() instanceof BCcnOutputProxy))
    {
      setFlags(getSlot("set"), 4);
      setFlags(getSlot("emergencyOverride"), 4);
      setFlags(getSlot("emergencyAuto"), 4);
    }
  }

  /**
   * Only the direct parent is checked here, unlike the proxy extension, which accepts a table
   * anywhere in the parentage.
   */
  public boolean isParentLegal(BComponent parent)
    throws LocalizableRuntimeException
  {
    if (((parent instanceof BCcnPicTable)) || ((parent instanceof BCcnDataTable)) || ((parent instanceof BCcnFidTable)))
    {
      return true;
    }

    throw new LocalizableRuntimeException("ccn", "CcnProxy.Drop");
  }

  public void stopped()
    throws Exception
  {
    super.stopped();
  }

  public void removed(Property property, BValue oldValue, Context context)
  {
    // Only removal of a link releases the device force, and only when the proxy is an output or
    // FID output proxy. Other removed values are just printed to standard output.
    if ((oldValue instanceof BLink))
    {
      if ((getProxyExt() instanceof BCcnOutputProxy))
        this.outPutProxyExt = ((BCcnOutputProxy)getProxyExt());
      else if ((getProxyExt() instanceof BCcnFidOutputProxy)) {
        this.outPutProxyExt = ((BCcnFidOutputProxy)getProxyExt());
      }
      else this.outPutProxyExt = null;

      if (this.outPutProxyExt != null) {
        releaseForce(this.outPutProxyExt);
      }
    } else {
      System.out.println("removed call back in else condition::" + oldValue.toString());
    }
  }

  public void releaseForce(BCcnProxyExt outPutProxyExt) {
    ((BCcnOutputProxy)outPutProxyExt).autoValue((BCcnOutputProxy)outPutProxyExt, true);
  }

  public void doOverride(BStringOverride v)
  {
    this.ccnNetwork = ((BCcnProxyExt)getProxyExt()).getCcnNetwork();
    // busy-wait until the network has finished changing the display
    while ((this.ccnNetwork.isChangingDisplay()) || (this.changingDisplay));
    long startTime = BAbsTime.now().getMillis();
    if ((getProxyExt() instanceof BCcnOutputProxy))
      this.outPutProxyExt = ((BCcnOutputProxy)getProxyExt());
    else if ((getProxyExt() instanceof BCcnFidOutputProxy))
      this.outPutProxyExt = ((BCcnFidOutputProxy)getProxyExt());
    else {
      // A proxy that is neither output type is overridden on the station only.
      this.outPutProxyExt = null;
      super.doOverride(v);
      return;
    }
    // The device force level comes from the proxy's force-level text, and the station level from
    // the status text after '@'. Example: "... @ 8" gives 8. With no '@', indexOf gives -1, so the
    // whole text is parsed, fails, and the level becomes 0.
    int devForcelevel = CcnEnumsUtil.setProperForceLevelForEntry(this.outPutProxyExt.getForceLevel());
    String strLevel = getStatusValue().toString();
    String subStr = strLevel.substring(strLevel.indexOf("@") + 1).trim();
    int fwForceLevel = 0;
    try {
      fwForceLevel = Integer.parseInt(subStr);
    } catch (NumberFormatException e) {
      fwForceLevel = 0;
    }
    // A device write needs station level 0 or at least 8, and device level 0 or at least 4.
    // Example: station 8 with device 4 writes; station 5 skips the write, but the local override
    // below still happens.
    if ((fwForceLevel == 0) || (fwForceLevel >= 8))
      if ((devForcelevel == 0) || (devForcelevel >= 4))
      {
        // The override text is parsed as a float, so non-numeric text throws NumberFormatException
        // before the local override is applied.
        this.outPutProxyExt.writeForceValue(Float.parseFloat(v.getValue()), false, (BStatusValue)this.outPutProxyExt.get("Out"));
        ((BCcnOutputProxy)this.outPutProxyExt).setIsmanualOverride(true);
      }
    long endTime = BAbsTime.now().getMillis();
    this.ccnTimeLog.trace("Time taken to override a new value  for point-->" + this.outPutProxyExt.getFieldName() + "with Table+" + getTable().getTableName() + "is" + (endTime - startTime) + "milli seconds");

    super.doOverride(v);
  }

  public void doAuto()
  {
    // Other proxy kinds make auto local only.
    if (!(getProxyExt() instanceof BCcnOutputProxy)) { super.doAuto(); return; }
    BCcnOutputProxy outPutProxyExt = (BCcnOutputProxy)getProxyExt();
    int devForcelevel = CcnEnumsUtil.setProperForceLevelForEntry(outPutProxyExt.getForceLevel());
    // The device force is released, and the force level set to a single space, only for device
    // levels 0, 4 and 7. For any other level only the local auto runs.
    if ((devForcelevel == 0) || (devForcelevel == 4) || (devForcelevel == 7))
    {
      outPutProxyExt.autoValue(outPutProxyExt, false);
      outPutProxyExt.setForceLevel(" ");
    }
    super.doAuto();
  }
  /**
   * Same nearest-table lookup and caching as BCcnProxyExt.getTable(); once found, the table is
   * never re-resolved.
   */
  public BCcnTable getTable() {
    if (this.table == null) {
      for (BComplex parent = getParent(); parent != null; parent = parent.getParent()) {
        if (((parent instanceof BCcnPicTable)) || ((parent instanceof BCcnDataTable)) || ((parent instanceof BCcnFidTable)))
        {
          this.table = ((BCcnTable)parent);
          break;
        }
      }
    }
    return this.table;
  }

  BCcnTable table = null;
  BCcnNetwork ccnNetwork;
  BCcnDevice ccnDevice;
  private boolean changingDisplay = false;
  Log ccnPointsLog = Log.getLog("CCNPointsLog");
  BCcnProxyExt outPutProxyExt;
  Log ccnTimeLog = Log.getLog("CcnPerformanceLog");
}
