package com.tridium.videoDriver.videoStream.fox;

import com.tridium.videoDriver.videoStream.BPlaybackParams;
import com.tridium.videoDriver.videoStream.IVideoDestination;
import com.tridium.videoDriver.videoStream.decoder.IVideoDecoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.util.Queue;

/**
 * Wraps the input stream. Data written to this input stream
 * (from the station) is made available to normal stream consumers
 * via normal java read calls.
 * <p>
 * The clientVideoInputStream is in charge of communicating to the underlying
 * fox channel when to resume sending data from the station.
 * <p>
 * NOTE: this class maintains a FIFO queue for the incoming frames off the wire.
 * The data structure used for this queue is this.byteArrayQueue.
 */
public class ClientVideoInputStream extends InputStream
{
  /*- Methods -*/

  protected static final int _32K  = 32768;
  /**
   * Byte thresholds used by isBackingUp(): 32K is the floor when not decoding, 512K the floor when
   * a decoder is attached.
   */
  protected static final int _512K = 524288;

  /**
   * Constructor
   */
  protected ClientVideoInputStream(ClientSideVideoReceiver videoReceiver,
                                         int videoStreamId,
                                         IVideoDestination videoDestination,
                                         FoxVideoStream foxVideoStream)
  {
    if (log.isLoggable(Level.FINE))
    {
      log.fine("Opened a fox client video input stream.");
    }

    // This constructor is the only place videoReceiver, videoDestination and foxVideoStream are
    // set; the no-arg constructor leaves them null, so read, close and receiveFromStation need
    // this one.
    this.videoReceiver      = videoReceiver;
    this.closed             = false;
    this.videoStreamId      = videoStreamId;
    this.byteArrayQueue       = new Queue();
    this.buffer             = null;
    this.available          = 0;
    this.videoDestination   = videoDestination;
    this.foxVideoStream     = foxVideoStream;
    this.streamPaused       = false;
  }

  /**
   * Constructor
   */
  protected ClientVideoInputStream()
  {
  }

  /**
   * Reset the queue and buffer state and mark the stream as open again.
   */
  void reopen()
  {
    if (log.isLoggable(Level.FINE))
    {
      log.fine("Re-opened a fox client video input stream.");
    }

    // This locks on the current queue, the same monitor the read methods use for buffer state.
    synchronized (byteArrayQueue)
    {
      // A fresh queue replaces the old one, so frames queued before the reopen are never read;
      // readers still blocked on the old queue's monitor do not see the new one.
      byteArrayQueue   = new Queue();
      buffer           = null;
      bufferPos        = 0;
      available        = 0;
      closed           = false;
      hasReceivedAnyBytes = false;
    }
  }


  /**
   * Close the stream. Prevent any bytes from remaining for the
   * current stream ID.
   */
  public void close() throws IOException
  {
    if (log.isLoggable(Level.FINE))
    {
      log.fine("Closed a fox client video input stream.");
    }

    // Close only does work on the first call; later calls only log.
    if (!this.closed)
    {
      this.closed = true;

      // Interrupting a blocked reader makes dequeue throw InterruptedException, which read turns
      // into InterruptedIOException, so a reader waiting on an empty queue is woken by close.
      if (threadInReadMethod1 != null)
      {
        try
        {
          threadInReadMethod1.interrupt();
        }
        catch (NullPointerException npe)
        {
          // The reader can clear the field in its finally block between the null check and
          // interrupt(), so a NullPointerException here is logged and not rethrown.
          log.log(Level.INFO, "Multi-threaded race condition 1", npe);
        }
      }

      if (threadInReadMethod3 != null)
      {
        try
        {
          threadInReadMethod3.interrupt();
        }
        catch (NullPointerException npe)
        {
          log.log(Level.INFO, "Multi-threaded race condition 3", npe);
        }
      }

      try
      {
        // Any failure from the receiver is rethrown as IOException; closed is already true at that
        // point, so a second close will not retry this call.
        this.videoReceiver.clientVideoInputStreamClosed(this);
      }
      catch (Exception e)
      {
        throw new IOException("Unable to close ClientVideoInputStream: "+e);
      }
    }
  }


