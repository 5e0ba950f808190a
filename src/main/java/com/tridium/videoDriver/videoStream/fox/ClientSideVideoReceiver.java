/*
 * A client-side thread that reads video messages from a station over one fox circuit and routes
 * frame chunks to ClientVideoInputStream objects held in an int map keyed by video stream id. The
 * constructor opens the circuit and does a hello handshake: it adds the client name and optional
 * id to the station's hello message and sends that message back. Once startVideoReceiver is
 * called, run reads messages and dispatches each one by msgType until stopVideoReceiver or a
 * failed read clears running. Streams are created or reopened through getInputStream and removed
 * when they report closing. The station is asked to pause streams that back up and to close
 * streams whose ids are unknown here.
 */
package com.tridium.videoDriver.videoStream.fox;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxCircuit;
import com.tridium.videoDriver.videoStream.BPlaybackParams;
import com.tridium.videoDriver.videoStream.IVideoDestination;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.io.ValueDocDecoder;
import javax.baja.nre.util.IntHashMap;
import javax.baja.sys.BInteger;

public class ClientSideVideoReceiver
extends Thread
{
  /**
   * When an id is given, the stored client id becomes "client:id", and that combined string is
   * what later pause and close requests to the channel use. Errors from openCircuit or readMessage
   * propagate to the caller.
   */
  protected ClientSideVideoReceiver(BFoxVideoChannel foxVideoChannel, String videoClient, BInteger videoClientId)
  throws Exception
  {
    super("ClientSideVideoReceiver:" + videoClient);
    this.foxVideoChannel = foxVideoChannel;
    if (videoClientId != null) this.videoClientId = videoClient + ':' + videoClientId;
    else this.videoClientId = videoClient;

    if (log.isLoggable(Level.FINE)) log.fine("ClientSideVideoReceiver: Opening video circuit with station.");
    foxCircuit = foxVideoChannel.openCircuit("FoxVideoCircuit");

    if (log.isLoggable(Level.FINE)) log.fine("ClientSideVideoReceiver: Reading hello from station station.");
    FoxMessage helloMsg = foxCircuit.readMessage();
    String msgType = helloMsg.getString("msgType").intern();
    // Interning the received string lets == match the literal, since Java string literals are
    // interned. The same pattern is used in dispatch.
    if (msgType == "hello")
    {
      if (log.isLoggable(Level.FINE)) log.fine("ClientSideVideoReceiver: Sending hello to station station.");
      // The station's own hello message is changed in place and written back, so any fields it
      // carried return with it.
      if (videoClientId != null) helloMsg.add("clientId", videoClientId.getInt());
      helloMsg.add("client", videoClient);

      foxCircuit.writeMessage(helloMsg);
    }
    else
    {
      log.severe("Did not receive hello from station: " + helloMsg);
      foxCircuit.close();
      throw new IOException("Unsuccessful handshake to station: " + helloMsg);
    }

    videoPlayerStreams = new IntHashMap();

    if (log.isLoggable(Level.FINE)) log.fine("ClientSideVideoReceiver: Successfully finished initializing ClientSideVideoReceiver");
  }

  /**
   * Leaves every field null or false. A subclass using this constructor must set foxCircuit,
   * foxVideoChannel and videoPlayerStreams itself, because the methods dereference them.
   */
  protected ClientSideVideoReceiver()
  throws Exception
  {
  }

  public String getVideoClientId()
  {
    return videoClientId;
  }

  /**
   * Under the map lock, it reopens and returns the stream already registered for the id, or
   * creates, registers and returns a new one.
   */
  public ClientVideoInputStream getInputStream(int videoStreamId, IVideoDestination videoDestination, FoxVideoStream foxVideoStream)
  {
    synchronized (videoPlayerStreams)
    {
      ClientVideoInputStream cin = (ClientVideoInputStream)videoPlayerStreams.get(videoStreamId);
      if (cin == null)
      {
        cin = new ClientVideoInputStream(this, videoStreamId, videoDestination, foxVideoStream);
        videoPlayerStreams.put(videoStreamId, cin);
      }
      else cin.reopen();
      return cin;
    }
  }

  public boolean isDone()
  {
    return done;
  }

  public void startVideoReceiver()
  {
    // Set before start so the first loop test in run sees true.
    running = true;
    super.start();
  }

  public void stopVideoReceiver()
  {
    running = false;
    // running is cleared first so that, after the interrupt, run does not dispatch whatever the
    // pending read returns.
    interrupt();
  }

  /*
   * Subclasses should override this method if simply calling
   * foxCircuit.readMessage() is not the correct behavior.
   */
  protected FoxMessage readVideoFrameMessage()
  {
    try
    {
      if (log.isLoggable(Level.FINE)) log.fine("ClientSideVideoReceiver.readVideoFrameMessage : reading message");
      // On any exception it logs, clears running and returns null. run checks running after each
      // read, so a null result is never dispatched.
      return foxCircuit.readMessage();
    }
    catch (Exception e1)
    {
      log.log(Level.SEVERE, "ClientSideVideoReceiver.readVideoFrameMessage : caught Exception: " + e1);
      running = false;
      return null;
    }
  }

  final int getVideoStreamId(FoxMessage videoFrameFromStation)
  {
    // Returns -1 when the field is absent; callers treat any negative id as no stream and drop the
    // message.
    return videoFrameFromStation.getInt("videoStreamId", -1);
  }

  final byte[] getVideoFrameBytes(FoxMessage videoFrameFromStation)
  {
    // Returns null when the field is absent, and dispatchVideoFrameChunk then drops the message.
    return videoFrameFromStation.getBlob("videoFrameChunk", null);
  }

  /*
   * Subclasses should override this method if the timeout packet is different.
   */
  protected void dispatchTimeout(FoxMessage videoFrameFromStation)
  {
    if (log.isLoggable(Level.FINE)) log.fine("Timeout!");
    int videoStreamId = getVideoStreamId(videoFrameFromStation);
    if (videoStreamId < 0) return;
    // getInputStream is used here rather than a plain lookup. An id not yet in the map therefore
    // gets a new stream, with null destination and FoxVideoStream, just before it is closed.
    ClientVideoInputStream clientVideoInputStream = getInputStream(videoStreamId, null, null);
    if (clientVideoInputStream == null) return;
    try
    {
      clientVideoInputStream.close();
    }
    catch (IOException ioe)
    {
      log.severe("Unable to close ClientVideoInputStream: " + ioe.getLocalizedMessage());
    }
  }

  protected void dispatchVideoFrameChunk(FoxMessage videoFrameFromStation)
  {
    if (log.isLoggable(Level.FINE)) log.fine("ClientSideVideoReceiver.dispatchVideoFrameChunk");
    int videoStreamId = getVideoStreamId(videoFrameFromStation);
    if (videoStreamId < 0) return;
    if (log.isLoggable(Level.FINE)) log.fine("ClientSideVideoReceiver.dispatchVideoFrameChunk videoStreamId = " + videoStreamId);
    if (videoStreamId < 0) return;
    ClientVideoInputStream clientVideoInputStream;
    synchronized (videoPlayerStreams)
    {
      clientVideoInputStream = (ClientVideoInputStream)videoPlayerStreams.get(videoStreamId);
    }
    if (clientVideoInputStream == null)
    {
      if (log.isLoggable(Level.FINE)) log.fine("Received a video frame chunk for a closed or non-existant video stream id" +
          " videoStreamId " + videoStreamId +
          " Video client id = " + videoClientId
      );
      
      // unknown stream id: instead of just ignoring the packet,
      // close the video stream via the fox video channel
      try
      {
        foxVideoChannel.closeVideoStream(videoClientId, videoStreamId);
      }
      catch (Exception e)
      {
        log.log(Level.SEVERE, "Unable to close fox video stream. Video stream id = " + videoStreamId +
            " Video client id = " + videoClientId, e);
      }
      
      return;
    }

    BPlaybackParams pbp = null;
    // Playback params are looked for only until the stream has received its first bytes. A missing
    // or unparsable value leaves pbp null, and parse errors are silently ignored.
    if (!clientVideoInputStream.hasReceivedAnyBytes)
    {
      String playbackParamsXml = videoFrameFromStation.getString("playbackParams", null);
      try
      {
        if (playbackParamsXml != null)
        {
          pbp = (BPlaybackParams)ValueDocDecoder.unmarshal(playbackParamsXml);
        }
      }
      catch (Exception e)
      {
      }
    }

    byte[] videoFrameBytes = getVideoFrameBytes(videoFrameFromStation);
    if (videoFrameBytes == null) return;

    // if the video is backing up we will want to pause the stream
    try
    {
      // The isPaused check sends one pause request per backing-up episode instead of one per
      // chunk. streamPaused runs only after the channel call succeeds, so a failed request is
      // tried again on the next chunk.
      if (!clientVideoInputStream.isPaused() && clientVideoInputStream.isBackingUp())
      {
        getFoxVideoChannel().pauseVideoStream(videoClientId, videoStreamId);
        clientVideoInputStream.streamPaused();
      }
    }
    catch (Exception e)
    {
      log.log(Level.SEVERE, "Caught exception while trying to pause video stream. Video stream id = " + videoStreamId, e);
    }

    if (log.isLoggable(Level.FINE)) log.fine("ClientSideVideoReceiver.dispatchVideoFrameChunk chunk size = " + videoFrameBytes.length);

    try
    {
      // The chunk is delivered even when a pause was just requested, so bytes already in flight
      // are not lost.
      clientVideoInputStream.receiveFromStation(videoFrameBytes, pbp);
    }
    catch (Exception e)
    {
      log.log(Level.SEVERE, "Caught exception while processing fox video stream bytes.", e);
    }

  }

  /*
   * Subclasses should override this method if dispatching on the packet is
   * different.
   */
  protected void dispatch(FoxMessage videoFrameFromStation)
  {
    if (log.isLoggable(Level.FINE)) log.fine("ClientSideVideoReceiver.dispatch");
    // Starts as empty so that a message without msgType falls through to the unrecognized branch
    // instead of comparing null.
    String msgType = "";
    try
    {
      msgType = videoFrameFromStation.getString("msgType").intern();
    }
    catch (IOException ioe)
    {
      log.severe("ClientSideVideoReceiver: no 'msgType' in the FoxMessage that was received.");
    }

    if (log.isLoggable(Level.FINE)) log.fine("ClientSideVideoReceiver.dispatch msgType =" + msgType);

    if (msgType == "videoStreamTimeout")
    {
      dispatchTimeout(videoFrameFromStation);
    }
    else if (msgType == "videoFrameData")
    {
      dispatchVideoFrameChunk(videoFrameFromStation);
    }
    else log.severe("ClientSideVideoReceiver.dispatch unrecognized msgType: " + msgType);
  }

  /**
   * Notification by client-side video input streams that they are being
   * closed. This implementation removes the stream and notifies the station,
   * but any subclass that relies on more than one video stream per client
   * receiver should override this method.
   */
  public void clientVideoInputStreamClosed(ClientVideoInputStream clientIn)
  throws Exception
  {
    // The stream is removed from the map before the station is told, so chunks still arriving for
    // this id take the unknown-id path and trigger another close request. Failures are logged and
    // then rethrown.
    try
    {
      if (log.isLoggable(Level.FINE)) log.fine("Client side video input stream closed. Video stream id = " + clientIn.getVideoStreamId() + " Video client id = " +
          getVideoClientId());

      synchronized (videoPlayerStreams)
      {
        videoPlayerStreams.remove(clientIn.getVideoStreamId());
      }

      foxVideoChannel.closeVideoStream(getVideoClientId(), clientIn.getVideoStreamId());
    }
    catch (Exception e)
    {
      log.log(Level.SEVERE, "Error closing video input stream", e);
      throw e;
    }
  }

  public void run()
  {
    try
    {
      while (running)
      {
        if (log.isLoggable(Level.FINE)) log.fine("ClientSideVideoReceiver.run call readVideoFrameMessage");
        FoxMessage videoFrameFromStation = readVideoFrameMessage();
        // The second test skips dispatch when a stop or a failed read happened during the blocking
        // read.
        if (running)
        {
          if (log.isLoggable(Level.FINE)) log.fine("ClientSideVideoReceiver.run call dispatch");
          dispatch(videoFrameFromStation);
        }
      }
    }
    finally
    {
      // Set in finally so isDone turns true even when dispatch throws a runtime exception and ends
      // the thread.
      done = true;
    }
  }

  public BFoxVideoChannel getFoxVideoChannel()
  {
    return foxVideoChannel;
  }

  protected static Logger log = Logger.getLogger("fox.clientVideoReceivers");
  /**
   * volatile so that a stop made from another thread is seen by the reader thread's loop, and done
   * is likewise visible to callers of isDone.
   */
  protected volatile boolean running;
  protected volatile boolean done;
  protected BFoxVideoChannel foxVideoChannel;
  protected String videoClientId;
  protected FoxCircuit foxCircuit;
  protected IntHashMap videoPlayerStreams;

  public final static long _256KB = 256L * 1024L;
}
