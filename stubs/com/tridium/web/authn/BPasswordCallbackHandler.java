// Stand-in for the station's web framework (com.tridium.web.authn): the browser login handler of the
// password schemes. It reads the user name and password of an HTTP Basic Authorization header or of a
// j_username/j_password form post, and hands them to the login service's name and password callbacks.
package com.tridium.web.authn;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.authn.BWebCallbackHandler;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BPasswordCallbackHandler
  extends BWebCallbackHandler
{
  public int handleRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException
  {
    username = null;
    password = null;
    String header = req.getHeader("Authorization");
    if (header != null)
    {
      if (!header.regionMatches(true, 0, "Basic ", 0, 6)) return 3;
      String creds;
      try { creds = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8); }
      catch (IllegalArgumentException e) { return 3; }
      int colon = creds.indexOf(':');
      if (colon < 0) return 3;
      username = creds.substring(0, colon);
      password = creds.substring(colon + 1);
      return 0;
    }
    String u = req.getParameter("j_username");
    String p = req.getParameter("j_password");
    if (u == null || p == null) return 2;
    username = u;
    password = p;
    return 0;
  }

  public String getUsername() { return username; }

  public void handle(Callback[] callbacks) throws UnsupportedCallbackException
  {
    for (Callback c : callbacks)
    {
      if (c instanceof NameCallback) ((NameCallback)c).setName(username);
      else if (c instanceof PasswordCallback) ((PasswordCallback)c).setPassword(password == null ? null : password.toCharArray());
      else throw new UnsupportedCallbackException(c);
    }
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPasswordCallbackHandler.class);

  private String username;
  private String password;
}