  //////////////////////////////////////////////////////////////////////////
  // InputStream Overrides
  //////////////////////////////////////////////////////////////////////////

  public int read() throws IOException
  {
    if (readLog.isLoggable(Level.FINE))
    {
      readLog.fine("Read 1 byte>");
    }

    if (this.closed)
    {
      throw new IOException("ClientVideoInputStream closed." +
                                 " Stream Id = "+this.getVideoStreamId()+
                                 " Client id="+this.videoReceiver.getVideoClientId());
    }

    // The queue's monitor guards buffer, bufferPos and available; receiveFromStation takes the
    // same lock before it enqueues and adds to available.
    synchronized (byteArrayQueue)
    {
      try
      {
        threadInReadMethod1 = Thread.currentThread();
        // Loops past finished buffers; dequeue(-1) blocks until a frame arrives. Empty payloads
        // are never queued, so one pass normally yields a readable buffer.
        while (buffer == null || bufferPos >= buffer.length)
        {
          try
          {
            buffer = (byte[])byteArrayQueue.dequeue(-1);
          }
          catch (InterruptedException ie)
          {
            throw new InterruptedIOException(ie.getLocalizedMessage());
          }

          bufferPos = 0;
        }

        // make note that we gave one character to the consumer
        available--;

        // If the stream was paused, then check to see
        // if it needs to be re-started
        synchronized (streamPausedMonitor)
        {
          if (streamPaused)
          {
            // Resume only once 4096 or fewer unread bytes remain, so the station is not restarted
            // while the consumer is still far behind.
            if (available <= 4096)
            {
              if (log.isLoggable(Level.FINE))
              {
                log.fine("Sending request to Niagara video server to RESUME videoStreamId="+videoStreamId);
              }

              try
              {
                videoReceiver.getFoxVideoChannel().resumeVideoStream(videoReceiver.getVideoClientId(),
                                                                         videoStreamId);
              }
              catch (Exception e)
              {
                log.log(Level.SEVERE, "Unable to resume video stream", e);
                // streamPaused stays true when resume fails, so the next read tries again.
                throw new IOException("Unable to resume video stream: "+e);
              }
              streamPaused = false;
            }
          }
        }

        // return next byte
        return ((buffer[bufferPos++] & 0xFF));
      }
      finally
      {
        threadInReadMethod1 = null;
      }
    }
  }

  /**
   * A null array throws NullPointerException here, before any lock is taken.
   */
  public int read(byte[] b) throws IOException
  {
    return read(b, 0, b.length);
  }

