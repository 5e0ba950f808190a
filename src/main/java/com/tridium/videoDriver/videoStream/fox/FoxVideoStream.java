package com.tridium.videoDriver.videoStream.fox;

import com.tridium.fox.sys.BFoxConnection;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.videoDriver.videoStream.BPlaybackParams;
import com.tridium.videoDriver.videoStream.IVideoDestination;
import com.tridium.videoDriver.videoStream.VideoStream;

import javax.baja.naming.BOrd;

/**
 * FoxVideoStream.
 */
public class FoxVideoStream
  extends VideoStream
{

  /**
   * Opening the channel happens in this constructor, so constructing a FoxVideoStream can throw
   * when the station cannot be reached.
   */
  protected FoxVideoStream(BFoxVideoSource   foxVideoSource,
                           BPlaybackParams   playbackParams,
                           int               videoStreamId,
                           IVideoDestination videoDestination)
    throws Exception
  {
    // Must be set before getChannelBetweenWorkbenchAndStation(), which resolves its session from
    // foxVideoSource.
    this.foxVideoSource = foxVideoSource;

    // open the video stream over the fox channel to the station
    this.videoInputStream = getChannelBetweenWorkbenchAndStation().openVideoStream(foxVideoSource,
                                                                                       "Wb",
                                                                                       playbackParams,
                                                                                       videoStreamId,
                                                                                       videoDestination,
                                                                                       this);
    // Set only after openVideoStream returns; anything called back during the open sees this field
    // unset.
    this.videoPlaybackParams = playbackParams;
  }

  /**
   * Constructor
   */
  protected FoxVideoStream()
    throws Exception
  {
  }

  /**
   * Get the handle to the fox channel on the workbench
   * which can talk to the station to get videos.
   */
  protected BFoxVideoChannel getChannelBetweenWorkbenchAndStation()
  {
    BFoxVideoChannel channel;

    // Serializes channel lookup across all instances of this class.
    synchronized (FoxVideoStream.class)
    {
      // the fox session of the video source
      BFoxSession foxWorkbenchLocalSession = (BFoxSession)BOrd.toSession(foxVideoSource);
      BFoxConnection connectionFromWorkbenchToStation = foxWorkbenchLocalSession.getConnection();
      // The cast assumes the channel registered under "FoxVideoChannel" is a BFoxVideoChannel.
      channel = (BFoxVideoChannel)connectionFromWorkbenchToStation.getChannels().get("FoxVideoChannel",
                                                                                        BFoxVideoChannel.TYPE);
    }

    return channel;
  }

  /**
   * The fox video source
   */
  protected BFoxVideoSource foxVideoSource;

}
