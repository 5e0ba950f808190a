/*
 * Shows a remote platform's current, log1 and log2 system logs in three tabs of a frame, with
 * Close and Refresh buttons. The constructor builds the panes, restores the saved window bounds
 * and runs one refresh. Refresh picks the log commands by host OS name, and refreshLog streams
 * each log from the daemon session into text. Closing stops the output panes and saves the window
 * bounds under the same options key that loadBounds reads, so the window reopens where it was
 * left.
 */
package com.tridium.platDaemon.ui.config;

import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.message.GetSystemLogMessage;
import com.tridium.platform.ui.util.BButtonPane;
import com.tridium.platform.ui.util.BTextOutputPane;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ConnectException;

import javax.baja.gx.BImage;
import javax.baja.gx.IRectGeom;
import javax.baja.gx.RectGeom;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInteger;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BFrame;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.options.BOptions;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BTabbedPane;
import javax.baja.util.BFolder;
import javax.baja.util.Lexicon;

/**
 * BSystemLogDialog is the Workbench dialog used to view a remote platform's system logs. It contains close and refresh buttons and tabs for the three platform logs.
 *
 */

public class BSystemLogDialog extends BFrame
{
  /**
   * Constructor
   */
  public BSystemLogDialog()
  {
    // The no-argument constructor always throws, so the dialog can only be built with a widget and
    // a daemon session.
    throw new UnsupportedOperationException();
  }

