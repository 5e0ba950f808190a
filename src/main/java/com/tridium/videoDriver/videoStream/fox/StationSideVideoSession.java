/*
 * Runs one streaming thread per client video stream. The thread reads up to 4096 bytes at a time
 * from the driver's stream and sends each chunk to the Workbench client as a "videoFrameData" Fox
 * message over the coordinator's client connection. The driver's stream arrives late through
 * receiveVideoStream, which starts the thread unless close has already run. After each write the
 * thread waits on sendToGuiMonitor until asyncMessageSent or close notifies it, or ten seconds
 * pass. The watchdog method closes sessions whose last delivery is too old, and run slows itself
 * down when platform CPU usage is high.
 */
package com.tridium.videoDriver.videoStream.fox;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxAsyncCallbacks;
import com.tridium.fox.session.FoxSession;
import com.tridium.sys.Nre;
import com.tridium.videoDriver.videoStream.BPlaybackParams;
import com.tridium.videoDriver.videoStream.IVideoDestination;
import com.tridium.videoDriver.videoStream.IVideoSession;
import com.tridium.videoDriver.videoStream.IVideoStream;
import com.tridium.videoDriver.videoStream.decoder.IVideoDecoder;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.io.ValueDocEncoder;
import javax.baja.sys.Clock;

/**
 * A StationSideVideoSession manages video streaming between the station
 * drivers and one particular view of Workbench.
 */
