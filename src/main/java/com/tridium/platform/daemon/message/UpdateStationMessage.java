/*
 * Specializes the application update messages for stations by fixing the prefix to station, which
 * gives paths such as station?action=update&station=NAME.
 */
package com.tridium.platform.daemon.message;

public class UpdateStationMessage
  extends UpdateAppMessage
{
  public UpdateStationMessage()
  {
    super("station");
  }
  
  public UpdateStationMessage(String stationName, boolean pIsDisabled, boolean pIsAutoStart, boolean pIsAutoRestart, boolean save)
  {
    super("station", stationName, pIsDisabled, pIsAutoStart, pIsAutoRestart, save);
  }
}
