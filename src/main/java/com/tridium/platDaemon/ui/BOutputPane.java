package com.tridium.platDaemon.ui;

import com.tridium.platDaemon.BDaemonSurrogate;
import com.tridium.platform.daemon.BAppSurrogate;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.ui.util.BInputStreamPane;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.file.BFileSystem;
import javax.baja.file.FilePath;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Text pane that shows the live console output of the daemon or of one app, and can also copy
 * every appended line to a capture file and keep that copy going while the pane itself is paused.
 */
public class BOutputPane extends BInputStreamPane {

/*-
class BOutputPane
{
  properties
  {
  }
}
-*/

 /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.platDaemon.ui.BOutputPane(1823587330)1.0$ @*/

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOutputPane.class);

 /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BOutputPane() {}
  public BOutputPane(int rows, int cols) { super(rows, cols); }
  /**
   * With updatesOnly set, the output request asks for new output only rather than the buffered
   * history; the other constructors leave it false.
   */
  public BOutputPane(int rows, int cols, boolean updatesOnly) { super(rows, cols); this.updatesOnly = updatesOnly; }

////////////////////////////////////////////////////////////////
// Overrides
////////////////////////////////////////////////////////////////

  /** Will return null if no session is loaded. */
  @Override
  protected InputStream getInputStream()
  {
    try
    {
      // No session has been set, so there is nothing to read; a null stream is returned rather
      // than an exception.
      if (daemon == null) return null;
      // With no app selected the pane shows the daemon's own output.
      if (app == null) return daemon.getDaemonOutput(true, updatesOnly);
      else return app.getAppOutput(true, updatesOnly);
    }
    catch (RuntimeException re) { throw re; }
    catch (Exception e) { throw new BajaRuntimeException(e); }
  }

////////////////////////////////////////////////////////////////
// loadValue and state
////////////////////////////////////////////////////////////////

  public void loadDaemon()
  {
    BAppSurrogate oldApp = this.app;
    this.app = null;
    // Reload only when this switches away from an app, or when no watcher is running yet; if the
    // daemon is already showing and being watched, nothing is done.
    if (oldApp != null || watcher == null)
      load();
  }

  /**
   * Load the specified app.
   */
  public void loadApp(BAppSurrogate value)
  {
    BAppSurrogate oldApp = this.app;
    this.app = value;
    // Compared by reference, so reloading the same surrogate does not restart the stream. A null
    // value reaches this point when an app was set before and fails on the next line.
    if( oldApp != this.app )
    {
      // The session and the buffer size must be set before load(), because load() opens the stream
      // through the new daemon surrogate.
      setSession(app.getDaemonSession());
      setOutputBufferSize(app.getLogBufferSize());
      load();
    }
  }

////////////////////////////////////////////////////////////////
// Session
////////////////////////////////////////////////////////////////

  public void setSession(BDaemonSession session)
  {
    // Each call wraps the session in a fresh surrogate, which replaces any earlier one.
    this.daemon = new BDaemonSurrogate(session);
  }

