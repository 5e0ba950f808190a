/*
 * Acts as an ICommListener for driver messages, but takes no action on any message it receives.
 */
package com.tridium.naxisVideo.comm;

import com.tridium.ndriver.comm.ICommListener;
import com.tridium.ndriver.comm.NMessage;

public class AxisHttpListener
    implements ICommListener
{
        
  public void receiveMessage(NMessage msg)
  {
  }
  
}
