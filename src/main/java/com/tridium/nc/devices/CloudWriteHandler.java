package com.tridium.nc.devices;

import javax.baja.sys.Context;

/**
 * Writes the values a cloud write request carries to the points it names and acknowledges them to
 * the cloud.
 */
public interface CloudWriteHandler
{
  /**
   * Writes one point and answers the request.
   */
  void handleWriteAndReponse(CloudDecodeMsg request, String cloudMessageIdentifier, Context cx);

  /**
   * Writes several points and answers them all in one reply.
   */
  void handleMultiWriteAndReponse(CloudDecodeMsg request, String cloudMessageIdentifier, Context cx);
}
