/*
 * A workbench command that opens the browser view's current location in the system's default
 * browser through java.awt.Desktop. It skips empty and "about:blank" locations.
 */
package com.tridium.workbench.web.browser;

import java.awt.Desktop;
import java.net.URI;

import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;

/**
 * Browse the current URI in the desktop's default system browser
 */
public class OpenInDesktopBrowserCommand extends Command
{
  public OpenInDesktopBrowserCommand(BWebBrowser owner)
  {
    super(owner, Lexicon.make("workbench"), "WebBrowserView.commands.openInDesktopBrowser");
  }

  public static boolean canBeBrowsedTo(String url)
  {
    return !url.isEmpty() && !"about:blank".equals(url);
  }

  @Override
  public CommandArtifact doInvoke() throws Exception
  {
    BWebBrowser browser = (BWebBrowser)getOwner();
    final String uri = browser.getLocation();
    if(canBeBrowsedTo(uri))
    {
      Desktop.getDesktop().browse(new URI(uri));
    }
    // Returns null whether or not a page was opened.
    return null;
  }
}
