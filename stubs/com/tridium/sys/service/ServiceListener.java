// Stand-in for the station runtime's service manager (com.tridium.sys.service): told when a service
// starts or stops.
package com.tridium.sys.service;

public interface ServiceListener
{
  void serviceEvent(BServiceEvent event);
}
