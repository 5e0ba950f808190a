// Stand-in for the LonWorks driver framework's service pin message: a node announces its neuron id and program id (com.tridium.lonworks.netmessages).
package com.tridium.lonworks.netmessages;

import javax.baja.lonworks.LonMessage;

public class ServicePin extends LonMessage
{
  public ServicePin() { setMessageCode(NetMessages.SERVICE_PIN); }
}

