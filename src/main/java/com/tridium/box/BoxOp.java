package com.tridium.box;

import java.util.HashMap;
import java.util.Map;

import javax.baja.box.BBoxClientEnv;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.user.BUser;
import javax.baja.web.WebOp;

import com.tridium.box.env.BBajaScriptClientEnv;

/**
 * The context of one BOX frame: who sent it (the transport's context, with its user and
 * language), over which connection (secure, remote address), for which client environment and
 * protocol version, plus named values the transports and channels hand on (e.g. the
 * "boxEventHandler" of a web socket or fox connection, the server session id).
 */
public class BoxOp
  extends BasicContext
{
  public BoxOp(Context cx, boolean secure, String remoteAddr)
  {
    super(cx);
    this.secure = secure;
    this.remoteAddr = remoteAddr;
  }

  /** The web op the frame came in, or null when it did not come over HTTP. */
  public WebOp getWebOp()
  {
    for (Context cx = getBase(); cx != null; cx = cx instanceof BasicContext ? ((BasicContext)cx).getBase() : null)
      if (cx instanceof WebOp) return (WebOp)cx;
    return null;
  }

  public String getLanguage() { return getBase() == null ? super.getLanguage() : getBase().getLanguage(); }

  public String getUsername()
  {
    BUser user = getUser();
    return user == null ? "" : user.getUsername();
  }

  /** The user's home page ord, "" when there is no user. */
  public String getHomePage()
  {
    BUser user = getUser();
    return user == null ? "" : user.getHomePage().encodeToString();
  }

  /** The type spec of the client's web profile, "" when the context names none. */
  public String getProfileTypeSpec() { return getFacets().gets("profile", ""); }

  public boolean isSecure() { return secure; }
  public String getRemoteAddr() { return remoteAddr; }

  public BBoxClientEnv getClientEnv() { return clientEnv; }
  public void setClientEnv(BBoxClientEnv clientEnv) { this.clientEnv = clientEnv; }

  public String getVersion() { return version; }
  public void setVersion(String version) { this.version = version; }

  /** True when the client speaks version 2 of the protocol or later ("2", "2.1", ...). */
  public boolean isVersion2OrGreater()
  {
    try { return Integer.parseInt(version.split("\\.")[0].trim()) >= 2; }
    catch (NumberFormatException e) { return false; }
  }

  public Object get(String key) { return values.get(key); }
  public void put(String key, Object value) { values.put(key, value); }

  private final boolean secure;
  private final String remoteAddr;
  private BBoxClientEnv clientEnv = BBajaScriptClientEnv.INSTANCE;
  private String version = "";
  private final Map<String, Object> values = new HashMap<>();
}
