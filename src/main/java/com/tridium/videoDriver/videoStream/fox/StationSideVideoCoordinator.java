/*
 * Serves video from station drivers to one Workbench client over a single fox circuit.
 * coordinateVideoForClient covers the client's whole lifetime. It exchanges 'hello' messages,
 * starts the sessions watchdog and stores the FoxVideoConnection in connectionToClient. It then
 * blocks polling until the circuit closes, and closes every session. openStreamAsync resolves a
 * video source, registers a new StationSideVideoSession in videoSessions under its stream id, and
 * asks the source's driver to stream into it. Pause, resume, close and timeout requests find
 * sessions by that id. Sessions send their chunks through connectionToClient, so streaming needs a
 * successful handshake first.
 */
package com.tridium.videoDriver.videoStream.fox;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxCircuit;
import com.tridium.videoDriver.videoStream.BPlaybackParams;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Clock;

/**
 * The StationSideVideoCoordinator coordinates the streaming of video from the
 * drivers to a single Workbench client.
 *
 * Each video stream requested by the client gets its own
 * StationSideVideoSession, keyed by its video stream id. All sessions share
 * the one fox circuit to the client, and are closed when that circuit closes.
 */
@SuppressWarnings({"PMD.GodClass", "PMD.ExcessiveImports", "PMD.TooManyMethods", "PMD.ExcessiveClassLength"})
public class StationSideVideoCoordinator {

    // Protected, so instances come from subclasses or this package; the map starts empty and
    // connectionToClient stays null until a handshake succeeds.
    protected StationSideVideoCoordinator() {
        videoSessionsWatchdog = new VideoSessionsWatchdog();
        videoSessions = new HashMap<Integer, StationSideVideoSession>();
    }

    /**
     * Open a stream from the video source so it can get sent to our client
     * 
     * @param playbackParams the playback parameters of the stream
     * @param videoClient the video client of the stream
     * @param videoStreamId the video stream id of the stream
     */
    public void openStreamAsync(BPlaybackParams playbackParams,
               String videoClient,
               int videoStreamId) {

        if (log.isLoggable(Level.FINE)) {
            trace(videoClient,videoStreamId, "Opening a video stream for client.");
        }

        if (log.isLoggable(Level.FINE)) {
            trace(videoClient,videoStreamId, "Video connection object = " + connectionToClient);
        }

        String videoSourceOrdString = playbackParams.getVideoSourceOrd().toString();
        // place the absolute ord along the wire, not a relative ord
        if (!videoSourceOrdString.startsWith("station:|" )) {
            // For example, a relative ord slot:/Cams/Door goes out as station:|slot:/Cams/Door,
            // while an ord already starting with station:| is left unchanged.
            videoSourceOrdString = "station:|" + videoSourceOrdString;
        }

        BOrd videoSourceAbsOrd = BOrd.make(videoSourceOrdString);
        if (log.isLoggable(Level.FINE)) {
            trace(videoClient,videoStreamId,"Video source ord:" + videoSourceAbsOrd);
        }
        // The resolved object picks the branch below. A BFoxVideoSource is used directly. A
        // component supplies its first BFoxVideoSource child, and gets a new child named
        // FoxVideoSource when it has none, so later requests for that component reuse it.
        BObject videoSourceObject = videoSourceAbsOrd.get();

        BFoxVideoSource foxVideoSource;
        if (videoSourceObject instanceof BFoxVideoSource) {
            foxVideoSource = (BFoxVideoSource) videoSourceObject;
        }
        else if (videoSourceObject.isComponent()){
            BFoxVideoSource[] foxVideoSources = videoSourceObject.asComponent().getChildren(BFoxVideoSource.class);
            if(foxVideoSources == null || foxVideoSources.length == 0){
                videoSourceObject.asComponent().add("FoxVideoSource",foxVideoSource = new BFoxVideoSource());
            } else {
                foxVideoSource = foxVideoSources[0];
            }
        }
        else {
            // Any other kind of object ends the request with a runtime exception before a session
            // is created or registered.
            throw new BajaRuntimeException("Video source neither a BComponent nor a BFoxVideoSource. Unable to stream video over fox." );
        }

        if (log.isLoggable(Level.FINE)) {
            trace(videoClient,videoStreamId,"Video source name:" + foxVideoSource.getName());
        }
        
        StationSideVideoSession newVideoSession =
            new StationSideVideoSession(this,
                                        foxVideoSource,
                                        playbackParams,
                                        videoClient,
                                        videoStreamId);
        if (log.isLoggable(Level.FINE)) {
            trace(videoClient,videoStreamId,"Created StationSideVideoSession.");
        }

        // The session is registered before the driver is asked, so a timeout or close that follows
        // can find it in the map by its stream id.
        videoSessions.put(videoStreamId, newVideoSession);

        if (log.isLoggable(Level.FINE)) {
            trace(videoClient,videoStreamId, "Asking particular video driver for stream.");
        }

        // tell the individual video source driver to stream a video feed for this view/frame
        foxVideoSource.getVideoSourceParent().streamToDestination(newVideoSession.getPlaybackParams(), newVideoSession);

        // The method returns without waiting for the stream; the driver is handed the session as
        // its destination, and streaming begins only once the driver delivers the stream to that
        // session.
        if (log.isLoggable(Level.FINE)) {
            trace(videoClient,videoStreamId,"Finished asking for stream. Stream will arrive or timeout shortly.");
        }
    }


