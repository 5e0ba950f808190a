// Stand-in for the cloud connector module (com.tridium.cloud.client): a connector implementation that
// hands out the bearer tokens the cloud platform issued the station, by token id.
package com.tridium.cloud.client;

import java.util.Optional;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIBearerTokenProvider
  extends BInterface
{
  Type TYPE = Sys.loadType(BIBearerTokenProvider.class);

  /** The bearer token of that id, or "" when there is none. */
  String getBearerToken(String id);

  /** The station's cloud connector whose implementation provides bearer tokens. */
  static Optional<BCloudConnector> getCloudConnector()
  {
    return Sys.findService(BCloudConnector.TYPE).map(s -> (BCloudConnector)s)
      .filter(c -> c.getConnectorImpl() instanceof BIBearerTokenProvider);
  }

  /** The bearer token provider of the station's cloud connector. */
  static Optional<BIBearerTokenProvider> getBearerTokenProvider()
  {
    return getCloudConnector().map(c -> (BIBearerTokenProvider)c.getConnectorImpl());
  }
}