  /**
   * Reads up to len bytes. If the current buffer runs out and more
   * buffers are queued, reading continues into the next buffer.
   */
  public int read(byte[] b, int off, int len) throws IOException
  {
    if (readLog.isLoggable(Level.FINE))
    {
      readLog.fine("Read(byte[], "+off+","+len);
    }

    if (this.closed)
    {
      throw new IOException("ClientVideoInputStream closed." +
                                 " Stream Id = "+this.getVideoStreamId()+
                                 " Client id="+this.videoReceiver.getVideoClientId());
    }

    synchronized (byteArrayQueue)
    {
      try
      {
        threadInReadMethod3 = Thread.currentThread();

        // Unlike read(), this checks only once; a zero-length buffer would give a zero-byte read
        // instead of waiting.
        if (buffer == null ||  bufferPos >= buffer.length)
        {
          try
          {
            buffer = (byte[])byteArrayQueue.dequeue(-1);
          }
          catch (InterruptedException ie)
          {
            throw new InterruptedIOException(ie.getLocalizedMessage());
          }

          bufferPos = 0;
        }

        // Example: a 1000-byte buffer at bufferPos 600 leaves 400; a request for 1500 copies 400
        // and then continues into the next queued buffer if there is one.
        int availableBytesInBuffer = buffer.length - bufferPos;

        if (availableBytesInBuffer >= len)
        {
          // we can satisfy entire read request with this buffer
          System.arraycopy(buffer, bufferPos,
                           b, off,
                           len);

          bufferPos += len;

          // make note that we gave len number of characters to the consumer
          available -= len;

          if (readLog.isLoggable(Level.FINE))
          {
            readLog.fine("Returning len="+len);
          }
          return len;
        }
        else
        {
          // only return enough characters to empty the current buffer
          // the next call to read will pick up with the next buffer
          // that hasn't been read yet
          System.arraycopy(buffer, bufferPos,
                           b, off,
                           availableBytesInBuffer);

          bufferPos += availableBytesInBuffer;

          // make note that we gave availableBytesInBuffer
          // number of characters to the consumer
          available -= availableBytesInBuffer;

          // if more buffers are queued, keep filling the request
          if (byteArrayQueue.size() > 0)
          {
            // The recursive call re-enters the same monitor (Java locks are reentrant) and only
            // runs when another buffer is already queued, so it never blocks part-way through a
            // request that already has bytes.
            return availableBytesInBuffer +
                read(b,
                     off + availableBytesInBuffer,
                     len - availableBytesInBuffer);
          }
          else
          {
            if (readLog.isLoggable(Level.FINE))
            {
              readLog.fine("Returning availableBytesInBuffer="+availableBytesInBuffer);
            }
            return availableBytesInBuffer;
          }
        }
      }
      finally
      {
        // The recursive call also clears this field on return, so the outer read can lose its
        // interrupt target before it exits.
        threadInReadMethod3 = null;

        // if the stream has been paused and we have room
        // now in the buffer, restart the tide of bytes...
        synchronized (streamPausedMonitor)
        {
          // The resume check runs in finally, so it also runs when the read fails; an IOException
          // thrown here replaces the read's own result or exception.
          if (streamPaused)
          {
            if (available <= 4096)
            {
              if (log.isLoggable(Level.FINE))
              {
                log.fine("Sending request to Niagara video server to RESUME videoStreamId="+videoStreamId);
              }

              try
              {
                videoReceiver.getFoxVideoChannel().resumeVideoStream(videoReceiver.getVideoClientId(),
                                                                         videoStreamId);
              }
              catch (Exception e)
              {
                log.log(Level.SEVERE, "Unable to resume video stream", e);
                throw new IOException("Unable to resume video stream: "+e);
              }
              streamPaused = false;
            }
          }
        }
      }
    }
  }

  /**
   * This method is called every time there is new video data from the station.
   * It puts the byte[] payload into a FIFO queue which is made available
   * to the normal InputStream read methods.
   * @param videoFromStation the video payload from the station
   *
   * @param pbp the playback params passed with the payload; if null they are
   *            requested from the station.
   */
  protected void receiveFromStation(byte[] videoFromStation, BPlaybackParams pbp)
  {
    // only do this once per stream open
    if (!hasReceivedAnyBytes   &&
        foxVideoStream != null)
    {
      try
      {
        // check if the playback params have been updated since the stream was opened
        BPlaybackParams updatedPlaybackParams = pbp;
        // Params passed in with the payload are used as given; only a null triggers a round trip
        // to the station.
        if (pbp == null)
        {
          if (log.isLoggable(Level.FINE))
          {
            log.fine("{"+videoStreamId+"} receiveFromStation() - request updatedPlaybackParams");
          }
          updatedPlaybackParams = videoReceiver.foxVideoChannel.getPlaybackParamsForStream(
                                                                    videoReceiver.videoClientId,
                                                                    videoStreamId);
        }
        else if (log.isLoggable(Level.FINE))
        {
          log.fine("{"+videoStreamId+"} receiveFromStation() playBack passed in call ");
        }

        // copy the params onto the video stream
        if (updatedPlaybackParams != null)
        {
          foxVideoStream.getPlaybackParams().copyFrom(updatedPlaybackParams);
        }
      }
      catch (Exception e)
      {
        // A failed params fetch is logged only; the stream is still handed to the destination with
        // the params it already had.
        log.log(Level.SEVERE, "Caught exception while getting updated playback params.", e);
      }
      finally
      {
        // now that the video stream object is all setup, hand it off to the video destination
        videoDestination.receiveVideoStream(foxVideoStream);

        hasReceivedAnyBytes = true;
      }
    }

    if (log.isLoggable(Level.FINE))
    {
      log.fine("ClientVideoInputStream.receiveFromStation.");

      log.fine("  log.iclosed="+closed);

      IVideoDecoder videoDecoder = videoDestination.getVideoDecoder();
      if (videoDecoder == null)
      {
        log.fine("  videoDecocer is null!!");
      }
      else
      {
        log.fine("  videoDecocer.isFinished()="+videoDecoder.isFinished());
      }
    }

    // if there is a payload, store it away...
    if (videoFromStation != null && videoFromStation.length > 0)
    {
      synchronized (byteArrayQueue)
      {
        // store the latest data chunk away (FIFO queue)
        byteArrayQueue.enqueue(videoFromStation);

        // available is a running count of queued but unread bytes; reads subtract what they hand
        // out.
        available = available + videoFromStation.length;
      }

      // make this data available to the packet size averaging algorithm
      updatePacketSizeAvg(videoFromStation.length);
    }

    if (log.isLoggable(Level.FINE))
    {
      log.fine("ClientVideoInputStream.receiveFromStation done");
    }
  }


