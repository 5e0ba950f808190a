package com.tridium.workbench.auth;

import javax.baja.security.AuthenticationException;
import javax.baja.security.BICredentials;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidgetShell;

/**
 * A handler offered a failed login (AuthUtil.handleAuthResponse): it says whether it takes the
 * failure and, if so, answers it (for example by asking for a lost password).
 */
public interface BIAuthResponseHandler
  extends BInterface
{
  /** True if this handler answers the failure of a login made with these credentials. */
  boolean canAccept(AuthenticationException msg, BICredentials credentials);

  /** Answer the failure; true if the login may be tried again. */
  boolean processResponse(AuthenticationException msg, BWidgetShell shell, BICredentials credentials);

  Type TYPE = Sys.loadType(BIAuthResponseHandler.class);
}
