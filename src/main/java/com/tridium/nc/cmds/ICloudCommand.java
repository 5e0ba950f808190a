package com.tridium.nc.cmds;

/**
 * A request from the cloud that the command executor queues: its priority picks the queue, and a
 * request whose status response is suppressed gets no queued and done messages of its own.
 */
public interface ICloudCommand
{
  /**
   * The priority of the request: 0 is the highest, 255 the lowest.
   */
  int getPriority();

  /**
   * True when the request answers through its own reply only, without the queued and done status
   * messages.
   */
  boolean getSuppressStatusResponse();
}
