package com.tridium.videoDriver.videoStream.fox;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.message.MessageWriter;
import com.tridium.fox.session.FoxCircuit;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * FoxVideoConnection.
 */
public class FoxVideoConnection
{
  /*-[ Class & Instance Methods ]-*/

  /**
   * Constructor.
   * @param videoRouter     The video manager.
   * @param circuit         The already-opened circuit to the client.
   * @param videoClientId   Identifier of the video client.
   */
  protected FoxVideoConnection(StationSideVideoCoordinator videoRouter, FoxCircuit circuit, String videoClientId)
  {
    this.videoCoordinator = videoRouter;
    this.circuit          = circuit;
	  // The client id is used in log messages and to close the stream when the circuit has gone
	  // away.
	  this.videoClientId    = videoClientId;
  }

  /**
   * No-arg constructor.
   */
  protected FoxVideoConnection()
  {
  }

  protected void connectionClosed()
  {
    // not using this yet
  }

  public FoxCircuit getCircuit()
  {
    return this.circuit;
  }


  //////////////////////////////////////////////////////////////////////////
  // FoxVideoChannel
  //////////////////////////////////////////////////////////////////////////

  /**
   * Send a timeout message for the given video session to the client.
   */
  public void sendTimeout(StationSideVideoSession videoSession)
    throws Exception
  {
    // send a timeout msg to let the client
    // know that the stream has no more data
    FoxMessage timeoutMsg = new FoxMessage();
    timeoutMsg.add("videoStreamId", videoSession.getVideoStreamId());
    timeoutMsg.add("msgType", "timeout");
    timeoutMsg.add("videoStreamTimeout", true);
    circuit.writeMessage(timeoutMsg);
  }

  /**
   * Writes one chunk to the Circuit.
   *
   * @param videoSession    The VideoSession making the request, passed to circuit.write().
   * @param frameChunkMsg   The already-prepared FoxMessage to serialize and send.
   * @param videoStreamId   Used to close video stream if the circuit is closed.
   */
  protected void writeChunkToCircuit(StationSideVideoSession videoSession, FoxMessage frameChunkMsg, int videoStreamId)
    throws Exception
  {
    // A closed session means the client is gone: the coordinator is told to close the stream
    // before the EOFException, so the caller does not need to clean up.
    if (circuit.session().isClosed())
    {
      videoCoordinator.closeVideoStream(videoClientId, videoStreamId);
      throw new EOFException("Circuit to client closed in the middle of sending video frames." +
                                  " Video stream id = "+videoStreamId+" Video client id = "+videoClientId);
    }

    // serialize the FoxMessage to an array of bytes
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    MessageWriter writer = new MessageWriter(out);
    frameChunkMsg.writeValue(writer);
    byte[] msgBytes = out.toByteArray();

    if (log.isLoggable(Level.FINE))
      log.fine("Sending chunk to workbench. Video stream id = "+videoStreamId+" Video client id = "+videoClientId);

    //write the chunk to the circuit
    circuit.write(msgBytes, 0, msgBytes.length, videoSession);

    if (log.isLoggable(Level.FINE))
      log.fine("Video session now busy...waiting for chunk to be transmitted. Video stream id = "+videoStreamId+" Video client id = "+videoClientId);

  }

  public String getVideoClientId()
  {
    return videoClientId;
  }

  protected static Logger log = Logger.getLogger("fox.clientVideoConnections");

  //////////////////////////////////////////////////////////////////////
  // Fields
  //////////////////////////////////////////////////////////////////////
  protected String videoClientId;
  protected StationSideVideoCoordinator videoCoordinator;
  protected FoxCircuit circuit;

}
