package com.tridium.bacnet.ui.point;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.bacnet.point.BBacnetProxyExt;
import javax.baja.control.BControlPoint;
import javax.baja.driver.BDevice;
import javax.baja.driver.point.BIPointFolder;
import javax.baja.driver.ui.point.BPointManager;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;

import com.tridium.bacnet.job.BDiscoveryPoint;

/**
 * BBacnetPointManager manages the proxy points of a BACnet device: Discover
 * lists the device's objects (and each object's properties), and Add makes a
 * point whose BACnet proxy extension reads the chosen property.
 */
@NiagaraType
public class BBacnetPointManager
  extends BPointManager
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetPointManager.class);

  protected MgrLearn makeLearn()
  {
    return new PointLearn(this)
    {
      public void toRow(Object discovery, MgrEditRow row)
      {
        BDiscoveryPoint p = lr(discovery);
        row.setName(p.getObjectId().toString().replace(':', '_'));
        if (!(row.getTarget() instanceof BControlPoint)) return;
        BBacnetProxyExt ext = new BBacnetProxyExt();
        ext.setObjectId(p.getObjectId());
        ext.setPropertyId(p.getPropertyId());
        ext.setPropertyArrayIndex(p.getPropertyArrayIndex() > 0 ? p.getPropertyArrayIndex() : -1);
        ((BControlPoint)row.getTarget()).setProxyExt(ext);
      }
    };
  }

  /** The device whose points are managed. */
  public BBacnetDevice getDevice()
  {
    BObject v = getCurrentValue();
    BDevice d = v instanceof BIPointFolder ? ((BIPointFolder)v).getDevice() : null;
    return d instanceof BBacnetDevice ? (BBacnetDevice)d : null;
  }
}
