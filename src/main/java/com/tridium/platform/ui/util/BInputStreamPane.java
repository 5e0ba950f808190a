package com.tridium.platform.ui.util;

import com.tridium.util.ThrowableUtil;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;

import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidgetShell;
import javax.baja.util.Lexicon;

/**
 * A pane that is designed to display text being sent to an input stream.
 */
public abstract class BInputStreamPane
  extends BTextOutputPane
{
  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BInputStreamPane.class);

////////////////////////////////////////////////////////////////
// constructors
////////////////////////////////////////////////////////////////

protected BInputStreamPane()
{
  this(20, 80);
}

protected BInputStreamPane(int rows, int cols)
{
  super(rows, cols);
  setUseAutoScroll(true);
}

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

/**
 * Get the InputStream to read from.
 */
protected abstract InputStream getInputStream();

public void load()
{
  // The stream is fetched outside the lock. A null stream leaves any running watcher untouched.
  InputStream stream = getInputStream();

  synchronized (this)
  {
    if (stream != null)
    {
      // The old watcher is stopped and joined first, so only one thread appends at a time.
      stopUpdates();
      startUpdates(new OutputWatcher(stream));
    }
  }
}

public void setBufferTime(int value)
{
  bufferTime = value;
}

public int getBufferTime()
{
  return bufferTime;
}


////////////////////////////////////////////////////////////////
// Thread management
////////////////////////////////////////////////////////////////

protected synchronized  void startUpdates(OutputWatcher value)
{
  watcher = value;
  watcher.start();
}

public synchronized void stopUpdates()
{
  if (watcher != null)
  {
    watcher.stopWatcher();
    watcher = null;
  }
}

////////////////////////////////////////////////////////////////
// Override Methods
////////////////////////////////////////////////////////////////

public void clearValue()
{
  stopUpdates();
  clear();
}

public synchronized void clearText()
  throws Exception
{
  // Without a watcher the text is cleared directly. Otherwise the watcher clears it and drops the
  // block being read.
  if (watcher == null)
  {
    clear();
  }
  else
  {
    watcher.clearOutput();
  }
}

public void deactivated()
{
  stopUpdates();
}

@Override
public void stopped()
  throws Exception
{
  super.stopped();
  stopUpdates();
}

////////////////////////////////////////////////////////////////
// inner class
////////////////////////////////////////////////////////////////

/**
 * OutputWatcher runs as a separate thread to watch
 * the output stream, and appends new data as it comes
 * across.  Most of the time, this thread is blocked, waiting
 * for the next block of data.  This will control when this
 * thread stops itself.
 */
