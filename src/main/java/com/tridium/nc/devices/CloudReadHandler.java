package com.tridium.nc.devices;

import javax.baja.sys.Context;

/**
 * Reads the points a cloud read request names and answers the cloud with their values.
 */
public interface CloudReadHandler
{
  /**
   * Answers a request for one point.
   */
  void handleResponse(CloudDecodeMsg request, String cloudMessageIdentifier, Context cx);

  /**
   * Answers a request for several points in one reply.
   */
  void handleMultiResponse(CloudDecodeMsg request, String cloudMessageIdentifier, Context cx);
}
