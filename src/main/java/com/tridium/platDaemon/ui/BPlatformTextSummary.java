package com.tridium.platDaemon.ui;

import com.tridium.platDaemon.BDaemonSurrogate;
import com.tridium.platDaemon.ConfigDetails;
import com.tridium.platDaemon.ui.console.BApplicationDirector;
import com.tridium.platform.daemon.BAppSurrogate;
import com.tridium.platform.daemon.BStationSurrogate;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.ConnectException;

import javax.baja.file.BExporter;
import javax.baja.file.ExportOp;
import javax.baja.file.types.text.BTextFile;
import javax.baja.registry.TypeInfo;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.view.BIWbViewExporter;

/**
 * BPlatformTextSummary is an exporter that is used to generate plain
 * text reports of a platform's current status.
 */
public class BPlatformTextSummary
  extends BExporter
  implements BIWbViewExporter
{
/*-
class BPlatformTextSummary
  extends BExporter
  implements BIWbViewExporter
{
  property boolean showPlatformDetails default { true }
  property BConsoleSelection daemonOutputSelection default { BConsoleSelection.DO_NOT_DISPLAY }
  property int daemonOutputLimit default { 4096 }
  property BConsoleSelection appOutputSelection default { BConsoleSelection.DO_NOT_DISPLAY }
  property boolean requestStationThreadDump default { false }
  property int appOutputLimit default { 4096 }
}
-*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.platDaemon.ui.BPlatformTextSummary(1743059007)1.0$ @*/

////////////////////////////////////////////////////////////////
// Property "showPlatformDetails"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>showPlatformDetails</code> property.
   * If showPlatformDetails is set to true, specific details on the station
   * and engine versions are provided.
   * @see com.tridium.platDaemon.ui.BPlatformTextSummary#getShowPlatformDetails
   * @see com.tridium.platDaemon.ui.BPlatformTextSummary#setShowPlatformDetails
   */
  public static final Property showPlatformDetails = newProperty(0, true, null);
  
  /**
   * Get the <code>showPlatformDetails</code> property.
   * If showPlatformDetails is set to true, specific details on the station
   * and engine versions are provided.
   * @see com.tridium.platDaemon.ui.BPlatformTextSummary#showPlatformDetails
   */
  public boolean getShowPlatformDetails() { return getBoolean(showPlatformDetails); }
  
  /**
   * Set the <code>showPlatformDetails</code> property.
   * If showPlatformDetails is set to true, specific details on the station
   * and engine versions are provided.
   * @see com.tridium.platDaemon.ui.BPlatformTextSummary#showPlatformDetails
   */
  public void setShowPlatformDetails(boolean v) { setBoolean(showPlatformDetails, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "daemonOutputSelection"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>daemonOutputSelection</code> property.
   * Selects whether or not to show the console of the platform process.
   * @see com.tridium.platDaemon.ui.BPlatformTextSummary#getDaemonOutputSelection
   * @see com.tridium.platDaemon.ui.BPlatformTextSummary#setDaemonOutputSelection
   */
  public static final Property daemonOutputSelection = newProperty(0, BConsoleSelection.doNotDisplay, null);
  
  /**
   * Get the <code>daemonOutputSelection</code> property.
   * Selects whether or not to show the console of the platform process.
   * @see com.tridium.platDaemon.ui.BPlatformTextSummary#daemonOutputSelection
   */
  public BConsoleSelection getDaemonOutputSelection() { return (BConsoleSelection)get(daemonOutputSelection); }
  
  /**
   * Set the <code>daemonOutputSelection</code> property.
   * Selects whether or not to show the console of the platform process.
   * @see com.tridium.platDaemon.ui.BPlatformTextSummary#daemonOutputSelection
   */
  public void setDaemonOutputSelection(BConsoleSelection v) { set(daemonOutputSelection, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "daemonOutputLimit"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>daemonOutputLimit</code> property.
   * The number of characters from the end
   * of the daemon output stream that are to be appended to the
   * summary.  Only applicable if
   * Daemon Output Selection is set to Last N Bytes
   * @see com.tridium.platDaemon.ui.BPlatformTextSummary#getDaemonOutputLimit
   * @see com.tridium.platDaemon.ui.BPlatformTextSummary#setDaemonOutputLimit
   */
  public static final Property daemonOutputLimit = newProperty(0, 4096, null);
  
  /**
   * Get the <code>daemonOutputLimit</code> property.
   * The number of characters from the end
   * of the daemon output stream that are to be appended to the
   * summary.  Only applicable if
   * Daemon Output Selection is set to Last N Bytes
   * @see com.tridium.platDaemon.ui.BPlatformTextSummary#daemonOutputLimit
   */
  public int getDaemonOutputLimit() { return getInt(daemonOutputLimit); }
  
  /**
   * Set the <code>daemonOutputLimit</code> property.
   * The number of characters from the end
   * of the daemon output stream that are to be appended to the
   * summary.  Only applicable if
   * Daemon Output Selection is set to Last N Bytes
   * @see com.tridium.platDaemon.ui.BPlatformTextSummary#daemonOutputLimit
   */
  public void setDaemonOutputLimit(int v) { setInt(daemonOutputLimit, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "appOutputSelection"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>appOutputSelection</code> property.
   * Selects whether or not to show the console of the selected app
   * @see com.tridium.platDaemon.ui.BPlatformTextSummary#getAppOutputSelection
   * @see com.tridium.platDaemon.ui.BPlatformTextSummary#setAppOutputSelection
   */
  public static final Property appOutputSelection = newProperty(0, BConsoleSelection.doNotDisplay, null);
  
  /**
   * Get the <code>appOutputSelection</code> property.
   * Selects whether or not to show the console of the selected app
   * @see com.tridium.platDaemon.ui.BPlatformTextSummary#appOutputSelection
   */
  public BConsoleSelection getAppOutputSelection() { return (BConsoleSelection)get(appOutputSelection); }
  
  /**
   * Set the <code>appOutputSelection</code> property.
   * Selects whether or not to show the console of the selected app
   * @see com.tridium.platDaemon.ui.BPlatformTextSummary#appOutputSelection
   */
  public void setAppOutputSelection(BConsoleSelection v) { set(appOutputSelection, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "requestStationThreadDump"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>requestStationThreadDump</code> property.
   * If true, requests a thread dump from the station before generating
   * the status summary
   * @see com.tridium.platDaemon.ui.BPlatformTextSummary#getRequestStationThreadDump
   * @see com.tridium.platDaemon.ui.BPlatformTextSummary#setRequestStationThreadDump
   */
  public static final Property requestStationThreadDump = newProperty(0, false, null);
  
  /**
   * Get the <code>requestStationThreadDump</code> property.
   * If true, requests a thread dump from the station before generating
   * the status summary
   * @see com.tridium.platDaemon.ui.BPlatformTextSummary#requestStationThreadDump
   */
  public boolean getRequestStationThreadDump() { return getBoolean(requestStationThreadDump); }
  
  /**
   * Set the <code>requestStationThreadDump</code> property.
   * If true, requests a thread dump from the station before generating
   * the status summary
   * @see com.tridium.platDaemon.ui.BPlatformTextSummary#requestStationThreadDump
   */
  public void setRequestStationThreadDump(boolean v) { setBoolean(requestStationThreadDump, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "appOutputLimit"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>appOutputLimit</code> property.
   * The number of characters from the end of the
   * application output stream that are to be appended to the
   * summary.  Only applicable if App Output Selection is set to
   * Last N Bytes
   * @see com.tridium.platDaemon.ui.BPlatformTextSummary#getAppOutputLimit
   * @see com.tridium.platDaemon.ui.BPlatformTextSummary#setAppOutputLimit
   */
  public static final Property appOutputLimit = newProperty(0, 4096, null);
  
  /**
   * Get the <code>appOutputLimit</code> property.
   * The number of characters from the end of the
   * application output stream that are to be appended to the
   * summary.  Only applicable if App Output Selection is set to
   * Last N Bytes
   * @see com.tridium.platDaemon.ui.BPlatformTextSummary#appOutputLimit
   */
  public int getAppOutputLimit() { return getInt(appOutputLimit); }
  
  /**
   * Set the <code>appOutputLimit</code> property.
   * The number of characters from the end of the
   * application output stream that are to be appended to the
   * summary.  Only applicable if App Output Selection is set to
   * Last N Bytes
   * @see com.tridium.platDaemon.ui.BPlatformTextSummary#appOutputLimit
   */
  public void setAppOutputLimit(int v) { setInt(appOutputLimit, v, null); }
  
  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPlatformTextSummary.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Returns the file type for the exported file
   */
  public TypeInfo getFileType()
  {
    return BTextFile.TYPE.getTypeInfo();
  }

  /**
   * Returns the default file extension for this exporter
   */
  public String getFileExtension()
  {
    return "txt";
  }

  /**
   * Export the status summary for the Platform Daemon
   */
  public void export(ExportOp op) throws Exception
  {
    // Uses the platform default charset and never closes the stream; only flush is called at the
    // end.
    PrintWriter out = new PrintWriter(op.getOutputStream());
    // This exporter only works on a BDaemonSessionView target; any other target throws a
    // ClassCastException.
    BDaemonSessionView view = (BDaemonSessionView) op.get();

    if (getShowPlatformDetails())
    {
      ConfigDetails.printDetails(view.getDaemonPlatform(), view.getAppSurrogates(), out);
    }

    // Each section prints the header, dashes under it, the output, then the same dashes again
    // after a blank line.
    if (getDaemonOutputSelection() != BConsoleSelection.doNotDisplay)
    {
      out.println();
      String header = getLexicon().getText("PlatformTextSummary.daemonOutputHeader");
      out.println(header);
      out.println(getDashes(header));
      Reader consoleOutput = getDaemonConsoleOutput(view);
      try
      {
        sendConsoleOutput(out, consoleOutput, getDaemonOutputSelection(), getDaemonOutputLimit());
      }
      finally
      {
        consoleOutput.close();
      }
      out.println();
      out.println(getDashes(header));
    }

    if (getAppOutputSelection() != BConsoleSelection.doNotDisplay)
    {
      // When no app surrogate exists, the app section is skipped entirely, including its header.
      BAppSurrogate surrogate = getSelectedAppSurrogate(view);
      if (surrogate != null)
      {
        // Only dump the threads if the surrogate is a Station
        if(surrogate instanceof BStationSurrogate && getRequestStationThreadDump())
        {
          ((BStationSurrogate)surrogate).dumpThreads();
          // Gives the station one second to write the dump before its output is read; a dump that
          // arrives later is missed.
          Thread.sleep(1000);
        }
        out.println();
        String header = getLexicon().getText("PlatformTextSummary.appOutputHeader", new Object[] { surrogate.toString(op) });
        out.println(header);
        out.println(getDashes(header));
        Reader consoleOutput = getAppConsoleOutput(view, surrogate);
        try
        {
          sendConsoleOutput(out, consoleOutput, getAppOutputSelection(), getAppOutputLimit());
        }
        finally
        {
          consoleOutput.close();
        }
        out.println();
        out.println(getDashes(header));
      }
    }

    out.flush();
  }

  /**
   * Send the contents of an output stream to this exporter's output stream
   */
  protected void sendConsoleOutput(PrintWriter exportOut, Reader consoleIn, BConsoleSelection selection, int limit)
    throws Exception
  {
    // Every mode other than allContents first reads the whole stream into memory before trimming
    // it.
    if (selection == BConsoleSelection.allContents)
    {
      pipe(consoleIn, exportOut);
    }
    else
    {
      // Get all of the console output
      StringWriter temp = new StringWriter();
      pipe(consoleIn, temp);
      temp.flush();
      String truncated = temp.toString();

      if (selection == BConsoleSelection.lastNBytes)
      {
        // Truncate the output to the last N characters
        if (limit <= 0) throw new IllegalArgumentException();
        // Keeps the last limit chars. For example, with 10000 chars and limit 4096, the output
        // starts at index 5904.
        if(truncated.length() > limit) truncated = truncated.substring(truncated.length() - limit);
      }
      else
      {
        // Truncate the output to the last full thread dump
        int idx = truncated.lastIndexOf("Full thread dump");
        // A match at index 0 is left as is, which gives the same text anyway; with no match the
        // whole output is kept.
        if(idx  > 0) truncated = truncated.substring(idx);
      }

      pipe(new StringReader(truncated), exportOut);
    }
  }

  /**
   * Pipe a character stream
   */
  protected void pipe(Reader in, Writer out)
    throws IOException
  {
    char[] buf = new char[1024];
    try
    {
      int numRead;
      // Reads until the reader returns -1; reads of zero chars are skipped.
      while((numRead = in.read(buf, 0, 1024)) >= 0)
      {
        if (numRead > 0)
        {
          out.write(buf, 0, numRead);
        }
      }
    }
    catch (EOFException eofe) { /* ignore */ }
  }

  /**
   * Return a string of dashes that is one character for each character
   * of the textToUnderline
   */
  private static String getDashes(String textToUnderline)
  {
    // A null header gives no dashes rather than an exception.
    if (textToUnderline == null) return "";
    StringBuffer result = new StringBuffer();
    for (int i = 0; i < textToUnderline.length(); i++)
    {
      result.append('-');
    }
    return result.toString();
  }

  /**
   * Returns the app surrogate that should be used for the status summary.
   * If view is an application director, its currently selected surrogate
   * is returned, otherwise, an arbitrary surrogate is returned, preferring
   * the first running one, if any are running.
   * Returns null if no app surrogates exist.
   */
  protected BAppSurrogate getSelectedAppSurrogate(BDaemonSessionView view)
  {
    if (view instanceof BApplicationDirector)
    {
      // The selection from the director is returned as is and may be null, which makes the export
      // skip the app section.
      return ((BApplicationDirector)view).getSelectedAppSurrogate();
    }
    else
    {
      BAppSurrogate[] surrogates = view.getAppSurrogates();
      if (surrogates == null || surrogates.length == 0) return null;
      for (int i = 0; i < surrogates.length; i++)
      {
        // The first running app wins; if none is running, the first one listed is used.
        if (surrogates[i].isAppRunning()) return surrogates[i];
      }
      return surrogates[0];
    }
  }  

  /**
   * Returns a reader for the console output of the selected app.
   * surrogate is a non-null selection from getSelectedAppSurrogate().
   */
  protected Reader getAppConsoleOutput(BDaemonSessionView view, BAppSurrogate surrogate)
    throws ConnectException, AuthenticationException
  {
    // Decoded with the platform default charset; the reader is closed by the export.
    return new InputStreamReader(surrogate.getAppOutput(false));
  }

  /**
   * Returns a reader for the output of the daemon's process
   */
  protected Reader getDaemonConsoleOutput(BDaemonSessionView view)
    throws ConnectException, AuthenticationException
  {
    // The argument false asks for the full output rather than a continuing stream, so piping it
    // can reach end of stream.
    return new InputStreamReader(new BDaemonSurrogate(view.getDaemonSession()).getDaemonOutput(false, false));
  }
}