  //////////////////////////////////////////////////////////////////////////
  // Packet Management
  //////////////////////////////////////////////////////////////////////////

  /**
   * Keep track of the most recent packets in order to
   * compute the average packet size.
   * This is a raw int array and not an object array so as to
   * avoid memory churn.
   */
  protected static final int  NUM_MOST_RECENT_PACKET_SIZES = 10;

  /**
   * A ring buffer of the last 10 sizes; mostRecentPacketId is the next slot to write.
   */
  protected int[] mostRecentPacketSizes        = new int[NUM_MOST_RECENT_PACKET_SIZES];
  protected int   mostRecentPacketId           = 0;
  protected boolean mostRecentPacketAlgorithmWarmedUp = false;

  /**
   * Helper for computeAverageRecentPacketSize().
   * This method just puts newestPacketSize into the queue
   * of recent packets, and increments the cursor (mostRecentPacketId)
   * for the next packet.
   */
  protected void updatePacketSizeAvg(int newestPacketSize)
  {
    synchronized (mostRecentPacketSizes)
    {
      mostRecentPacketSizes[mostRecentPacketId] = newestPacketSize;
      mostRecentPacketId++;
      if (mostRecentPacketId >= NUM_MOST_RECENT_PACKET_SIZES)
      {
        mostRecentPacketId = 0;
        // Once the cursor wraps, every slot holds a real size and the average uses all 10.
        mostRecentPacketAlgorithmWarmedUp = true;
      }
    }
  }

  /**
   * This method computes the average packet size.
   * It uses the most recent packet queue for the calculation.
   * If no packet has been recorded yet, a TooEarlyException is thrown
   */
  protected long computeAverageRecentPacketSize() throws TooEarlyException
  {
    synchronized (mostRecentPacketSizes)
    {
      // the packet size queue has wrapped back to the beginning,
      // so every slot holds a recent size
      if (mostRecentPacketAlgorithmWarmedUp)
      {
        long sumOfMostRecentPacketSizes = 0;

        for (int i=0; i<mostRecentPacketSizes.length; i++)
        {
          sumOfMostRecentPacketSizes += mostRecentPacketSizes[i];
        }

        return sumOfMostRecentPacketSizes / mostRecentPacketSizes.length;
      }
      // the queue hasn't filled up yet
      else
      {
        // Nothing recorded yet; throwing avoids dividing by zero.
        if (mostRecentPacketId <= 0)
        {
          throw new TooEarlyException();
        }
        else
        {
          // average only the packets recorded so far
          long sumOfMostRecentPacketSizes = 0;

          for (int i=0; i<mostRecentPacketId; i++)
          {
            sumOfMostRecentPacketSizes += mostRecentPacketSizes[i];
          }

          // Example: sizes 100, 200 and 300 recorded so far give 600 / 3 = 200 (integer division).
          return sumOfMostRecentPacketSizes / mostRecentPacketId;
        }
      }
    }
  }

  /**
   * Signals that no packet size has been recorded yet; isBackingUp treats it as "not backing up".
   */
  public static class TooEarlyException extends Exception
  {}

  // The payload of data from the station...
  protected Queue byteArrayQueue;

  protected byte[]    buffer;
  protected int       bufferPos;
  protected int       available;

