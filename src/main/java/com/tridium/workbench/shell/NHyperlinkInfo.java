package com.tridium.workbench.shell;

import javax.baja.naming.BOrd;
import javax.baja.security.BICredentials;
import javax.baja.ui.BHyperlinkMode;
import javax.baja.ui.HyperlinkInfo;

/**
 * A hyperlink that opens a session: besides the ord and the mode, it carries the
 * credentials entered for the session, which the shell hands to the session the ord
 * opens when useCredentials is true.
 */
public class NHyperlinkInfo
  extends HyperlinkInfo
{
  public NHyperlinkInfo(BOrd ord, BHyperlinkMode mode, boolean useCredentials, BICredentials credentials)
  {
    super(ord, mode);
    this.useCredentials = useCredentials;
    this.credentials = credentials;
  }

  public boolean getUseCredentials() { return useCredentials; }

  public BICredentials getCredentials() { return credentials; }

  /**
   * Forget what the shell keeps of the hyperlinks to the view, so that the next hyperlink to its
   * ord builds it anew: the shell here resolves and builds each hyperlink's view afresh, so it
   * keeps nothing to forget.
   */
  public static void clearCache(javax.baja.workbench.view.BWbView view) {}

  private final boolean useCredentials;
  private final BICredentials credentials;
}
