/*
 * Streams video from a remote station over a Fox client connection and keeps that connection
 * engaged while the stream is open. The constructor engages the connection once to look up the
 * video channel and opens the stream on it. It then starts a background thread that re-engages the
 * same interest every ENGAGE_RETRY_INTERVAL until closeVideoStream sets the shared volatile closed
 * flag, after which the thread disengages. getChannelBetweenStations must run before that thread
 * starts, because it assigns the connection the thread uses.
 */
package com.tridium.remoteVideo;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.nd.BNiagaraStation;
import com.tridium.videoDriver.videoStream.BPlaybackParams;
import com.tridium.videoDriver.videoStream.IVideoDestination;
import com.tridium.videoDriver.videoStream.fox.BFoxVideoChannel;
import com.tridium.videoDriver.videoStream.fox.ClientVideoInputStream;
import com.tridium.videoDriver.videoStream.fox.FoxVideoStream;

import java.io.IOException;

import javax.baja.log.Log;
import javax.baja.sys.BajaRuntimeException;

public class RemoteFoxVideoStream extends FoxVideoStream
{
  protected RemoteFoxVideoStream(BNiagaraStation  niagaraStation,
		 					   					 BPlaybackParams playbackParams,
		               					 			 int videoStreamId,
		               					 			 IVideoDestination destination)
  throws Exception
  {
  	// the video comes from the remote station, not a local source
    foxVideoSource = null;
    
    this.niagaraStation = niagaraStation;
    this.closed = false;
    // Besides returning the channel, this call assigns connectionBetweenStations, which the
    // maintainer thread reads, so it must come before startConnectionMaintainerThread.
    BFoxVideoChannel videoChannel = getChannelBetweenStations();
    this.videoInputStream = videoChannel.openVideoStream(null, niagaraStation.getName(), playbackParams, videoStreamId, destination, this);
    this.videoPlaybackParams = playbackParams;
    startConnectionMaintainerThread();
	}
  
  protected void startConnectionMaintainerThread()
  {
  	String maintainerThreadName = "remoteVideoStream.keepOpen";
  	// The stream id is appended only for a ClientVideoInputStream, so stream 7 gives
  	// "remoteVideoStream.keepOpen.7"; otherwise the base name is used. The constructor assigns
  	// videoInputStream before calling this method.
  	if (this.videoInputStream instanceof ClientVideoInputStream)
  	{
  		ClientVideoInputStream cvIn = (ClientVideoInputStream) this.videoInputStream;
  		maintainerThreadName += "." + cvIn.getVideoStreamId();
  	}
  	connectionMaintainer = new MaintainRemoteConnection();
  	connectionMaintainerThread = new Thread(connectionMaintainer, maintainerThreadName);
  	connectionMaintainerThread.start();
  }
  
  //////////////////////////////////////////////////////////////////////////
  // Helpers
  //////////////////////////////////////////////////////////////////////////
  
  protected BFoxVideoChannel getChannelBetweenStations()
  {
    connectionBetweenStations = niagaraStation.getClientConnection();

    try
    {
      // The interest is engaged only while the channel is looked up; the finally below always
      // disengages it, so this method keeps no hold of its own once it returns.
      connectionBetweenStations.engageNoRetry(REMOTE_VIDEO_INTEREST);
      if (!connectionBetweenStations.isConnected())
        throw new BajaRuntimeException("Unable to connect Fox channel between the Web Supervisor and the Niagara Station.");
      connectionBetweenStations.getFoxSession();
      // The channel is looked up by the name "FoxVideoChannel" and cast to BFoxVideoChannel.
      return (BFoxVideoChannel)connectionBetweenStations.getChannels().get("FoxVideoChannel", BFoxVideoChannel.TYPE);
    }
    catch (Exception e)
    {
      // Both the not-connected case above and any lookup failure reach the caller as a
      // BajaRuntimeException.
      throw new BajaRuntimeException(e);
    }
    finally
    {
      connectionBetweenStations.disengage(REMOTE_VIDEO_INTEREST);
    }
  }
  
  public void closeVideoStream()
    throws IOException
  {
  	// The flag is set before the stream closes, so the maintainer loop ends on its first check
  	// after its current sleep.
  	closed = true;
  	super.closeVideoStream();
  }
  
  public class MaintainRemoteConnection implements Runnable
  {
		public void run()
		{
      try
      {
    	  // `closed` is volatile, so the maintainer thread sees an update from the closing
    	  // thread on its next check.
    	  while (!closed)
    	  {
    	  	try
    	  	{
    	  		if (log.isTraceOn())
    	  			log.trace("Engaging: " + Thread.currentThread().getName());
    	  		// A failed engage is logged, and the loop keeps retrying instead of ending.
    	  		connectionBetweenStations.engageNoRetry(REMOTE_VIDEO_INTEREST);
    	  	}
    	  	catch (Exception e)
    	  	{
    	  		log.error("Exception while maintaining fox connection to remote station (" + Thread.currentThread().getName() + ".", e);
    	  	}
    	  	finally
    	  	{
    	      try
    	      {
    	        // Because the sleep is in a finally block, every pass waits ENGAGE_RETRY_INTERVAL,
    	        // whether or not the engage succeeded.
    	        Thread.sleep(ENGAGE_RETRY_INTERVAL);
    	      }
    	      catch (InterruptedException e)
    	      {
    	        log.error("Interrupted while maintaining fox connection to remote station (" + Thread.currentThread().getName() + ".", e);
    	      }
    	  	}
    	  }
      }
      finally
      {
      	if (log.isTraceOn())
      		log.trace("Disengaging: " + Thread.currentThread().getName());
        // Runs once the loop exits or throws, releasing this thread's hold on the connection.
        connectionBetweenStations.disengage(REMOTE_VIDEO_INTEREST);        	
      }
		}
  }
  
  //////////////////////////////////////////////////////////////////////////
  // VideoInterest
  //////////////////////////////////////////////////////////////////////////

  static class RemoteVideoInterest implements BFoxClientConnection.Interest
  {
    public String toString() { return "WsVideoInterest"; }
  }
  
  //////////////////////////////////////////////////////////////////////////
  // Fields
  //////////////////////////////////////////////////////////////////////////

  protected MaintainRemoteConnection connectionMaintainer;
  protected Thread connectionMaintainerThread;
  protected volatile boolean closed;
   
  protected BNiagaraStation niagaraStation;
  protected BFoxClientConnection connectionBetweenStations;
  
  /**
   * Given in milliseconds, so 5 * 1000 is five seconds. It is not final, so a new value takes
   * effect on the maintainer's next sleep.
   */
  public static long ENGAGE_RETRY_INTERVAL = 5 * 1000;
  /**
   * This class passes this one shared instance to every engage and disengage call.
   */
  public static final RemoteVideoInterest REMOTE_VIDEO_INTEREST = new RemoteVideoInterest();
  public static final Log log = Log.getLog("fox.remote.videoStream");
}
