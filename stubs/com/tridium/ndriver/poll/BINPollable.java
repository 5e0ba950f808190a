// Stand-in for the developer driver toolkit's pollable (com.tridium.ndriver.poll): something the
// network's poll scheduler polls while it is subscribed.
package com.tridium.ndriver.poll;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BINPollable extends BInterface
{
  void doPoll() throws Exception;

  Type TYPE = Sys.loadType(BINPollable.class);
}
