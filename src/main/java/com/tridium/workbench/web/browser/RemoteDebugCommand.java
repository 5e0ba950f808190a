/*
 * A command that copies the browser view's debug URL to the clipboard and logs it at FINE. When
 * the widget has a shell, it also shows a status message telling the user to paste the URL into
 * Chrome. With no debug URL it does nothing.
 */
package com.tridium.workbench.web.browser;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.ui.BWidgetShell;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.transfer.Clipboard;
import javax.baja.ui.transfer.TransferEnvelope;
import javax.baja.util.Lexicon;

/**
 * Command for remote debugging.
 */
public class RemoteDebugCommand
  extends Command
{

  public RemoteDebugCommand(BWebBrowser webBrowser)
  {
    super(webBrowser, Lexicon.make("workbench"), "webDevelopmentTools.commands.remoteDebug");
  }

  @Override
  public CommandArtifact doInvoke()
  {
    BWebBrowser browser = (BWebBrowser)getOwner();
    final String debugUrl = browser.getDebugUrl();
    if(debugUrl != null)
    {
      Clipboard.getDefault().setContents(TransferEnvelope.make(debugUrl));
      showStatus(debugUrl);
    }
    return null;
  }

  private void showStatus(String debugUrl)
  {
    // Both log lines are skipped unless FINE logging is enabled for "webBrowser".
    if(log.isLoggable(Level.FINE))
    {
      log.fine("*** Started debugging WebView! To debug, open Chrome and load url:");
      log.fine(debugUrl);
    }

    // No status is shown when the owner is not in a shell.
    final BWidgetShell shell = getOwner().getShell();
    if(shell != null)
    {
      shell.showStatus("Copied debug URL to clipboard. Paste in Chrome to begin debugging.");
    }
  }

  private final static Logger log = Logger.getLogger("webBrowser");
}