public class StationSideVideoSession implements IVideoDestination,
                                                FoxAsyncCallbacks,
                                                Runnable {

    /**
     * Create a session for one video stream of a client. Called by the
     * StationSideVideoCoordinator.
     */
    protected StationSideVideoSession(StationSideVideoCoordinator videoCoordinator,
                                      BFoxVideoSource foxVideoSource,
                                      BPlaybackParams playbackParams,
                                      String videoClientId,
                                      int videoStreamId) {

        this.stationSideVideoCoordinator = videoCoordinator;
        this.foxVideoSource = foxVideoSource;
        this.playbackParams = playbackParams;
        this.videoClientId = videoClientId;
        this.videoStreamId = videoStreamId;
    }

    /**
     * Only the field initializers run here, so coordinator, source, ids and playback parameters
     * stay null.
     */
    protected StationSideVideoSession() {
    }

    public String getVideoClientId() {
        return videoClientId;
    }

    public int getVideoStreamId() {
        return videoStreamId;
    }

    public BPlaybackParams getPlaybackParams() {
        return playbackParams;
    }

    public BFoxVideoSource getFoxVideoSource() {
        return foxVideoSource;
    }

    public StationSideVideoCoordinator getStationSideVideoCoordinator() {
        return stationSideVideoCoordinator;
    }

    /**
     * Called by the driver once the requested video stream exists.
     * 
     * Make note that the VideoStream gets created late and not early. The
     * streams get created on the video source and not on the video destination.
     * 
     * If this session was closed before the stream arrived, the late stream
     * is closed right away; otherwise streaming starts.
     */
    public void receiveVideoStream(IVideoStream videoStream) {
        if (log.isLoggable(Level.FINE)) {
            trace(log,"Received video stream for underlying video driver. " + closed );
        }
        // The stream is stored before the closed check so that a later close() also closes it. Its
        // playback parameters replace the requested ones and are the ones marshalled into the
        // first chunk message.
        this.driverVideoStream = videoStream;
        this.playbackParams = videoStream.getPlaybackParams();

        // closed can already be true if close() ran, for example from the watchdog, before the
        // driver produced the stream.
        if(closed) {
            if (stationSideVideoCoordinator.log.isLoggable(Level.FINE)) {
                stationSideVideoCoordinator.log.fine(
                        "Received stream from driver after the video stream was closed. Video client = " +
                                videoClientId +
                                ". Video stream = " +
                                videoStreamId
                );
            }
            try {
                // The late stream is closed and the coordinator is told to drop it; no thread is
                // ever started for this session.
                videoStream.closeVideoStream();
                stationSideVideoCoordinator.closeVideoStream(getVideoClientId(), getVideoStreamId());
            } catch(IOException e) {
                if (log.isLoggable(Level.FINE)) {
                    trace(log, "Error closing late stream", e);
                }
            }
        }
        else {
            // Streaming starts only on this path, so a session that never receives a stream never
            // runs a thread.
            startStationSideVideoSession();
        }
    }

    public void videoStreamTimeout() {
        if (log.isLoggable(Level.FINE)) {
            trace(log,"Video stream timeout from underlying video driver." );
        }
        if (stationSideVideoCoordinator.log.isLoggable(Level.FINE)) {
            stationSideVideoCoordinator.log.fine(
              "Driver notified session of video stream timeout. Video client id = " +
                  videoClientId +
                  " Video stream = " +
                  getVideoStreamId() );
        }

        try {
            // Any failure is logged as severe and swallowed, so the driver's timeout callback
            // never throws.
            stationSideVideoCoordinator.videoSessionTimeOut(this);
        } catch (Exception e) {
            log.log(Level.SEVERE, "Unable to notify client that its video stream timed out:  " + e  );
        }
    }

    public IVideoSession getVideoSession() {
        return null;
    }

    public IVideoDecoder getVideoDecoder() {
        return null;
    }

    /**
     * Holds the 4096-byte buffer until the streaming thread finishes, after which this returns
     * null.
     */
    public byte[] getReceiveBuffer(){
        return receiveBuffer;
    }

    /**
     * Start me
     */
    public void startStationSideVideoSession() {
        // The running flag makes repeated calls start at most one thread while the session is
        // running.
        if(!running) {
            if (log.isLoggable(Level.FINE)) {
                trace(log, "startStationSideVideoSession()" );
            }

            running = true;
            // The thread name joins client id and stream id, e.g. client "abc" and stream 3 give
            // "Fox:VideoSession:abc.3".
            myThread = new Thread(this, "Fox:VideoSession:" + getVideoClientId() + "." + getVideoStreamId());
            myThread.start();
        }
    }

    /**
     * Closes the session once no chunk has been delivered for 30000 ticks, checked against the
     * time the last chunk's send wait ended or the stream was last resumed. lastChunkToGuiTicks
     * starts at construction time, so a stream that never sends is closed 30 seconds after the
     * session was created.
     */
    public void watchdog(Logger watchDogLog) {
        if (watchDogLog.isLoggable(Level.FINE)) {
            trace(watchDogLog,"watchdog check. videoClientId=" + videoClientId + " videoStreamId=" + videoStreamId );
        }

        // Example: last delivery at 100000 ticks and now 131000 gives 31000, which meets the 30000
        // limit and closes the session; at 125000 the delta of 25000 leaves it open.
        long deltaTicksSinceLastChunkSentToClient = (Clock.ticks()) - lastChunkToGuiTicks;
        // close the session once no chunk has reached the client for 30 seconds
        if (deltaTicksSinceLastChunkSentToClient >= 30000L) {
            if (watchDogLog.isLoggable(Level.FINE)) {
                trace(watchDogLog,"Too much time has elapsed. Closing video session videoClientId=" + videoClientId + " videoStreamId=" + videoStreamId);
            }
            try {
                // close() sets closed, wakes any waiting send and interrupts the thread, so the
                // run loop ends on its next check.
                close();
            } catch (IOException ioe) {
                if (watchDogLog.isLoggable(Level.FINE)) {
                    trace(watchDogLog,"IOException occurred while closing video session videoClientId=" + videoClientId + " videoStreamId=" + videoStreamId,ioe);
                }
            }
        }

    }

    /**
     * Pause this stream.
     */
    public void pause() {
        // While paused, the run loop only sleeps in 100 ms steps and sends nothing;
        // lastChunkToGuiTicks is not refreshed, so a watchdog check can still close a long-paused
        // session.
        paused = true;
    }

    /**
     * Resume this stream.
     */
    public void resume() {
        // The clock is reset before paused is cleared so that time spent paused is not counted
        // against the 30-second watchdog limit.
        lastChunkToGuiTicks = Clock.ticks();
        paused = false;
    }

    /**
     * Close this stream
     *
     * @throws java.io.IOException
     */
    public void close() throws IOException {
        if (log.isLoggable(Level.FINE)) {
            trace(log, "close",null );
        }
        // closed is set first so a thread blocked in read() discards its data once read returns,
        // and the notifyAll releases a thread waiting for a chunk to be sent.
        closed = true;
        synchronized (sendToGuiMonitor) {
            sendToGuiMonitor.notifyAll();
        }

        try {
           // With no stream yet there is nothing to close here; when the stream arrives,
           // receiveVideoStream sees closed and closes it.
           if(driverVideoStream==null) {
               if (log.isLoggable(Level.FINE)) {
                   closedEarly = true;
                   trace(log,"Closed before receiving video stream.");
               }
           }
           else {
                driverVideoStream.closeVideoStream();
           }
        } catch (IOException e) {
            // Exceptions are logged and rethrown, so on failure the steps below (clearing running,
            // interrupting the thread) are skipped.
            log.log(Level.SEVERE, "IO Exception closing driver video stream", e);
            throw e;
        } catch (RuntimeException rte) {
            log.log(Level.SEVERE, "Runtime Exception closing driver video stream", rte);
            throw rte;
        }

        running = false;
        if(myThread != null) {
            // The interrupt breaks the thread out of its 100 ms sleeps and the monitor wait, so it
            // exits without waiting out the timeout.
            myThread.interrupt();
        }

        // Buffers are released here only when the thread has already ended. When close runs from
        // run's own finally block the thread is still alive, so run releases them itself.
        if ( (myThread != null) && !myThread.isAlive()) {
            receiveBuffer = null;
            playbackParams = null;
        }
    }



    /**
     * Wake the streaming thread waiting for the chunk to be sent.
     */
    public void asyncMessageSent(FoxSession session, FoxMessage message){
        // Woken here by the Fox layer once a chunk message has gone out, which ends the wait in
        // transferOneChunk before its ten-second timeout.
        if (xferLog.isLoggable(Level.FINE)) {
            trace(xferLog,"[" + Clock.ticks() + "]Chunk was transmitted. Video client id = " + videoClientId);
        }
        synchronized (sendToGuiMonitor) {
            sendToGuiMonitor.notifyAll();
        }
    }
    /**
     * Run the video streaming thread
     */
    public void run() {
        try {
            if (log.isLoggable(Level.FINE)) {
                trace(log,"Running",null );
            }
            // Only the first call to transferOneChunk is asked to attach the playback parameters.
            boolean firstPass = true;
            while (running && !closed) {
                try {
                    if(!paused) {
                        // The session is registered with the coordinator's watchdog only around
                        // one transfer; the finally block unregisters it even when the transfer
                        // throws.
                        stationSideVideoCoordinator.getVideoSessionsWatchdog().startWatchingSession(this);
                        try {
                            transferOneChunk(firstPass);
                            firstPass = false;
                        } finally{
                            stationSideVideoCoordinator.getVideoSessionsWatchdog().stopWatchingSession(this);
                        }

                        long nowTicks = Clock.ticks();
                        int cpuUtilization = Nre.getPlatform().getCpuUsage();
                        // Above 75 percent CPU the thread sleeps 100 ms at most once per
                        // cpuBackoffInterval ticks, and each backoff shrinks the interval to half
                        // plus one. From 1000 it goes 501, 251, 126, 64, 33, 17, 9, 5, 3, 2 and
                        // stays at 2, so backoffs become more frequent while load stays high.
                        if (cpuUtilization > 75) {
                            if ((nowTicks - ticksLastCpuBackoff) >= cpuBackoffInterval) {
                                // The info message is written only when an hour or more has passed
                                // since the previous backoff, which keeps it rare under sustained
                                // load.
                                if (((nowTicks - ticksLastCpuBackoff) >= ONE_HOURS_WORTH_OF_TICKS) && (cpulog.isLoggable(Level.INFO) )) {
                                    cpulog.info( "Excessive CPU utilization. Slowing down fox video stream mechanism. cpuBackoffInterval = " + cpuBackoffInterval );
                                }
                                ticksLastCpuBackoff = nowTicks;
                                Thread.sleep(100);
                                cpuBackoffInterval = (cpuBackoffInterval >> 1) + 1;
                            }
                        }
                        else {
                            // At normal load the interval doubles each pass once it has elapsed
                            // since the last backoff, e.g. 2, 4, 8 up to 512 and then 1024, which
                            // the cap below pulls back to 1000.
                            if ((nowTicks - ticksLastCpuBackoff) >= cpuBackoffInterval) {
                                if (cpuBackoffInterval < MAX_CPU_BACKOFF_INTERVAL) {
                                    cpuBackoffInterval = cpuBackoffInterval << 1;
                                }
                                // never let the interval grow past its maximum
                                if (cpuBackoffInterval > 1000) {
                                    cpuBackoffInterval = 1000;
                                }
                            }
                        }
                        // ticksLastCpuTrace is static, so this trace is limited to one line per
                        // ten seconds across all sessions, not per session.
                        if (cpulog.isLoggable(Level.FINE) && ((nowTicks-ticksLastCpuTrace)>TEN_SECONDS_WORTH_OF_TICKS)) {
                            ticksLastCpuTrace = nowTicks;
                            trace(cpulog, "Streaming video. CPU utilization = " + cpuUtilization + "  cpuBackoffInterval = " + cpuBackoffInterval);
                        }
                    } else {
                        // A paused session polls every 100 ms and is not registered with the
                        // per-transfer watchdog during this sleep.
                        Thread.sleep(100);
                    }
                } catch (Exception e) {
                    if (log.isLoggable(Level.FINE)) {
                        trace(log,"Exception occurred transferring a chunk of video Video Client Id = "
                                + getVideoClientId() +
                                " Video stream Id = " +
                                getVideoStreamId(),e);
                    }
                    // Any exception, including the InterruptedException caused by close(), ends
                    // the loop, and the finally block then closes the session.
                    running = false;
                }
            }
        } finally {
            if (log.isLoggable(Level.FINE)) {
                trace(log,"finished running",null );
            }

            try {
                // close runs again even if the loop ended because of an earlier close, which
                // closes the driver stream again. The buffer and parameters are cleared here
                // because close's own release check sees this thread still alive.
                close();
                receiveBuffer = null;
                playbackParams = null;
            } catch (IOException e) {
                log.log(Level.SEVERE, "Error closing/de-allocating driver video stream", e);
            }
        }
    }

    protected void trace(Logger log,String traceStr) {
        log.fine(videoClientId + "{vsId:" + videoStreamId + "}" + traceStr);
    }

    protected void trace(Logger log, String traceStr, Exception e) {
        log.log(Level.FINE,videoClientId + "{vsId:" + videoStreamId + "}" + traceStr,e);
    }



    private void transferOneChunk(boolean addPlayback) throws Exception {
        // The connection is read from the coordinator on every chunk, so a connection that has
        // gone away stops streaming through the exception.
        FoxVideoConnection videoConnection = stationSideVideoCoordinator.connectionToClient;
        if(videoConnection == null){
            throw new IllegalStateException("Fox video connection is null.");
        }

        int n=0;
        if (xferLog.isLoggable(Level.FINE)) {
            trace(xferLog, "[" + Clock.ticks() + "]Reading 4K chunk from driver stream. Video stream id = " +
                                      getVideoStreamId() + " Video client id = " + getVideoClientId());
        }

        try {
            // Reads up to 4096 bytes. A read failure is turned into -1 so it takes the same path
            // as end of stream.
            n = driverVideoStream.getInputStream().read(getReceiveBuffer());
        } catch (Exception e) {
            if (xferLog.isLoggable(Level.FINE)) {
               trace(xferLog, "Exception while reading chunk of video from driver: ",e);
            }
            n=-1;
        }

        // stream might have been closed while the video session was blocked in the read() method
        // so throw the data away and just close up shop.
        if(closed)
            return;

        // A positive count is sent, a negative count ends the session, and zero causes a short
        // sleep and a retry on the next pass.
        if (n > 0) {
            if (xferLog.isLoggable(Level.FINE)) {
                trace(xferLog, "[" + Clock.ticks() + "]Sending chunk to Gui client. Size=" + n +
                                          " Video stream id = " + getVideoStreamId() + " Video client id = " + videoConnection.getVideoClientId() );
            }
            FoxMessage frameChunkMsg = new FoxMessage();
            frameChunkMsg.add("msgType", "videoFrameData");
            frameChunkMsg.add("videoStreamId", getVideoStreamId());
            if(addPlayback) {
                // Playback parameters are marshalled into a value document and go only into the
                // first message.
                frameChunkMsg.add("playbackParams", ValueDocEncoder.marshal(playbackParams));
            }
            // Only the first n bytes of the shared buffer belong to this chunk.
            frameChunkMsg.add("videoFrameChunk", getReceiveBuffer(), n);
            // Write and wait happen inside one synchronized block, so a notifyAll from another
            // thread can only run once wait has released the monitor.
            synchronized (sendToGuiMonitor) {
                videoConnection.writeChunkToCircuit(this, frameChunkMsg, getVideoStreamId());
                // The wait lasts at most ten seconds, and the delivery time is stamped whether the
                // thread was notified or timed out.
                sendToGuiMonitor.wait(10000);
                lastChunkToGuiTicks = Clock.ticks();
            }
        } else {
            if (n != 0 ) {
                // The coordinator drops the stream first; the IOException then stops the run loop.
                stationSideVideoCoordinator.closeVideoStream(videoConnection.getVideoClientId(), getVideoStreamId());
                throw new IOException("Stream closed closed while reading block of video for Workbench client. Video stream id = " +
                                       getVideoStreamId() + " Video client id = " + videoConnection.getVideoClientId());
            }
            else {
                if (xferLog.isLoggable(Level.FINE)) {
                    trace(xferLog, "Call to read from underlying video stream returned with zero bytes. Video stream id = " +
                                              getVideoStreamId() + " Video client id = " + videoConnection.getVideoClientId());
                }
                // A zero-byte read is retried after 100 ms, on the next pass of the run loop.
                Thread.sleep(100);
            }
        }


    }

    //*************************************************************************
    // Private/Protected Data
    //*************************************************************************

    protected long lastChunkToGuiTicks = Clock.ticks();

    protected IVideoStream driverVideoStream;
    protected String videoClientId;
    protected int videoStreamId;
    protected BPlaybackParams playbackParams;
    protected StationSideVideoCoordinator stationSideVideoCoordinator;
    /**
     * Its size sets the largest chunk carried by one message.
     */
    protected byte[] receiveBuffer = new byte[4096];
    protected BFoxVideoSource foxVideoSource;
    /**
     * Shared by the streaming thread, asyncMessageSent and close to signal that a send finished or
     * the session closed.
     */
    protected Object sendToGuiMonitor = new Object();
    protected boolean running = false;
    protected boolean closed = false;
    protected boolean paused = false;
    protected boolean closedEarly = false;
    protected Thread myThread;
    /**
     * Static, so it is shared by every session in the process.
     */
    protected static long ticksLastCpuTrace = 0;

    protected static final int MAX_CPU_BACKOFF_INTERVAL = 1000; // 1 seconds
    /**
     * Kept between 2 and 1000 by the halving and doubling in run.
     */
    protected int cpuBackoffInterval = 1000;     // start out with the longest possible interval 1 seconds
    /**
     * Starting at zero means the first high-CPU check backs off as soon as the tick count reaches
     * the interval.
     */
    protected long ticksLastCpuBackoff = 0;

    protected static final int ONE_HOURS_WORTH_OF_TICKS = 3600000;
    protected static final int TEN_SECONDS_WORTH_OF_TICKS = 10000;

    
    protected static Logger log = Logger.getLogger("fox.stationVideoSessions");
    protected static Logger xferLog = Logger.getLogger("fox.stationVideoSessions.transfer");
    protected static Logger cpulog = Logger.getLogger("fox.stationVideoSessions.cpu");

}
