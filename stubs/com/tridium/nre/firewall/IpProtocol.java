// Stand-in for the runtime's firewall IP protocol (com.tridium.nre.firewall): the transport a server
// port is opened for.
package com.tridium.nre.firewall;

public enum IpProtocol
{
  TCP, UDP
}
