package com.tridium.naxisVideo.event.enableEvents;

import com.tridium.naxisVideo.BAxisVideoCamera;
import com.tridium.naxisVideo.BAxisVideoNetwork;
import com.tridium.naxisVideo.comm.BAxisVideoEventsReceiver;

import java.net.UnknownHostException;

import javax.baja.sys.Sys;

public class EventServerUtil {
  public EventServerUtil(BAxisVideoCamera avCamera) {
    this.avCamera = avCamera;
  }

  /**
   * Throws ParameterNotFoundException when no TCP event server holds this station's local address.
   */
  public String getParameterKeyForTheEventServerWithIpOfThisStationInAxisCam()
      throws AxisParameterUtil.ParameterNotFoundException, AxisParameterUtil.ReadGroupException,
      UnknownHostException {
    return AxisParameterUtil.queryGroup(this.avCamera, "EventServers.TCP.*.Address",
        Sys.getLocalHost(null).getHostAddress());
  }

  /**
   * Returns a parameter id like "EventServers.TCP.10571". This means that there is already an
   * event server in the Axis which is configured with the station's IP directly from a query
   * otherwise it creates an event server and returns a id like "EventServers.TCP.10571".
   **/
  public String getIdForTheEventServerWithIpOfThisStationInAxisCam(String axisEventServerName)
      throws UnknownHostException, AxisParameterUtil.ReadGroupException,
      AxisParameterUtil.UnableToAddGroupException,
      AxisParameterUtil.UnableToUpdateParameterException {

    // we need conversion because of some issues with vapix
    axisEventServerName = axisEventServerName.replaceAll("[^\\w\\d\\s]", "_");
    axisEventServerName = axisEventServerName.replaceAll("\\s+", " ");

    BAxisVideoNetwork avNetwork = (BAxisVideoNetwork) this.avCamera.getNetwork();

    BAxisVideoEventsReceiver avEventsReceiver = avNetwork.getEventReceiver();

    int tcpIpPort = avEventsReceiver.getTcpIpPort();

    try {

      // Throws ParameterNotFoundException when no server has this station's address, sending
      // control to the create branch.
      String eventServerAddressParameterkey = this.getParameterKeyForTheEventServerWithIpOfThisStationInAxisCam();

      // we must be sure that there is no other event server in the Axis with the same address!
      String eventServerId = eventServerAddressParameterkey.substring(5, 24);

      // our parameter is "EventServers.TCP.10571.Address"
      // need only "EventServers.TCP.10571"

      AxisParameterUtil.queryGroup(this.avCamera, eventServerId + ".Name", axisEventServerName);

      // Rewrites the port on every reuse so the camera follows the receiver's current port.
      AxisParameterUtil.updateParameter(this.avCamera, eventServerId + ".Port", tcpIpPort + "");

      return eventServerId;

    } catch (AxisParameterUtil.ParameterNotFoundException pnfe) {
      String stationAddress = Sys.getLocalHost(null).getHostAddress();
      return this.addEventServerInsideAxisCamWithIpOfThisStation(this.avCamera, stationAddress,
          axisEventServerName, tcpIpPort);
    }
  }

  /**
   * The tcpIpAddress argument is written as the Port parameter; the address comes from
   * stationAddress.
   */
  public String addEventServerInsideAxisCamWithIpOfThisStation(BAxisVideoCamera avCamera,
      String stationAddress, String axisEventServerName, int tcpIpAddress)
      throws UnknownHostException, AxisParameterUtil.UnableToAddGroupException {
    String tId = AxisParameterUtil.addParameterGroup(avCamera,
        "EventServers.TCP&template=tcp_config&" + "EventServers.TCP.T.Name=" + axisEventServerName
            + "&EventServers.TCP.T.Address=" + stationAddress + "&" + "EventServers.TCP.T.Port="
            + tcpIpAddress);

    // Prefixes the bare group number so callers get a full key like the reuse path.
    return "EventServers.TCP." + tId;
  }

  protected BAxisVideoCamera avCamera;
}
