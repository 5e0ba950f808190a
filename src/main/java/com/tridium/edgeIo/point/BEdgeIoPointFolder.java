package com.tridium.edgeIo.point;

import com.tridium.edgeIo.BEdgeIoDevice;
import com.tridium.edgeIo.BEdgeIoNetwork;

import javax.baja.driver.point.BPointFolder;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BEdgeIoPointFolder is the base extension of PointFolder
 * The points and the sub-folders can be added for organizing points.
 */
@NiagaraType
public class BEdgeIoPointFolder
extends BPointFolder
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEdgeIoPointFolder.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE ------------ +*/
  
  public final BEdgeIoNetwork getEdgeIoNetwork()
  {
    return (BEdgeIoNetwork)getNetwork();
  }

  public final BEdgeIoDevice getEdgeIoDevice()
  {
    return (BEdgeIoDevice)getDevice();
  }
  
  /**
   * Folders may sit only directly under the point device extension or inside another EdgeIo point
   * folder, so folders can nest.
   */
  public boolean isParentLegal(BComponent parent)
  {
    return parent.getType().is(BEdgeIoPointDeviceExt.TYPE)
      || parent.getType().is(TYPE);
  }
  
}