////////////////////////////////////////////////////////////////
// updating
////////////////////////////////////////////////////////////////

  public void setCapturePath(FilePath value) { this.capturePath = value; }

  @Override
  protected synchronized void startUpdates(BInputStreamPane.OutputWatcher value)
  {
    if (capturePath != null)
    {
      try
      {
        // The writer is opened with UTF-8, matching the charset resumeUpdates uses to read the file
        // back.
        captureWriter = new BufferedWriter(new OutputStreamWriter(BFileSystem.INSTANCE.makeFile(capturePath).getOutputStream(), StandardCharsets.UTF_8), 8192);
      }
      catch (IOException ioe)
      {
        // When the file cannot be opened, output still goes to the pane and captureWriter stays
        // null, so pause will act as a stop.
        log.log(Level.WARNING, "Failed to create output pane capture writer (" + capturePath + "), can not stream output", ioe);
      }
    }

    // A new watcher always starts in the unpaused state, even if the pane was paused before.
    paused = false;

    super.startUpdates(value);
  }

  @Override
  public void append(String text)
  {
    // Without capture there is no pause state to respect, so the text goes straight to the pane.
    if (captureWriter == null)
    {
      super.append(text);  // Write to pane only, we're not capturing to a file stream
    }
    else
    {
      // Holding this lock keeps appends from mixing with resumeUpdates while it clears and refills
      // the pane from the capture file.
      synchronized (PAUSE_STATE_MONITOR)
      {
        if (paused == false)  // When paused, only write to the capture stream, not the UI pane
        {
          super.append(text);
        }

        // Checked again inside the lock because stopUpdates or an earlier write failure may have
        // cleared the volatile field in the meantime.
        if (captureWriter != null)   // streaming output in addition to the pane
        {
          try
          {
            captureWriter.write(text);
            // Flushed after every write so that resumeUpdates, which reads the file, sees all the
            // output so far.
            captureWriter.flush();
          }
          catch (IOException ioe)
          {
            log.log(Level.WARNING, "Failed to write to output pane capture writer (" + capturePath + ")", ioe);
            try { captureWriter.close(); } catch (IOException ioe2) {}  // Couldn't write, try to close it
            // After one write failure, capture is dropped for the rest of the run and later
            // appends go to the pane only.
            captureWriter = null;
          }
        }
      }
    }
  }

  @Override
  public synchronized void stopUpdates()
  {
    // The watcher is stopped first so that no more appends reach the writer while it is being
    // closed.
    super.stopUpdates();

    synchronized (PAUSE_STATE_MONITOR)
    {
      if (captureWriter != null)  // Close out the output streaming capture file
      {
        try { captureWriter.flush(); } catch (IOException ioe) {}
        try { captureWriter.close(); } catch (IOException ioe) {}
        captureWriter = null;
      }
    }

    // Waits the stream timeout plus 100 ms, so this call blocks the caller for at least that long.
    try
    {
      // Give the update watcher thread time to finish closing its streams
      Thread.sleep(BAppSurrogate.getStreamTimeoutMillis() + 100);
    }
    catch (Exception e) { }

    paused = false;  // Clear the paused flag now that we're done
  }

  /**
   * Pause updates to the UI pane only.
   * If file capture is enabled, we keep writing out to the capture file.
   * If file capture is not enabled, this method simply stops updates.
   */
  public void pauseUpdates()
  {
    // Without a capture file nothing could keep the output that arrives while paused, so a pause
    // becomes a full stop.
    if (captureWriter == null)
    {
      stopUpdates();
      return;
    }

    synchronized (PAUSE_STATE_MONITOR)
    {
      paused = true;
    }
  }

  /**
   * Resume updates after a call to pause.  Refreshes the visible output text
   * by reading the output file and re-displaying its contents, so contents
   * that would have periodically updated while paused will be added.
   */
  public synchronized void resumeUpdates()
  {
    if (captureWriter == null)
    {
      // load() restarts streaming from the session, so output missed while stopped is fetched
      // again from the source.
      load();  // Will stop and restart the update watcher
      return;
    }

    synchronized (PAUSE_STATE_MONITOR)
    {
      // The capture path body is opened as a local file path, so this assumes the FilePath maps to
      // the local file system.
      try (RandomAccessFile streamFile = new RandomAccessFile(new File(capturePath.getBody()), "r"))
      {
        // Only the last output-buffer-size bytes are reloaded. For example, a 20000-byte file with
        // an 8192 buffer starts at 11808; a file smaller than the buffer starts at 0.
        long filePosition = Math.max(streamFile.length() - getOutputBufferSize(), 0);

        log.log(Level.FINEST, "Capture log file size = " + streamFile.length() + " bytes, seeking to file position " + filePosition + " (output buffer size = " + getOutputBufferSize() + " bytes)");

        streamFile.seek(filePosition);

        // The pane is cleared only after the seek succeeds, so an error opening the file leaves
        // the old text in place.
        clearText();

        byte[] buf = new byte[8192];
        int read;
        int appendCount = 0;
        while ((read = streamFile.read(buf)) != -1)
        {
          appendCount += read;
          // Each 8192-byte chunk is decoded on its own, so a multi-byte character split across
          // chunks, or at the seek position, turns into replacement characters. The count logged
          // below is bytes, not characters.
          super.append(new String(buf, 0, read, StandardCharsets.UTF_8));
        }

        log.log(Level.FINEST, "Appended " + appendCount + " characters on OutputPane resume");
      }
      catch (IOException ioe)
      {
        log.log(Level.WARNING, "Failed to read capture path '" + capturePath + "' on resume, some output that occurred while paused may be missing from the output pane", ioe);
      }
      catch (Exception e)
      {
        log.log(Level.WARNING, "Failed to refresh output text on resume, some output that occurred while paused may be missing from the output pane", e);
      }

      // Reached on both success and failure, so the pane always unpauses here even when the
      // refresh did not happen.
      paused = false;
    }
  }

  @Override
  public void clearValue()
  {
    // The app is cleared first so that any later reload shows the daemon output.
    app = null;
    super.clearValue();
  }

  /**
   * If no session is loaded, only the displayed text is cleared.
   */
  @Override
  public void clearText() throws Exception
  {
    // With no session, super's clearing is skipped and only the visible text is emptied.
    if (daemon == null)
    {
      this.setText("");
    }
    else
    {
      super.clearText();
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private BAppSurrogate app = null;
  private BDaemonSurrogate daemon = null;
  private boolean updatesOnly = false;
  /**
   * Volatile because startUpdates and stopUpdates write this flag outside PAUSE_STATE_MONITOR.
   */
  private volatile boolean paused = false;
  private final Object PAUSE_STATE_MONITOR = new Object();
  private FilePath capturePath = null;
  private volatile Writer captureWriter = null;

  private Logger log = Logger.getLogger("platDaemon");
}
