package com.tridium.ccn;

import com.tridium.ccn.components.BCcnControllerList;
import com.tridium.ccn.job.BCcnAddDevicesJob;

import javax.baja.driver.BDeviceFolder;
import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BCcnDeviceFolder extends BDeviceFolder {

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.ccn.BCcnDeviceFolder(2574005539)1.0$ @*/

  //region Action "submitAddDevicesJob"

  /**
   * Slot for the <code>submitAddDevicesJob</code> action.
   * @see com.tridium.ccn.BCcnDeviceFolder#doSubmitAddDevicesJob
   */
  public static final Action submitAddDevicesJob = newAction(0, new com.tridium.ccn.components.BCcnControllerList(), null);

  /**
   * Invoke the <code>submitAddDevicesJob</code> action.
   * @see com.tridium.ccn.BCcnDeviceFolder#doSubmitAddDevicesJob
   */
  public BOrd submitAddDevicesJob(com.tridium.ccn.components.BCcnControllerList p) { return (BOrd)invoke(submitAddDevicesJob, p, null); }

  //endregion Action "submitAddDevicesJob"

  //region Type

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCcnDeviceFolder.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public final BCcnNetwork getCcnNetwork() {
    return (BCcnNetwork) getNetwork();
  }

  public BOrd doSubmitAddDevicesJob(BCcnControllerList controllers) {
    BCcnAddDevicesJob j  = new BCcnAddDevicesJob(this, controllers);
    return j.submit(null);
  }

  public boolean isParentLegal(BComponent parent) {
    if (parent instanceof BCcnNetwork) {
      return true;
    } else {
      throw new LocalizableRuntimeException("ccn", "CcnDeviceFolder.Drop");
    }
  }
}
