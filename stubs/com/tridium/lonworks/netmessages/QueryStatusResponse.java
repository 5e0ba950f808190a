// Stand-in for the LonWorks driver framework's query status response: a node's state (and, here, no error log) (com.tridium.lonworks.netmessages).
package com.tridium.lonworks.netmessages;

import javax.baja.lonworks.LonMessage;
import javax.baja.lonworks.io.LonOutputStream;

public class QueryStatusResponse extends LonMessage
{
  public QueryStatusResponse() { setMessageCode(NetMessages.QUERY_STATUS - 0x40 + 0x20); }

  /** Error counters (6 x 2 bytes) and reset cause, then the node state. */
  public void toOutputStream(LonOutputStream out)
  {
    for (int i = 0; i < 12; i++) out.writeUnsigned8(0);
    out.writeUnsigned8(0);
    out.writeUnsigned8(nodeState);
  }

  public int nodeState;
}

