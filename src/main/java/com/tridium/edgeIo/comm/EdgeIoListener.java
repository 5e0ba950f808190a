package com.tridium.edgeIo.comm;

import com.tridium.edgeIo.BEdgeIoNetwork;
import com.tridium.edgeIo.messages.UpdateAnalog;
import com.tridium.edgeIo.messages.UpdateCount;
import com.tridium.edgeIo.messages.UpdateDigital;
import com.tridium.ndriver.io.TypedInputStream;

/**
 * Look for valid messages received from the Edge IO device. Pass off incoming data
 * messages to the network's local device and log each I/O message.
 * 
 */
public class EdgeIoListener
{

  /**
   * Constructor for the edgeIo listener.
   * @param n the parent network.
   */
  public EdgeIoListener(BEdgeIoNetwork n)
  {
    net = n;
  }

  /**
   * Process the incoming message data. Form appropriate message types and pass
   * off incoming I/O data to the device representing Edge IO points.
   * 
   * @param amsg 
   *        message data temporary buffer
   * @param len
   *        length of incoming message
   */
  public void receiveIncoming(byte[] amsg, int len)
  {
    // The stream is bounded by len, not by the buffer size, so bytes left over from an earlier,
    // longer message are never read.
    TypedInputStream tin = new TypedInputStream(amsg, 0, len);
    int type = tin.readUnsigned8();

    // The first byte selects the message type; the rest of the stream is left for the message
    // class to decode.
    switch (type)
    {
    case TYPE_UPDATE_ANALOG:
    {
      UpdateAnalog upAnalog = new UpdateAnalog();
      upAnalog.fromInputStream(tin);
      // Each update is logged before it is applied, so a failure in the local device still leaves
      // a log entry.
      net.printMsgLog(upAnalog, true);
      net.getLocal().updateAnalog(upAnalog);
      break;
    }

    case TYPE_UPDATE_COUNT:
    {
      UpdateCount upCount = new UpdateCount();
      upCount.fromInputStream(tin);
      net.printMsgLog(upCount, true);
      net.getLocal().updateCount(upCount);
      break;
    }

    case TYPE_UPDATE_DIGITAL:
    {
      UpdateDigital upDigital = new UpdateDigital();
      upDigital.fromInputStream(tin);
      net.printMsgLog(upDigital, true);
      net.getLocal().updateDigital(upDigital);
      break;
    }

    case TYPE_HEART_BEAT:
    {
      // Inform local device heart beat received
      net.getLocal().receiveHeartBeat();
      break;
    }

    default:
    {
      // Unknown types are only logged; the message is dropped and the receive loop keeps running.
      net.log().warning("Received unknown message type:" + type);
      return;
    }
    }
  }

  // Incoming message type codes
  private static final int TYPE_UPDATE_ANALOG = 5;
  /**
   * Codes are not contiguous: 7 has no case here and falls to the default branch.
   */
  private static final int TYPE_UPDATE_DIGITAL = 6;
  private static final int TYPE_UPDATE_COUNT = 8;
  private static final int TYPE_HEART_BEAT = 9;

  BEdgeIoNetwork net;
}
