package com.tridium.nrio.points;

import com.tridium.nrio.BNrioDevice;

import javax.baja.control.BControlPoint;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNrioPointDeviceExt holds the proxy points of an nrio device; as the device's io status
 * changes, its universal input points take their new values.
 */
@NiagaraType
public class BNrioPointDeviceExt
  extends BPointDeviceExt
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNrioPointDeviceExt.class);

  @Override
  public Type getDeviceType() { return BNrioDevice.TYPE; }

  @Override
  public Type getProxyExtType() { return BNrio16ProxyExt.TYPE; }

  @Override
  public Type getPointFolderType() { return BNrio16PointFolder.TYPE; }

  /**
   * Tell the enabled universal input points (the inputs, not the writable points) that the io
   * values changed.
   */
  public void setDynamicPoints()
  {
    for (BControlPoint p : getPoints())
    {
      BAbstractProxyExt ext = p.getProxyExt();
      if (ext instanceof BUiProxyExt && ((BUiProxyExt)ext).getEnabled() && !p.isWritablePoint())
        ((BUiProxyExt)ext).ioValueChanged();
    }
  }
}