    // Looks the session up by stream id alone; the client name is used only for tracing. Returns
    // null for an unknown or already removed stream id.
    protected BPlaybackParams getPlaybackParamsForStream(String videoClient,
                                              int videoStreamId) {

        if (log.isLoggable(Level.FINE)) {
            trace(videoClient,videoStreamId,"getPlaybackParamsForStream.");
        }

        StationSideVideoSession vidSes = videoSessions.get(videoStreamId);
        if (vidSes == null) {
            return null;
        } else {
            return vidSes.getPlaybackParams();
        }
    }

    // Only sets the session's pause flag, which its streaming thread polls; an unknown stream id
    // is silently ignored.
    protected void pauseVideoStream(String videoClient,
                         int videoStreamId) throws IOException {

        if (log.isLoggable(Level.FINE)) {
            trace(videoClient,videoStreamId,"pauseVideoStream.");
        }

        StationSideVideoSession videoSessionToPause = videoSessions.get(videoStreamId);
        if (videoSessionToPause != null) {
            videoSessionToPause.pause();
        }
    }

    // Clears the pause flag so the streaming thread resumes reading on its next pass; an unknown
    // stream id is ignored.
    protected void resumeVideoStream(String videoClient,
                         int videoStreamId) throws IOException {

        if (log.isLoggable(Level.FINE)) {
            trace(videoClient,videoStreamId,"resumeVideoStream.");
        }
        StationSideVideoSession videoSessionToResume = videoSessions.get(videoStreamId);
        if (videoSessionToResume != null) {
            videoSessionToResume.resume();
        }
    }

    protected void closeVideoStream(String videoClient,
                         int videoStreamId) throws IOException {

        // Removing before closing means a second close for the same id, such as the one a session
        // issues itself when its stream ends, finds nothing and does nothing.
        StationSideVideoSession videoSessionToClose = videoSessions.remove(videoStreamId);

        if (videoSessionToClose != null) {
            if (log.isLoggable(Level.FINE)) {
                trace(videoClient,videoStreamId,"closeVideoStream. Calling videoSession.close()");
            }
            videoSessionToClose.close();
        }
    }

    // Stops the watchdog, then closes and forgets every session; before any handshake there is no
    // connection, so the label Client is used in traces.
    public void stopCoordinating() {
        videoSessionsWatchdog.stopWatchdog();
        if(connectionToClient == null){
            closedCircuitToClient("Client");
        } else {
            closedCircuitToClient(connectionToClient.getVideoClientId());
        }

    }

    // Needs connectionToClient, so it works only after a successful handshake. The client is told
    // of the timeout before the session is removed and closed, and an exception from the send
    // skips the close.
    protected void videoSessionTimeOut(StationSideVideoSession videoSession) throws Exception {
        connectionToClient.sendTimeout(videoSession);
        closeVideoStream(videoSession.getVideoClientId(),videoSession.getVideoStreamId());
    }

    /**
     * Exchanges 'hello' messages with the client and appends the client's id
     * to the given buffer.
     *
     * @return true if the client answered with 'hello'
     */
    protected boolean handshakeClient(FoxCircuit foxCircuit,
                          StringBuffer videoClientId) throws Exception {

        if (log.isLoggable(Level.FINE)) {
            log.fine( "Sending 'hello' to client: " + videoClientId );
        }

        FoxMessage helloMsg = new FoxMessage();
        helloMsg.add("msgType", "hello");
        foxCircuit.writeMessage(helloMsg);
        if (log.isLoggable(Level.FINE)) {
            log.fine( "Hoping to receive 'hello' back from client: " + videoClientId );
        }

        // Blocks until the client replies. A missing client name becomes Client, and an integer
        // clientId, when present, is appended: name wb with clientId 7 gives wb:7.
        FoxMessage helloBack = foxCircuit.readMessage();
        String videoClient = helloBack.getString("client","Client");

        try {
            int intVideoClientId = helloBack.getInt("clientId");
            videoClient = videoClient + ':' + intVideoClientId;
        } catch (IOException ioe) {
            if (log.isLoggable(Level.FINE)) {
                log.fine( "NOTE: This video client does not have a unique integer in this server. "
                      + "Assuming unique name: " + videoClient );
            }
        }

        // The id is appended even when the reply is not a hello; only the returned flag tells
        // success from failure.
        videoClientId.append(videoClient);
        String helloBackMsgType = helloBack.getString("msgType");
        if ("hello".equals(helloBackMsgType)) {
            return true;
        } else {
            return false;
        }
    }

