package com.tridium.nrio.messages;

/**
 *  IoModuleIOStatus
 *   the io status answer of an input/output module: its raw status bytes.
 */
public class IoModuleIOStatus
  extends NrioMessage
{
  public IoModuleIOStatus()
  {
  }

  public IoModuleIOStatus(byte[] statusData)
  {
    decodeFromBytes(statusData, statusData.length);
  }

  /** The status data after the message header. */
  public byte[] getStatusBytes()
  {
    return getData();
  }
}
