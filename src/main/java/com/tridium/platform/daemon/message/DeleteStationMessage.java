package com.tridium.platform.daemon.message;

/**
 * DeleteStationMessage deletes the station specified from the remote device.
 *
 */
public class DeleteStationMessage
  extends DeleteAppMessage
{
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Constructor
   * @param stationName the name of the station to be deleted
   */
  public DeleteStationMessage(String stationName)
  {
    // This produces "station?action=delete&station={encoded name}".
    super("station", stationName);
  }
}
