// Stand-in for the developer driver toolkit's poll scheduler (com.tridium.ndriver.poll): a plain
// component slot on the network; nothing is polled by the stand-in.
package com.tridium.ndriver.poll;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNPollScheduler extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNPollScheduler.class);
}
