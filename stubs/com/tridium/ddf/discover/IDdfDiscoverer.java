// Stand-in for the developer driver framework's discoverer (com.tridium.ddf.discover): takes the
// objects a discovery request found.
package com.tridium.ddf.discover;

public interface IDdfDiscoverer
{
  void addDiscoveryObjects(BIDdfDiscoveryObject[] discovered);
}
