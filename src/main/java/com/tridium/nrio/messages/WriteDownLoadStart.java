package com.tridium.nrio.messages;

/**
 *  WriteDownLoadStart
 *   puts a module into firmware down load mode.
 */
public class WriteDownLoadStart
  extends NrioMessage
{
  public WriteDownLoadStart(int address)
  {
    super(address, MSG_WR_CODE_DNLD_START, NULL_BA);
  }
}
