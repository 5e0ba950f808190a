// Stand-in for the developer driver framework's received frame (com.tridium.ddf.comm.IDdfDataFrame):
// the bytes of one frame the receiver read, and the tag that matches it to the request it answers.
package com.tridium.ddf.comm;

import javax.baja.sys.BSimple;

public interface IDdfDataFrame
{
  byte[] getFrameBytes();
  int getFrameSize();
  /** The tag of the request the frame answers (see BIDdfRequest.getTag), or null for none. */
  BSimple getFrameTag();
}
