// Stand-in for the basic driver framework's unsolicited receive handler
// (com.tridium.basicdriver.util): a network's child that gets every received frame that answers no
// request.
package com.tridium.basicdriver.util;

import com.tridium.basicdriver.message.ReceivedMessage;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BBasicUnsolicitedReceive extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBasicUnsolicitedReceive.class);

  /** Called by the comm for each unsolicited frame. */
  public void messageReceived(ReceivedMessage msg)
  {
    processUnsolicitedMessage(msg);
  }

  /** Called by a driver that receives frames on its own thread, outside the comm. */
  public void receiveMessage(ReceivedMessage msg)
  {
    processUnsolicitedMessage(msg);
  }

  protected abstract void processUnsolicitedMessage(ReceivedMessage msg);
}
