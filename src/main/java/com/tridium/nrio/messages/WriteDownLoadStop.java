package com.tridium.nrio.messages;

/**
 *  WriteDownLoadStop
 *   ends a firmware down load; the module runs the code it was given.
 */
public class WriteDownLoadStop
  extends NrioMessage
{
  public WriteDownLoadStop(int address)
  {
    super(address, MSG_WR_CODE_DNLD_STOP, NULL_BA);
  }
}
