/*
 * Builds an HTTP GET that asks the camera's param.cgi to list the firmware version parameter. The
 * URL is held in a BHttpInspectReadParams and returned unchanged by getUri.
 */
package com.tridium.naxisVideo.messages;

import com.tridium.naxisVideo.datatypes.BHttpInspectReadParams;
import com.tridium.ndriver.comm.http.NHttpRequest;
import com.tridium.ndriver.datatypes.BIpAddress;

/**
 * Reads the firmware version from the camera.
 **/
public class AxisReadFirmwareVersionRequest extends NHttpRequest
{
  public AxisReadFirmwareVersionRequest(BIpAddress address)
  {
    super(address);

    // The path is fixed, so every instance requests the same parameter group from whatever address
    // it is given.
    String readUrl = "/axis-cgi/admin/param.cgi?action=list&group=root.Properties.Firmware.Version";

    this.readParams = new BHttpInspectReadParams();
    this.readParams.setUrl(readUrl);
  }

  @Override
  public String getMethod()
  {
    return "GET";
  }

  @Override
  public String getUri()
  {
    return this.readParams.getUrl();
  }

  private BHttpInspectReadParams readParams  = null;
}
