// Stand-in for the LonWorks driver framework's network management message codes (com.tridium.lonworks.netmessages).
package com.tridium.lonworks.netmessages;

public interface NetMessages
{
  int QUERY_STATUS = 0x51;
  int SERVICE_PIN = 0x7f;
}

