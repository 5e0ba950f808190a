package com.tridium.nc.devices.sentience.history;

import com.tridium.nc.devices.sentience.SentienceDecodeMsg;

/**
 * The cloud's answer to the last history request: the field TimeStamp, the time of the newest history record it holds.
 */
public class SentienceLastHistoryResponseV1
  extends SentienceDecodeMsg
{
  @Override
  public String getCommand()
  {
    return "GetLastHistoryTimestampResponse";
  }
}
