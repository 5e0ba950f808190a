// Stand-in for the station's web framework (com.tridium.web.authn): the base of the login handlers of an
// authentication scheme. handleRequest reads a request and answers 0 = success, 1 = challenge pending,
// 2 = back to the login page, 3 = failure; the login service then asks it for the credentials it read.
package com.tridium.web.authn;

import java.io.IOException;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.security.auth.callback.CallbackHandler;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class BHttpCallbackHandler
  extends BComponent
  implements CallbackHandler
{
  public abstract int handleRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException;

  /** The user name the last request named, or null. */
  public abstract String getUsername();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHttpCallbackHandler.class);
}
