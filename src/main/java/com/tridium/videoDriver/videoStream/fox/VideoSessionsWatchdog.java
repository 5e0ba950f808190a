package com.tridium.videoDriver.videoStream.fox;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.sys.Sys;

public class VideoSessionsWatchdog implements Runnable
{
  /**
   * Stop the watchdog.
   */
  public void stopWatchdog()
  {
    // Cleared before the interrupt so the woken thread sees it and leaves the loop.
    running = false;
    if (watchdogThread != null)
    {
      watchdogThread.interrupt();
    }
  }

  /**
   * Start the watchdog.
   */
  public void startWatchdog(String client)
  {
    running = true;
    // A second thread is only created when none exists or the previous one has ended, so repeated
    // calls never run two loops on the same session table.
    if (watchdogThread == null || !watchdogThread.isAlive())
    {
      watchdogThread = new Thread(this, "Fox:VideoSession:Watchdog:" + client);
      watchdogThread.start();
    }
  }
  
  /**
   * Add a session to the watchdog
   */
  public void startWatchingSession(StationSideVideoSession videoSession)
  {
    if (watchDogLog.isLoggable(Level.FINE))
    {
      videoSession.trace(watchDogLog, "start watching");
    }
    // The session is both key and value, so adding it twice keeps one entry.
    videoSessionsToWatch.put(videoSession, videoSession);
  }
  
  /**
   * Remove a session from the watchdog
   */
  public void stopWatchingSession(StationSideVideoSession videoSession)
  {
    if (watchDogLog.isLoggable(Level.FINE))
    {
      videoSession.trace(watchDogLog, "stop watching");
    }
    videoSessionsToWatch.remove(videoSession);
  }
        
  /**
   * Watchdog thread runnable method.
   * While the watchdog and the station are running, wakes up every thirty seconds
   * and lets each session that is still being watched run its watchdog check.
   */
  @Override
  public void run()
  {
    if (watchDogLog.isLoggable(Level.FINE))
    {
      watchDogLog.fine("run()");
    }
    while (running && Sys.getStation().isRunning())
    {
      try
      {
        // The sleep comes before the first check, so a session is first checked 30000 ms (thirty
        // seconds) after the thread starts, and the loop condition is only re-read once the sleep
        // ends or is interrupted.
        Thread.sleep(THIRTY_SECONDS_WORTH_OF_TICKS);
        Enumeration<StationSideVideoSession> videoSessionsEnumeration = videoSessionsToWatch.elements();
        while (videoSessionsEnumeration.hasMoreElements())
        {
          StationSideVideoSession videoSessionToWatch = videoSessionsEnumeration.nextElement();
          // The enumeration may still yield a session removed after it was taken, so membership is
          // checked again before its watchdog runs.
          if (videoSessionsToWatch.containsKey(videoSessionToWatch))
          {
            videoSessionToWatch.watchdog(watchDogLog);
          }
        }
      }
      catch (InterruptedException ie)
      {
        if (watchDogLog.isLoggable(Level.FINE))
        {
          watchDogLog.log(Level.FINE, "Interrupted!", ie);
        }
      }
      catch (Exception e)          // catch all type exceptions so the watchdog does not die
      {
        watchDogLog.log(Level.SEVERE, "Exception in VideoSessionsWatchdog.run", e);
      }
    } // while
  } // public void run()

  /** Keep on running? */
  protected boolean running = true;

  /** List of videoSessions to watch */
  protected Hashtable<StationSideVideoSession, StationSideVideoSession> videoSessionsToWatch = new Hashtable<StationSideVideoSession, StationSideVideoSession>();

  /** Watchdog thread */
  protected Thread watchdogThread;
  
  /** represents a length of time, one valid "tick" from the watchdog thread */
  public static final int THIRTY_SECONDS_WORTH_OF_TICKS = 30000;
  
  /**
   * Single logger instance shared by the long running watchdog.
   */
  protected static Logger watchDogLog = Logger.getLogger("fox.stationVideoSessions.watchdog");
}
