// Stand-in for the framework's utilities (com.tridium.util): a client-side fox session to a station.
package com.tridium.util;

public interface IFoxSession
{
  String getStationName();
}