    // Blocks the calling thread, checking the circuit once a second. An interrupt is only logged
    // and the loop continues, so only a closed circuit ends it. The finally block tells the
    // connection it is closed even if the loop exits by an exception.
    protected void holdCircuitOpen(FoxVideoConnection clientConnection, String videoClientId) {
        try {
            if (log.isLoggable(Level.FINE)) {
                log.fine( "Holding the circuit connection open = " + videoClientId );
            }
            
            while (clientConnection.circuit.isOpen()){
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    if (log.isLoggable(Level.FINE)) {
                        log.fine("Interupted while servicing client " + videoClientId);
                    }
                }
            }
        } finally {
            clientConnection.connectionClosed();
            if (log.isLoggable(Level.FINE)) {
                log.fine( "Done holding the circuit connection open = " + videoClientId );
            }
        }
    }

    /**
     * Handshakes with a Workbench client over the given circuit and serves
     * its video streams until the circuit closes.
     */
    public void coordinateVideoForClient(FoxCircuit foxCircuit) throws Exception {
        // Stays Unknown when the handshake fails, and is the name the final trace prints.
        String videoClientId = "Unknown";
        try {    
            StringBuffer videoClientIdBuffer = new StringBuffer();
            if (handshakeClient(foxCircuit, videoClientIdBuffer)) {
                if (log.isLoggable(Level.FINE)) {
                    log.fine( "Hankshake successful. client: " + videoClientIdBuffer);
                }
                videoClientId = videoClientIdBuffer.toString();
                if (log.isLoggable(Level.FINE)) {
                    log.fine( "Starting video watchdog. client: " + videoClientIdBuffer);
                }
                videoSessionsWatchdog.startWatchdog(videoClientId);

                // Stored in the shared field that every session reads when it sends a chunk or a
                // timeout, and that stopCoordinating reads for the client id.
                connectionToClient = new FoxVideoConnection(this,foxCircuit,videoClientId);
                if (log.isLoggable(Level.FINE)) {
                    log.fine( "Video connection open to client: " + videoClientId );
                }
                // Blocks here for as long as the circuit is open; once it returns, every session
                // of this client is closed.
                holdCircuitOpen(connectionToClient,videoClientId);
                closedCircuitToClient(videoClientId);
            }
            else {
                // The session id only feeds the trace; a circuit without a session logs an empty
                // id.
                String sessionId = "";
                if (foxCircuit.session()!= null) {
                    sessionId = foxCircuit.session().getId();
                }
                if (log.isLoggable(Level.FINE)) {
                    log.fine( "Hankshake unsuccessful. Session id: " + sessionId);
                }
            }
        } finally {
            if (log.isLoggable(Level.FINE)) {
                log.fine( "Circuit to Workbench client must close. Client: " + videoClientId + "[" + Clock.ticks() + "]" );
            }
        }
    }

    // Closes every registered session, logging a failure instead of rethrowing it so the remaining
    // sessions still close, then empties the map. Runs both after the circuit closes and from
    // stopCoordinating.
    public void closedCircuitToClient(String videoClientId) {
        Iterator<StationSideVideoSession> videoSessionsIterator = videoSessions.values().iterator();
        while (videoSessionsIterator.hasNext()) {
            StationSideVideoSession videoSession = videoSessionsIterator.next();
            try {
                if (log.isLoggable(Level.FINE)) {
                    trace(videoClientId,videoSession.getVideoStreamId(),"Close video session " );
                }
                videoSession.close();
            } catch (IOException e) {
                log.log(Level.SEVERE, dtag(videoClientId,videoSession.getVideoStreamId())
                                  + "Unable to close video session after circuit was closed.",
                                    e);
            }
        }
        videoSessions.clear();
    }

    private void trace(String videoClient,int videoStreamId, String traceStr) {
        log.fine(dtag(videoClient,videoStreamId) + " " + traceStr);
    }

    // Trace prefix, for example wb:7{vsId:3}.
    private String dtag(String videoClient,int videoStreamId){
        return  videoClient + "{vsId:" + videoStreamId + "}" ;
    }

    public VideoSessionsWatchdog getVideoSessionsWatchdog() {
        return videoSessionsWatchdog;
    }
    
    //*************************************************************************
    // My little black book
    //*************************************************************************

    protected VideoSessionsWatchdog videoSessionsWatchdog;
    // Open sessions keyed by video stream id; an entry leaves the map when its stream is closed or
    // when the circuit closes.
    protected HashMap<Integer, StationSideVideoSession> videoSessions;
    // Null until a handshake succeeds.
    protected FoxVideoConnection connectionToClient;

    protected Logger log = Logger.getLogger("fox.videoCoordinator");
}