public class OutputWatcher
  extends Thread
{
  public OutputWatcher(InputStream input)
  {
    super("InputStreamPane:OutputWatcher");
    in = input;
  }

  /**
   * This runnable invokes the data transfer operation.
   */
  public void run()
  {
    // Busy is entered once and exited once, on the first read result, on a timeout, on an error,
    // or in finally.
    boolean busyShowing = true;

    if (stopped) return;

    // 8K read buffer
    final byte[] buf = new byte[8192];
    StringBuffer pendingDisplay = new StringBuffer();
    long previous;
    long startTicks = Clock.ticks();

    // Each watcher starts from an empty pane.
    BInputStreamPane.this.setText("");

    try
    {
      // start the busy process
      shell = getShell();
      if (shell != null)
        shell.enterBusy();

      while (!stopped)
      {
        synchronized (clearSync)
        {
          // Reset at the top of each pass, so a clear requested during the blocking read discards
          // only that read's block.
          clearBuffer = false;
        }

        int numRead;
        try
        {
          previous = Clock.ticks();

          // block wait for next read block to appear
          numRead = in.read(buf, 0, 8192);

          // turn off busy display when we get the first real block
          if (busyShowing)
          {
            if (shell != null)
              shell.exitBusy();
            busyShowing = false;
          }
        }
        catch (NullPointerException npe)
        {
          // Turn this into an IOException, so that
          // the correct exit code is called.
          if (busyShowing)
          {
            if (shell != null)
              shell.exitBusy();
            busyShowing = false;
          }
          // Rethrown as IOException so the IOException handler below runs.
          throw new IOException();
        }
        catch (InterruptedIOException iioe)
        {
          // a read timeout flushes any pending text
          if (pendingDisplay.length() > 0)
          {
            append(pendingDisplay.toString());
            pendingDisplay = new StringBuffer();
          }
          if (busyShowing)
          {
            if (shell != null)
              shell.exitBusy();
            busyShowing = false;
          }
          continue;
        }

        // clear the buffer if we were told to do so
        synchronized (clearSync)
        {
          if (clearBuffer)
          {
            // Only the current block is dropped; text already held in pendingDisplay is still
            // shown.
            numRead = 0;
            clearBuffer = false;
          }
        }

        if (!stopped)
        {
          // the read method will return -1 when the output is completed
          if (numRead >= 0)
          {
            // once the buffer time has passed since the start, show text as it arrives
            if (previous - startTicks > bufferTime)
            {
              if (pendingDisplay.length() > 0)
              {
                append(pendingDisplay.toString());
                pendingDisplay = new StringBuffer();
              }
              append(new String(buf, 0, numRead, StandardCharsets.UTF_8));
            }
            else
            {
              // still within the buffer time, so hold the text back
              pendingDisplay.append(new String(buf, 0, numRead, StandardCharsets.UTF_8));
            }
          }
          else
          {
            // We got an end marker back from the read. Display any pending data.
            if (pendingDisplay.length() > 0)
            {
              append(pendingDisplay.toString());
              pendingDisplay = new StringBuffer();
            }
            // Set stopped and notify the waiter.
            stopWatcher(false);
          }
        }
      }
    }
    catch (EOFException eof)
    {
      append(pendingDisplay.toString());
      String message = "\n" + lex.getText("InputStreamPane.eof");
      byte[] messageBytes = message.getBytes();
      append(messageBytes, 0, messageBytes.length);
    }
    catch (IOException ioe)
    {
      append(pendingDisplay.toString());
      // Once stopped, an IOException is expected from the stream closing, so only unexpected
      // errors are shown and printed.
      if (!stopped) {
        // We are not expecting an exception so print what we found.
        String message = "\n" + lex.getText("InputStreamPane.ioe",
          new Object[] { ThrowableUtil.dumpToString(ioe) });
        byte[] messageBytes = message.getBytes();
        append(messageBytes, 0, messageBytes.length);
        System.err.println("Error occurred reading output: ");
        ioe.printStackTrace(System.err);
      }
    }
    finally
    {
      if (busyShowing && shell != null)
      {
        shell.exitBusy();
      }
      // Marks the watcher stopped on every exit path; a second call returns at once.
      stopWatcher(false);
    }
  }

  public void stopWatcher()
  {
    stopWatcher(true);
  }
  /**
   * This method will stop the watcher from execution.
   * The watcher may be blocked on an input read, so we
   * need to first close the input stream to get it to
   * stop trying to use it.
   */
  public void stopWatcher(boolean waitForNotify)
  {
    // Makes repeated stops harmless.
    if (stopped) return;
    clearBuffer = false;
    stopped = true;
    // close the input stream.  This may result in an
    // IOException in the watcher thread execution.
    new Thread(() -> {
      try
      {
        in.close();
      }
      catch (IOException e1)
      {
        e1.printStackTrace();
      }
    }).start();
    if (waitForNotify)
    {
      try
      {
        // Waits until run() has finished, including its final append.
        join();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  public void clearOutput()
  {
    synchronized (clearSync)
    {
      // The text clear and the flag are set under one lock, so the watcher sees both or neither.
      clear();
      clearBuffer = true;
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  private final InputStream in;
  /**
   * Stays false until the watcher is stopped or finishes.
   */
  private boolean stopped = false;
  private boolean clearBuffer = false;
  /**
   * As a static constant, this one lock is shared by every watcher.
   */
  private static final String clearSync = "sync";
  private BWidgetShell shell;
}

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

protected static final Lexicon lex = Lexicon.make("platform");
protected int bufferTime = 3000;
protected OutputWatcher watcher = null;

/**
 * Equals the default bufferTime; setBufferTime does not apply it.
 */
public static final int BUFFER_TIME_MAX = 3 * 1000;

}