  /**
   * Number of bytes that have been received from the station
   * and not yet read by the consumer.
   *
   * @return the number of queued bytes not yet read.
   * @exception IOException
   */
  public int available() throws IOException
  {
    synchronized (byteArrayQueue)
    {
      // Reads under the queue lock so the count matches the queue contents.
      return this.available;
    }
  }


  //////////////////////////////////////////////////////////////////////////
  // isBackingUp()
  //////////////////////////////////////////////////////////////////////////

  /**
   * Return true only when the input stream is full and
   * it's point strongly to the fact that the media players
   * are slow in processing the bytes (decoding them for display).
   */
  public boolean isBackingUp() throws IOException
  {
    int avail = this.available();

    try
    {
      // getting average packet size will allow set MAX size of buffer
      long avgFrameSize = computeAverageRecentPacketSize();
      avgFrameSize = computeAverageRecentPacketSize();

      boolean isDecoding = (this.videoDestination == null) ? false
          : this.videoDestination.getVideoDecoder() != null;

      long threshold;
      if (isDecoding)
      {
        // Example with a decoder attached: an average of 10,000 bytes gives 1,000,000, above the
        // 512K floor; an average of 2,000 gives 200,000, raised to 524,288.
        threshold = 100 * avgFrameSize;
        if (threshold < _512K)
        {
          threshold = _512K;
        }
      }
      else
      // Not decoding - (ie. Recording)
      {
        // Example without a decoder: an average of 5,000 gives 20,000, raised to the 32K floor of
        // 32,768.
        threshold = 4 * avgFrameSize;
        if (threshold < _32K)
        {
          threshold = _32K;
        }
      }

      // available was read before the average, so the two values can be from different moments.
      boolean retVal = avail > threshold;

      // only printout when backing up
      if (retVal)
      {
        System.out.println(">> Avail = "+avail+" avg = "+avgFrameSize+" decoder="+this.videoDestination.getVideoDecoder());
      }

      return retVal;
    }
    catch (TooEarlyException e)
    {
      // get it next time it's possible
      return false;
    }
  }

//////////////////////////////////////////////////////////////////////////
  // Access
  //////////////////////////////////////////////////////////////////////////

  public int getVideoStreamId()
  {
    return this.videoStreamId;
  }

  /**
   * Mark the stream as paused. Reads resume it once the
   * number of queued bytes has dropped low enough.
   */
  public void streamPaused()
  {
    // Only sets the flag; the actual resume request is sent from the read methods once enough
    // bytes have been consumed.
    synchronized (streamPausedMonitor)
    {
      streamPaused = true;
    }
  }

  public boolean isPaused()
  {
    synchronized (streamPausedMonitor)
    {
      return this.streamPaused;
    }
  }

  public BPlaybackParams getUpdatedPlaybackParams()
  {
    return this.updatedPlaybackParams;
  }

  public void setUpdatedPlaybackParams(BPlaybackParams updatedPlaybackParams)
  {
    this.updatedPlaybackParams = updatedPlaybackParams;
  }


  //////////////////////////////////////////////////////////////////////////
  // Fields
  //////////////////////////////////////////////////////////////////////////

  protected Logger log               = Logger.getLogger("fox.clientInputStream");

  protected Logger readLog           = Logger.getLogger("fox.clientInputStream.read");

  protected FoxVideoStream foxVideoStream;

  // updated playback params (such as totalFrames, FrameRate, clipLength)
  protected BPlaybackParams updatedPlaybackParams = null;
  /**
   * Set by the first receiveFromStation call so the stream is handed to the destination once per open.
   */
  protected boolean hasReceivedAnyBytes = false;

  protected ClientSideVideoReceiver videoReceiver;

  protected boolean closed;

  // what videoStreamId is this clientInputStream handling
  protected int videoStreamId;

  // used for closing this stream easily
  protected volatile Thread threadInReadMethod1;
  protected volatile Thread threadInReadMethod3;

  protected boolean streamPaused;
  /**
   * A separate lock for the pause flag; reads take it while holding the queue lock, so any code
   * taking both must use that same order.
   */
  protected Object streamPausedMonitor = new Object();

  protected IVideoDestination videoDestination;

}
