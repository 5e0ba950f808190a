package com.tridium.videoDriver.videoStream.fox;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxCircuit;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.videoDriver.videoStream.BPlaybackParams;
import com.tridium.videoDriver.videoStream.IVideoDestination;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Receives media Streams from Video Sources and distributes them to
 * clients via Video Player views.
 */
public class BFoxVideoChannel
  extends BFoxChannel
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxVideoChannel.class);

  public BFoxVideoChannel()
  {
    super(CHANNEL_NAME);
  }

  //////////////////////////////////////////////////////////////////////////
  // Channel Overrides
  //////////////////////////////////////////////////////////////////////////

  /**
   * Create the video coordinator if there is none yet.
   */
  public void sessionOpened()
    throws Exception
  {
    if (videoCoordinator == null) videoCoordinator = new StationSideVideoCoordinator();
  }

  public void sessionClosed(Throwable cause)
  {
    if (videoCoordinator != null) videoCoordinator.stopCoordinating();
  }

  public BPlaybackParams getPlaybackParamsForStream(String videoClientId, int videoStreamId)
    throws Exception
  {
    if (clientLog.isLoggable(Level.FINE))
      trace(clientLog, videoClientId, videoStreamId,
            "getPlaybackParamsForStream.");

    FoxResponse rsp = sendRequestFromClientToStation("getPlaybackParamsForStream",
                                                     videoClientId,
                                                     videoStreamId,
                                                     false);

    // No response when the connection is lost.
    if (rsp == null) return null;

    // Find out what the playback parameters are.
    String playbackParamsXml = rsp.getString("playbackParams", null);

    if (clientLog.isLoggable(Level.FINE))
      trace(clientLog, videoClientId, videoStreamId,
             "playbackParamsXml="+playbackParamsXml);

    if (playbackParamsXml == null) return null;

    return (BPlaybackParams)ValueDocDecoder.unmarshal(playbackParamsXml);
  }

  public void pauseVideoStream(String videoClientId, int videoStreamId)
    throws Exception
  {
    sendRequestFromClientToStation("pauseVideoStream",
                                   videoClientId,
                                   videoStreamId,
                                   true);
  }

  public void resumeVideoStream(String videoClientId, int videoStreamId)
    throws Exception
  {
    sendRequestFromClientToStation("resumeVideoStream",
                                   videoClientId,
                                   videoStreamId,
                                   true);
  }

  protected FoxResponse resumeVideoStream(FoxRequest request)
    throws Exception
  {
    String videoClient;
    videoClient = request.getString("videoClient", "Wb");

    try
    {
      int videoClientId = request.getInt("videoClientId");
      videoClient = videoClient+ ':' + videoClientId;
    }
    catch(IOException ioe)
    {
      if(serverLog.isLoggable(Level.FINE))
        serverLog.fine("NOTE: Resuming video stream...this video client does not have " +
                      "a unique integer in this server. This must be enterprise video support. " +
                      "Using unique name instead: " +
                      videoClient);
    }

    int  videoStreamId  = request.getInt("videoStreamId");

    try
    {
      videoCoordinator.resumeVideoStream(videoClient, videoStreamId);
      return new FoxResponse(request);
    }
    finally
    {
      if (serverLog.isLoggable(Level.FINE))
      trace(serverLog, videoClient, videoStreamId,
            "DONE: resumeVideoStream.");
    }
  }
    
  //////////////////////////////////////////////////////////////////////////
  // Operations
  //
  // Normal requests...the following request handlers run on
  // the Workbench side.
  //////////////////////////////////////////////////////////////////////////

  /**
   * Open a video stream.
   * @param proxyObject source of the login request, used to identify the client session
   * @param videoClient the name of the client requesting a video stream
   * @param playbackParams the parameters for the video stream request
   * @param videoStreamId the id associated with this stream
   * @param videoDestination where the final decoded video will be rendered
   */
  public InputStream openVideoStream(BObject proxyObject,
                                     String videoClient,
                                     BPlaybackParams playbackParams,
                                     int videoStreamId,
                                     IVideoDestination videoDestination,
                                     FoxVideoStream foxVideoStream) throws Exception
  {
    if (clientLog.isLoggable(Level.FINE))
      trace(clientLog, videoClient, videoStreamId,
            "Open Video Stream{Video Source Ord = "+playbackParams.getVideoSourceOrd()+"}");

    FoxRequest request     = null;
    
    request = makeRequest("openVideoStream");
    try
    {
      bWbProxyId = BInteger.make(BFoxVideoSource.getFoxWorkbenchRemoteSessionId(proxyObject));
      request.add("videoClientId", bWbProxyId.getInt());
    }
    catch(Exception e)
    {
      // Unique for client in station. Ok if value not sent.
      if (clientLog.isLoggable(Level.FINE))
      {
        trace(clientLog, videoClient, videoStreamId,
          "Unable to look-up videoClientId. This is ok if the video " +
          "server's videoDriver.jar is created after April 1, 2009.");
      }
    }
    
    request.add("videoClient", videoClient);
    request.add("videoStreamId", videoStreamId);

    // Send the Playback Parameters as a BOG.
    ByteArrayOutputStream bogOut = new ByteArrayOutputStream();
    ValueDocEncoder bog = new ValueDocEncoder(bogOut);
    bog.encodeDocument(playbackParams);
    bog.flush();
    bog.close();
    request.add("playbackParams", new String(bogOut.toByteArray()));

    // Start the video receiver if it's not already.
    if (videoReceiver == null || videoReceiver.isDone())
    {
      if (clientLog.isLoggable(Level.FINE))
        trace(clientLog, videoClient, videoStreamId,"openVideoStream() start videoReceiver");

      
      videoReceiver = new ClientSideVideoReceiver(this, videoClient, bWbProxyId);
      videoReceiver.startVideoReceiver();
    }

    // Create an input stream to receive the video data.
    ClientVideoInputStream cin = videoReceiver.getInputStream(videoStreamId, videoDestination, foxVideoStream);
    
    try
    {
      FoxResponse rsp = sendSync(request);
      if (clientLog.isLoggable(Level.FINE))
        trace(clientLog, videoClient, videoStreamId,"openVideoStream() sent openVideoStream request ");

      // Update (DNA style) the orignal playback param to reflect
      // how the original FOX request actually turned out.
      playbackParams.copyFrom(extractPlaybackParms(rsp));

      return cin;
    }
    catch (Exception e)
    {
      cin.close();
      throw e;
    }
  }

  /**
   * Close a video stream.
   * @param videoClientId
   * @param videoStreamId the id of the video stream to close
   */
  protected void closeVideoStream(String videoClientId, int videoStreamId)
    throws Exception
  {
    if (clientLog.isLoggable(Level.FINE))
      trace(clientLog, videoClientId, videoStreamId, "Close Video Stream");

    BFoxClientConnection foxConnection = getClientConnection();
    if (foxConnection == null) return;

    BFoxSession foxSession = foxConnection.getFoxSession();
    if (foxSession == null) return;

    if (foxSession.isConnected())
    {
      FoxRequest request = makeRequest("closeVideoStream");

      if (bWbProxyId != null)
      {
        request.add("videoClientId", bWbProxyId.getInt());

        // Include the video client, but strip out our added suffix.
        String extraSuffix = ":"+bWbProxyId;
        if(videoClientId.endsWith(extraSuffix)) // enterprise client
        {
          request.add("videoClient",
                      videoClientId.substring(0,
                      videoClientId.length()-extraSuffix.length()));
        }
        else request.add("videoClient", videoClientId);  // regular client
      }
      else request.add("videoClient", videoClientId);

      request.add("videoStreamId", videoStreamId);

      if (clientLog.isLoggable(Level.FINE)) trace(clientLog, request, "Send:closeVideoStream");
      sendAsync(request);
    }
    else
    {
      // Station connection has been lost. No need to ask the
      // station to close the stream.
      if (clientLog.isLoggable(Level.FINE))
        clientLog.fine("Unable to ask station to close video stream - connection lost. Video stream id "+
                      "= "+videoStreamId+" Video client id = "+videoClientId);
    }
  }
  
  //////////////////////////////////////////////////////////////////////////
  // Helper
  //////////////////////////////////////////////////////////////////////////
  /**
   * Extract the playback parameters from a FoxResponse
   */
  private BPlaybackParams extractPlaybackParms(FoxMessage videoOpenReq)
  {

    try
    {
      String bogText = videoOpenReq.getString("playbackParams", "");
      if (bogText.length() == 0) return null;
      ValueDocDecoder bogDecoder = new ValueDocDecoder(new ByteArrayInputStream(bogText.getBytes()));
      return (BPlaybackParams)bogDecoder.decodeDocument();
    }
    catch (Exception e)
    {
      return null;
    }
  }
  /**
   * Send a request from the client (Workbench) to the station
   * Requests of this type will be one of the following:
   * <ul><li>pauseVideoStream</li>
   * <li>resumeVideoStream</li>
   * <li>getPlaybackParamsForStream</li>
   * </ul>
   * If the connection for the channel has been lost, null is
   * returned instead of the FoxResponse.
   * @param requestId the name of the method being requested
   * @param videoClientId unique id of the video 'client'
   * @param async flag to control if request is sent asynchronously
   * @return FoxResponse containing any playback params that are returned
   */ 
  private FoxResponse sendRequestFromClientToStation(String requestId,
                                                     String videoClientId,
                                                     int videoStreamId,
                                                     boolean async)
    throws Exception
  {
    BFoxClientConnection foxConnection = getClientConnection();
    if (foxConnection == null) return null;

    BFoxSession foxSession = foxConnection.getFoxSession();
    // TODO: foxSession == null possibly hides an error
    if (foxSession != null && !foxSession.isConnected())
    {
      if (clientLog.isLoggable(Level.FINE))
        trace(clientLog, videoClientId, videoStreamId,
             "Request id "+requestId+" - connection lost.");
      return null;
    }

    FoxRequest request = makeRequest(requestId);

    if (bWbProxyId != null)
    {
      request.add("videoClientId", bWbProxyId.getInt());

      // Include the video client, but strip out our added suffix.
      String extraSuffix = ":"+bWbProxyId;
      if(videoClientId.endsWith(extraSuffix)) // enterprise client
      {
        request.add("videoClient",
                    videoClientId.substring(0,
                    videoClientId.length()-extraSuffix.length()));
      }
      else request.add("videoClient", videoClientId);  // regular client
    }
    else request.add("videoClient", videoClientId);

    request.add("videoStreamId", videoStreamId);

    if (clientLog.isLoggable(Level.FINE))
      trace(clientLog, videoClientId, videoStreamId,"Send:"+requestId);

    if(async)
    {
      sendAsync(request);
      return null;
    }
    
    return sendSync(request);
  }

  //////////////////////////////////////////////////////////////////////////
  // Utility
  //////////////////////////////////////////////////////////////////////////
  /**
   * Trace method for FoxVideoCircuit.
   */
  protected void trace(Logger log, FoxRequest request, String traceStr)
  {
    String cl; int cId; int sId;

    cl  = "Wb";

    try { cl = request.getString("videoClient"); } catch(IOException e) {}

    cId = -1;
    try
    {
      cId = request.getInt("videoClientId");
      cl = cl+":"+cId;
    }
    catch(IOException e) {}

    sId = -1;
    try { sId = request.getInt("videoStreamId"); } catch(IOException e) {}

    trace(log, cl, sId, traceStr);
  }

  /**
   * Trace method for the FoxVideoCircuit
   * @param vcl
   * @param sId
   * @param traceStr
   */
  protected void trace(Logger log, String vcl, int sId, String traceStr)
  {
    log.fine(dtag(vcl, sId)+traceStr);
  }

  /**
   * Trace Method for Fox Video Circuit
   * @param vcl
   * @param sId
   * @param traceStr
   * @param e
   */
  protected void trace(Logger log, String vcl, int sId, String traceStr, Exception e)
  {
    log.log(Level.FINE, dtag(vcl, sId)+traceStr, e);
  }

  /**
   * Log tag for the Fox Video Circuit
   * @param videoClient
   * @param videoStreamId
   * @return
   */
  private String dtag(String videoClient, int videoStreamId)
  {
    return videoClient+"{vsId:"+videoStreamId+"}";
  }
  
  //////////////////////////////////////////////////////////////////////////
  // foxVideoCircuit Implementation
  //////////////////////////////////////////////////////////////////////////
  @Override
  public void circuitOpened(FoxCircuit circuit) throws Throwable
  {
    if (circuit.command == "FoxVideoCircuit")
    {
      if (serverLog.isLoggable(Level.FINE)) serverLog.fine("circuitOpened: FoxVideoCircuit");
      if (videoCoordinator == null) videoCoordinator = new StationSideVideoCoordinator();
      videoCoordinator.coordinateVideoForClient(circuit);
    }
    else
      super.circuitOpened(circuit);
  }
  //////////////////////////////////////////////////////////////////////////
  // Processing
  //////////////////////////////////////////////////////////////////////////
  /**
   * Process fox requests.
   */
  public FoxResponse process(FoxRequest request) throws Throwable
  {
    String command = request.command;

    if (serverLog.isLoggable(Level.FINE)) trace(serverLog, request, "receive:"+command);

    if (command == "openVideoStream")
      return openVideoStream(request);
    else if (command == "closeVideoStream")
    {
      closeVideoStream(request);
      return null;
    }
    else if (command == "pauseVideoStream")
      return pauseVideoStream(request);
    else if (command == "resumeVideoStream")
      return resumeVideoStream(request);
    else if (command == "getPlaybackParamsForStream")
      return getPlaybackParamsForStream(request);
    else throw new InvalidCommandException(command);
  }
  
  //////////////////////////////////////////////////////////////////////////
  // Operations
  //
  // Normal requests...the following request handlers run on
  // the Station side.
  //////////////////////////////////////////////////////////////////////////

  /**
   * Open a video stream in response to a 'client' (Workbench) request.
   * @param request
   * <ul>
   *   <li>videoClient</li>
   *   <li>videoStreamId</li>
   *   <li>playbackParams</li>
   * </ul>
   * @return a Fox Response
   */
  private FoxResponse openVideoStream(FoxRequest request)
    throws Exception
  {
    String videoClient;
    videoClient = request.getString("videoClient", "Wb");

    try
    {
      int videoClientId = request.getInt("videoClientId");
      videoClient = videoClient + ':' + videoClientId;
    }
    catch(IOException ioe)
    {
      // This video client does no have a unique integer in this server.
      // This must be enterprise video support. Using unique name instead.
      if(serverLog.isLoggable(Level.FINE))
      serverLog.fine("NOTE: This video client does not have a unique integer in this server. " +
                     "This must be enterprise video support. Using unique name instead: " +
                     videoClient);
    }
    int videoStreamId  = request.getInt("videoStreamId");

    try
    {
      BPlaybackParams playbackParams = extractPlaybackParms(request);

      if (serverLog.isLoggable(Level.FINE))
        trace(serverLog, videoClient, videoStreamId,
               "Open Video Stream{Video Source Ord = "+playbackParams.getVideoSourceOrd()+"}");

      videoCoordinator.openStreamAsync(playbackParams, videoClient, videoStreamId);

      FoxResponse rsp = new FoxResponse(request);

      // Send the Playback Parameters as a BOG.
      ByteArrayOutputStream bogOut = new ByteArrayOutputStream();
      ValueDocEncoder bog = new ValueDocEncoder(bogOut);
      bog.encodeDocument(playbackParams);
      bog.flush();
      bog.close();
      rsp.add("playbackParams", new String(bogOut.toByteArray()));
      
      return rsp;
      
    }
    finally
    {
      if (serverLog.isLoggable(Level.FINE))
        trace(serverLog, videoClient, videoStreamId,"Done: openVideoStream.");
    }
  }

  /**
   * Pause a video stream.
   * @param request
   * @return FoxResponse
   */
  private FoxResponse pauseVideoStream(FoxRequest request)
    throws Exception
  {
    String videoClient = request.getString("videoClient", "Wb");
    int videoClientId = request.getInt("videoClientId", -1);
    if (videoClientId >= 0)
      videoClient = videoClient+ ':' + videoClientId;

    int videoStreamId = request.getInt("videoStreamId");

    try
    {
      videoCoordinator.pauseVideoStream(videoClient, videoStreamId);
      return new FoxResponse(request);
    }
    finally
    {
      if (serverLog.isLoggable(Level.FINE))
        trace(serverLog, videoClient, videoStreamId, "DONE: pauseVideoStream.");
    }
  }

  private FoxResponse getPlaybackParamsForStream(FoxRequest request)
    throws Exception
  {
    String videoClient;
    videoClient = request.getString("videoClient", "Wb");

    try
    {
      int videoClientId = request.getInt("videoClientId");
      videoClient = videoClient + ':' + videoClientId;
    }
    catch(IOException ioe)
    {
      // This video client does no have a unique integer in this server.
      // This must be enterprise video support. Using unique name instead.
      if(serverLog.isLoggable(Level.FINE))
        serverLog.fine("Getting playback params for video stream...this video client does not have a unique integer in this server. " +
                       "This must be enterprise video support. Using unique name instead: " +
                       videoClient);
    }
    
    int videoStreamId = request.getInt("videoStreamId");

    try
    {
      BPlaybackParams playbackParams = videoCoordinator.getPlaybackParamsForStream(videoClient, videoStreamId);
      FoxResponse foxRsp = new FoxResponse(request);
      if (playbackParams != null)
        foxRsp.add("playbackParams", ValueDocEncoder.marshal(playbackParams));
      return foxRsp;
    }
    finally
    {
      if (serverLog.isLoggable(Level.FINE))
        trace(serverLog, videoClient, videoStreamId, "DONE: getPlaybackParamsForStream.");
    }
  }
  
  /**
   * Close a video stream in response to a 'client' (Workbench) request.
   * @param request the fox request
   */
  private void closeVideoStream(FoxRequest request)
    throws Exception
  {
    String videoClient;
    videoClient = request.getString("videoClient", "Wb");

    try
    {
      int videoClientId = request.getInt("videoClientId");
      videoClient = videoClient + ':' + videoClientId;
    }
    catch(IOException ioe)
    {
      // This video client does no have a unique integer in this server.
      // This must be enterprise video support. Using unique name instead.
      if(serverLog.isLoggable(Level.FINE))
      serverLog.fine("NOTE: This video client does not have a unique integer in this server. " +
                     "This must be enterprise video support. Using unique name instead: " +
                     videoClient);
    }
    
    int videoStreamId = request.getInt("videoStreamId");

    try
    {
      videoCoordinator.closeVideoStream(videoClient, videoStreamId);
    }
    finally
    {
      if (serverLog.isLoggable(Level.FINE))
        trace(serverLog, request,"DONE: closeVideoStream.");
    }

  }

  /**
   * The name of the channel.
   */
  public static final String CHANNEL_NAME = "FoxVideoChannel";

  ///////////////////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////////////////
  /**
   * Coordinates the video streams on the station side.
   */
  protected StationSideVideoCoordinator videoCoordinator;

  /**
   * A unique id for the BWbProxy
   */
  protected BInteger bWbProxyId = null;

  /**
   * A video receiver shared by the video clients of this channel.
   * Each video player has a video input stream which delivers
   * the video data.
   */
  protected ClientSideVideoReceiver videoReceiver;
  
  protected static Logger clientLog  = Logger.getLogger("fox.videoChannel.client");
  protected static Logger serverLog  = Logger.getLogger("fox.videoChannel.server");
  
}
