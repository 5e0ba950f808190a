package com.tridium.nc;

import com.tridium.nc.devices.CloudDecodeMsg;
import com.tridium.nc.devices.CloudEncodeMsg;
import com.tridium.nc.devices.CloudMessage;

import java.util.Map;

import javax.baja.sys.Context;

/**
 * Handles the cloud messages of one command for a cloud device, and builds the replies that tell
 * the cloud a request was refused, queued or has failed.
 */
public interface CloudMessageCallback
{
  /**
   * Handles a message, in the context of the cloud user it was authenticated as.
   */
  void onMessage(String messageId, CloudMessage decodedMessage, Context cx);

  /**
   * Whether the command may run now; a disabled command is refused.
   */
  boolean enabled();

  /**
   * A new reply message of this command, or null when the command has none.
   */
  CloudEncodeMsg getResponse();

  /**
   * The properties of a reply that carries the given code and message for the request.
   */
  Map<String, Object> getResponseParams(String messageId, CloudDecodeMsg decodedMessage, int code, String message);
}
