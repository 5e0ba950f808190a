/*
 * Adds one CCN device for each controller entry of a learn, on the caller's thread, under the
 * given device folder or else under the network itself. Each entry is first checked against the
 * bus and element numbers of the devices already anywhere below the network, nested device folders
 * included, so a second run adds nothing new. An optional job gets progress and log lines and can
 * stop the run between entries; without a job, only the trace log is written.
 */
package com.tridium.ccn.messages;

import com.tridium.ccn.BCcnDevice;
import com.tridium.ccn.BCcnDeviceFolder;
import com.tridium.ccn.BCcnNetwork;
import com.tridium.ccn.components.BCcnControllerEntry;
import com.tridium.ccn.components.BCcnControllerList;
import com.tridium.ccn.job.BCcnAddDevicesJob;
import com.tridium.ccn.util.AsynchronousRequest;
import com.tridium.ccn.util.CcnUtil;

import javax.baja.job.BJobState;
import javax.baja.log.Log;
import javax.baja.sys.BComponent;

/**
 * Creates a CCN device for each chosen controller of a network learn, under the network or a
 * device folder. A controller whose bus and element a device of the network already has is left
 * out.
 */
public class CcnCreateDevicesRequest implements AsynchronousRequest, CcnMessageConst
{
  public CcnCreateDevicesRequest(BCcnNetwork network, BCcnDeviceFolder folder, BCcnControllerList controllerList,
                                 BCcnAddDevicesJob job)
  {
    this.network = network;
    this.folder = folder;
    this.controllerList = controllerList;
    this.job = job;
  }

  public void execute()
  {
    BComponent parent = folder != null ? folder : network;
    BCcnControllerEntry[] controllers = controllerList.getControllerList();
    int created = 0;
    for (int i = 0; i < controllers.length; i++)
    {
      if (job != null)
      {
        if (!job.isAlive() || job.getJobState() == BJobState.canceled) break;
        // Integer progress stays below 100 until the end, e.g. 3 controllers give 0, 25 and 50
        // before the closing 100.
        job.progress((100 * i + 1) / (controllers.length + 1));
      }
      BCcnControllerEntry entry = controllers[i];
      if (exists(network, entry))
      {
        log("Add-> device at bus " + entry.getBusNo() + " element " + entry.getElemNo() + " exists already");
        continue;
      }
      String name = entry.getDevName().trim();
      // A name that is empty or does not start with a letter gets a D_ prefix, e.g. 12AHU becomes
      // D_12AHU.
      if (name.isEmpty() || !Character.isLetter(name.charAt(0))) name = "D_" + name;
      name = CcnUtil.makeValidName(name);
      // The trailing ? lets add pick a unique slot name, so two controllers with the same name are
      // both added; the returned property gives the name actually used.
      String slot = parent.add(name + "?", new BCcnDevice(entry)).getName();
      created++;
      log("Add-> device " + slot + " at bus " + entry.getBusNo() + " element " + entry.getElemNo());
    }
    if (job != null) job.progress(100);
    ccnMessageLog.trace("CcnCreateDevicesRequest: created " + created + " of " + controllers.length);
  }

  private static boolean exists(BComponent c, BCcnControllerEntry entry)
  {
    for (BComponent kid : c.getChildComponents())
    {
      if (kid instanceof BCcnDevice)
      {
        BCcnDevice d = (BCcnDevice)kid;
        if (d.getBusNo() == entry.getBusNo() && d.getElemNo() == entry.getElemNo()) return true;
      }
      else if (kid instanceof BCcnDeviceFolder && exists(kid, entry)) return true;
    }
    return false;
  }

  private void log(String text)
  {
    if (job != null) job.log().message(text);
    ccnMessageLog.trace(text);
  }

  private final BCcnNetwork network;
  private final BCcnDeviceFolder folder;
  private final BCcnControllerList controllerList;
  private final BCcnAddDevicesJob job;
  Log ccnMessageLog = Log.getLog("CCNMessagesLog");
}
