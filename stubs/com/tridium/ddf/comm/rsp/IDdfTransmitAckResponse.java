// Stand-in for the developer driver framework's acknowledged response (com.tridium.ddf.comm.rsp): a
// response (or error) whose frame the driver must acknowledge with bytes of its own.
package com.tridium.ddf.comm.rsp;

public interface IDdfTransmitAckResponse
{
  byte[] getAckBytes();
}