  /**
   * Constructor
   */
  public BSystemLogDialog(BWidget owner, BDaemonSession daemonSession) throws ConnectException, AuthenticationException
  {
    // The title text is filled with the remote address of the session.
    super(lex.getText("SystemLogDialog.title", new Object[] { daemonSession.getRemoteAddressString() }));

    this.daemonSession = daemonSession;

    systemLogOutputPane = new BTextOutputPane();
    log1OutputPane = new BTextOutputPane();
    log2OutputPane = new BTextOutputPane();

    setIconImage(BImage.make(lex.getText("SystemLogDialog.icon")));

    BButtonPane buttonPane = new BButtonPane();
    buttonPane.add(new CloseCommand());
    RefreshCommand refreshCommand = null;
    // The refresh command is kept in a local variable so the constructor can run it once the panes
    // are in place.
    buttonPane.add(refreshCommand = new RefreshCommand());

    BTabbedPane logPanes = new BTabbedPane();
    logPanes.addPane(new BLabel(lex.get("SystemLogDialog.currentLogs")), systemLogOutputPane);
    logPanes.addPane(new BLabel(lex.get("SystemLogDialog.log1")), log1OutputPane);
    logPanes.addPane(new BLabel(lex.get("SystemLogDialog.log2")), log2OutputPane);

    // The buttons and the tabbed logs each sit in their own border pane, with the button pane
    // getting zero padding on one side.
    setContent(
      new BEdgePane(null, new BBorderPane(buttonPane, 0, 10, 10, 10), null, null, new BBorderPane(logPanes, 10, 10, 10, 10)));
    // Bounds are set before the first refresh, so the window size does not depend on whether the
    // logs load.
    loadBounds();

    try
    {
      // refreshLog already turns read errors into text in the pane, so anything caught here comes
      // from other calls, such as the host-properties lookup.
      refreshCommand.doInvoke();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Get the type
   */
  public Type getType()
  {
    return TYPE;
  }

  /**
   * Static type for BSystemLogDialog
   */
  public static final Type TYPE = Sys.loadType(BSystemLogDialog.class);

  /**
   * Load the previous bounds for this dialog, or the default bounds if no previous configuration exists.
   */
  private void loadBounds()
  {
    try
    {
      // The options are keyed by the type string, the same key that close() saves under.
      BOptions options = BOptions.load(getType().toString(), BOptions.TYPE);
      BComponent bounds = (BComponent)options.get("bounds");

      // No saved bounds means the dialog has never been closed before, so it falls back to 90% of
      // the screen; a 1920x1080 screen gives a preferred size of 1728x972.
      if (bounds == null)
      {
        Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();
        setPreferredSize((int)(0.9 * ss.getWidth()), (int)(0.9 * ss.getHeight()));
        setBoundsCenteredOnScreen();
      }
      else
      {
        setScreenBounds(
          bounds.getInt(bounds.getProperty("x")),
          bounds.getInt(bounds.getProperty("y")),
          bounds.getInt(bounds.getProperty("width")),
          bounds.getInt(bounds.getProperty("height")));
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Sets the position of the dialog bounds so that the dialog appears centered on the screen.
   */
  public void setBoundsCenteredOnScreen()
  {
    Dimension sd = Toolkit.getDefaultToolkit().getScreenSize();
    setBoundsCenteredOn(new RectGeom(0, 0, sd.width, sd.height));
  }

  /**
   * Sets the position of the dialog bounds so that the dialog appears centered on a given rectangle
   */
  public void setBoundsCenteredOn(RectGeom screenRect)
  {
    computePreferredSize();
    // allowance for the window decorations
    double w = getPreferredWidth() + 8;
    // Worked example: a preferred size of 1728x972 becomes 1736x999, which centres at
    // x=(1920-1736)/2=92 and y=(1080-999)/2=40.5 on a 1920x1080 screen.
    double h = getPreferredHeight() + 27;
    double x = screenRect.x + ((screenRect.width - w) / 2), y = screenRect.y + ((screenRect.height - h) / 2);

    // make sure the bounds are completely on the screen
    Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();
    double sw = ss.width, sh = ss.height;
    // The right and bottom edges are clamped first and the left and top edges after, so a window
    // wider than the screen ends up at 0; with w=2000 and sw=1920, x goes to -80 and then to 0.
    if (x + w > sw) x = sw - w;
    if (y + h > sh) y = sh - h;
    if (x < 0) x = 0;
    if (y < 0) y = 0;

    setScreenBounds(x, y, w, h);
  }

  /**
   * Persist the dialog's bounds in the options file when it is closed.
   */
  public void close()
  {
    try
    {
      // stop the output panes
      systemLogOutputPane.stop();
      // The panes are stopped before the bounds are saved, so a failed save still leaves them
      // stopped.
      log2OutputPane.stop();
      log1OutputPane.stop();

      BOptions options = BOptions.load(getType().toString(), BOptions.TYPE);
      BComponent bounds = new BFolder();
      IRectGeom screenBounds = getScreenBounds();
      bounds.add("x", BInteger.make((int)screenBounds.x()));
      bounds.add("y", BInteger.make((int)screenBounds.y()));
      bounds.add("width", BInteger.make((int)screenBounds.width()));
      bounds.add("height", BInteger.make((int)screenBounds.height()));
      // add creates the slot on the first save, and set replaces it on later saves.
      if (options.get("bounds") == null)
      {
        options.add("bounds", bounds);
      }
      else
      {
        options.set("bounds", bounds);
      }
      options.save();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      // In finally so the frame closes even when loading or saving the options fails.
      super.close();
    }
  }

  /**
   * Close the dialog when window is closing.
   */
  public void windowClosing(BWindowEvent event)
  {
    close();
  }

  /**
   * Re-load log contents into a string.
   */
  private String refreshLog(String command)
  {
    StringBuilder logContents = new StringBuilder();

    try
    {
      try (BufferedReader logReader = new BufferedReader(new InputStreamReader(daemonSession.getInputStream(new GetSystemLogMessage(command)))))
      {
        String logLine;
        while ((logLine = logReader.readLine()) != null)
        {
          // Blank and whitespace-only lines are dropped; each kept line ends with a newline.
          if (logLine.trim().length() > 0)
            logContents.append(logLine).append("\n");
        }
      }
    }
    catch (Exception e)
    {
      // On any failure, lines read so far are discarded and the pane shows only the error message,
      // so the caller always gets a string.
      logContents = new StringBuilder();
      logContents.append("Error reading log contents: ").append(e);
    }

    return logContents.toString();
  }

  /**
   * CloseCommand closes the dialog.
   */
  private class CloseCommand extends Command
  {
    public CloseCommand()
    {
      super(BSystemLogDialog.this, TYPE.getModule(), "SystemLogDialog.command.close");
    }

    public CommandArtifact doInvoke()
      throws Exception
    {
      BSystemLogDialog.this.close();
      return null;
    }
  }

  /**
   * RefreshCommand refreshes the log contents from the remote platform.
   */
  private class RefreshCommand extends Command
  {
    public RefreshCommand()
    {
      super(BSystemLogDialog.this, TYPE.getModule(), "SystemLogDialog.command.refresh");
    }

    public CommandArtifact doInvoke()
      throws Exception
    {
      // Hosts whose OS name starts with "tridium-qnx7" use the viewlog commands; every other host
      // uses sloginfo with the log paths.
      if (daemonSession.getHostProperties().getOsName().startsWith("tridium-qnx7"))
      {
        systemLogOutputPane.setText(refreshLog("viewlog"));
        log1OutputPane.setText(refreshLog("viewlog!log1"));
        log2OutputPane.setText(refreshLog("viewlog!log2"));
      }
      else
      {
        systemLogOutputPane.setText(refreshLog("sloginfo"));
        log1OutputPane.setText(refreshLog("sloginfo!/var/slog/log1"));
        log2OutputPane.setText(refreshLog("sloginfo!/var/slog/log2"));
      }

      //scroll the text to be at the very end of the log
      systemLogOutputPane.getEditor().moveCaretPosition(systemLogOutputPane.getEditor().getModel().getEndPosition());
      // Moving the caret to the end keeps the newest entries in view after each refresh.
      log1OutputPane.getEditor().moveCaretPosition(log1OutputPane.getEditor().getModel().getEndPosition());
      log2OutputPane.getEditor().moveCaretPosition(log2OutputPane.getEditor().getModel().getEndPosition());

      //force the repaint
      systemLogOutputPane.repaint();
      log1OutputPane.repaint();
      log2OutputPane.repaint();

      return null;
    }
  }

  /**
   * Each pane is created once in the constructor and then refilled by every refresh.
   */
  private final BTextOutputPane systemLogOutputPane;
  private final BTextOutputPane log1OutputPane;
  private final BTextOutputPane log2OutputPane;
  private final BDaemonSession daemonSession;

  /**
   * This relies on TYPE already being set, which holds because TYPE is declared earlier in the
   * class text.
   */
  private static final Lexicon lex = TYPE.getModule().getLexicon();
}
