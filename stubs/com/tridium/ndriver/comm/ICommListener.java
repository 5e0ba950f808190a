// Stand-in for the developer driver toolkit's comm listener (com.tridium.ndriver.comm): gets the
// received messages that answer no request.
package com.tridium.ndriver.comm;

public interface ICommListener
{
  void receiveMessage(NMessage msg);
}
