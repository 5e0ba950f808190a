// Stand-in for the developer driver framework's response contract (com.tridium.ddf.comm.rsp): what a
// request made of the frame that answered it.
package com.tridium.ddf.comm.rsp;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIDdfResponse extends BInterface
{
  Type TYPE = Sys.loadType(BIDdfResponse.class);
}
