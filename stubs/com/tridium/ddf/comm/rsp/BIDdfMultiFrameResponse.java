// Stand-in for the developer driver framework's multi-frame response (com.tridium.ddf.comm.rsp): a
// response that more frames complete.
package com.tridium.ddf.comm.rsp;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIDdfMultiFrameResponse extends BIDdfResponse
{
  Type TYPE = Sys.loadType(BIDdfMultiFrameResponse.class);

  /** True once the last frame of the response has come. */
  boolean isComplete();
}
