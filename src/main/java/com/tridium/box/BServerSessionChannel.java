/*
 * Serves the "ssession" BOX channel: it creates and deletes BServerSession children and forwards
 * polls and handler calls to the session named by the body's "id" or remembered on the op. A new
 * session is accepted only when the op's web request uses http or https, or when there is no web
 * request and the op's isWorkbench facet is true. The service's session limit is checked under a
 * static monitor. Sessions are named "serverSession" plus the escaped Base64 of 25 random bytes.
 * Every other operation goes through getServerSession, which rejects requests from any user other
 * than the session's owner.
 */
package com.tridium.box;

import com.tridium.box.json.BoxWriter;
import com.tridium.json.JSONObject;
import com.tridium.util.EscUtil;

import java.security.SecureRandom;
import java.util.Base64;

import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.baja.web.WebOp;

/**
 * BServerSessionChannel is used to manage BServerSession
 * instances.
 * <p/>
 */
public final class BServerSessionChannel
  extends BBoxChannel
{
////////////////////////////////////////////////////////////////
//Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BServerSessionChannel.class);

////////////////////////////////////////////////////////////////
//Channel
////////////////////////////////////////////////////////////////


  private static final String SERVER_SESSION_ID_KEY = "serverSessionId";
  private static final String INSECURE_CREATE_REQUEST = "Can only create server session over HTTP/HTTPS";

  /**
   * Get's the property channel name which is "ssession".
   */
  @Override public String getChannelName()
  {
    return "ssession";
  }

  /**
   * Process the message.
   */
  @Override public boolean service(final String key, final Object body, final BoxWriter out, final BoxOp op)
    throws Exception
  {
    switch (key)
    {
      case "make":
        makeServerSession(out, op);
        break;

      case "del":
        deleteServerSession((JSONObject)body, out, op);
        break;

      case "pollchgs":
        pollChanges((JSONObject)body, out, op);
        break;

      case "makessc":
        makeServerSessionHandler((JSONObject)body, out, op);
        break;

      case "removessc":
        removeServerSessionHandler((JSONObject)body, out, op);
        break;

      case "callssc":
        serverSessionHandlerCall((JSONObject)body, out, op);
        break;

      default:
        // An unknown key returns false, so the caller knows this channel did not handle the
        // message.
        return false;
    }

    return true;
  }

////////////////////////////////////////////////////////////////
//Server Sessions
////////////////////////////////////////////////////////////////

  private void makeServerSession(final BoxWriter out, final BoxOp op)
    throws Exception
  {
    if (!isSecureCreateRequest(op))
    {
      throw new IllegalStateException(INSECURE_CREATE_REQUEST);
    }

    final BServerSession serverSession = new BServerSession();
    Property sessionProp;

    // The monitor is static, so the limit check and the add happen as one step across all channel
    // instances; a limit of 5 with 5 counted sessions throws, and any negative limit disables the
    // check.
    synchronized (MONITOR)
    {
      final BBoxService boxService = getBoxService();
      final int sessionLimit = boxService.getSessionLimit();
    
      if (sessionLimit > -1 && boxService.getSessionCount() >= sessionLimit)
      {
        throw new SessionLimitException(op, sessionLimit);
      }

      sessionProp = add(makeName(), serverSession, 3);
    }

    // Init runs outside the lock; storing the name on the op lets later messages in the same op
    // find the session without an "id".
    serverSession.init(op);
    op.put(SERVER_SESSION_ID_KEY, sessionProp.getName());

    final BBoxService boxService = getBoxService();

    if (boxService.hasListeners())
    {
      boxService.notifyListeners(op, BBoxRecordType.status, "Created Server Session: " + sessionProp.getName());
    }

    out.value(sessionProp.getName());
  }

  /**
   * Carries a localized message built from the limit and reports itself with the BSON error type
   * "BoxSessionLimitError".
   */
  static final class SessionLimitException extends BBoxService.BoxCommsFailed
  {
    private SessionLimitException(final Context cx, final int sessionLimit)
    {
      super
      (
        Lexicon.make(BServerSessionChannel.TYPE.getModule(), cx)
          .getText("service.exceededSessionLimit", new Object[]{String.valueOf(sessionLimit)})
      );
    }
    
    @Override
    String getBsonErrorType()
    {
      return "BoxSessionLimitError";
    }
  }

  private void deleteServerSession(final JSONObject body, final BoxWriter out, final BoxOp op)
    throws ServerSessionException
  {
    // Goes through the owner check first, so a user can only delete their own session; the reply
    // value is null.
    final BServerSession session = getServerSession(body, op);

    final BBoxService boxService = getBoxService();

    if (boxService.hasListeners())
    {
      boxService.notifyListeners(op, BBoxRecordType.status, "Removed Server Session: " + session.getName());
    }

    remove(session);
    out.value(null);
  }

  private void pollChanges(final JSONObject body, final BoxWriter out, final BoxOp op)
    throws Exception
  {
    getServerSession(body, op).pollChanges(out, op);
  }

////////////////////////////////////////////////////////////////
//Server Session Handlers
////////////////////////////////////////////////////////////////

  private void makeServerSessionHandler(final JSONObject body, final BoxWriter out, final BoxOp op)
    throws Exception
  {
    getServerSession(body, op).makeServerSessionHandler(body, out, op);
  }

  private void removeServerSessionHandler(final JSONObject body, final BoxWriter out, final BoxOp op)
    throws Exception
  {
    getServerSession(body, op).removeServerSessionHandler(body, op);
    out.value(null);
  }

  private void serverSessionHandlerCall(final JSONObject body, final BoxWriter out, final BoxOp op)
    throws Exception
  {
    getServerSession(body, op).service(body, out, op);
  }

////////////////////////////////////////////////////////////////
//Support
////////////////////////////////////////////////////////////////

  BServerSession getServerSession(final JSONObject boxObj, final BoxOp op)
    throws ServerSessionException
  {
    // An explicit "id" in the body wins over the name stored on the op by makeServerSession.
    final String name = boxObj.has("id") ? boxObj.getString("id") : (String)op.get(SERVER_SESSION_ID_KEY);

    if (name == null)
    {
      throw new ServerSessionException("Could not find Server Session Id");
    }

    final BServerSession serverSession = (BServerSession)get(name);

    if (serverSession == null)
    {
      throw new ServerSessionException("Could not find Server Session");
    }

    // Ownership is checked by exact user-name match against the name recorded when the session was
    // made.
    if (!serverSession.getUserName().equals(op.getUsername()))
    {
      throw new ServerSessionException("Security Exception: cannot access Server Session");
    }

    return serverSession;
  }

  private String makeName()
  {
    // Base64 output can contain '+', '/' and '=', which are escaped here so the id forms a legal
    // slot name.
    return "serverSession" + EscUtil.slot.escape(generateUniqueSessionId());
  }

  /*
    Unique session id based on 200bits of randomness.
   */
  private static String generateUniqueSessionId()
  {
    // 25 bytes give 200 random bits; Base64 turns them into 36 characters, the last two being '='
    // padding.
    final byte[] sessionBytes = new byte[25];
    RAND.nextBytes(sessionBytes);

    return Base64.getEncoder().encodeToString(sessionBytes);
  }

  private static boolean isSecureCreateRequest(final BoxOp op)
  {
    final WebOp webOp = op.getWebOp();

    if (webOp == null)
    {
      return isWorkbench(op);
    }
    
    // The scheme is lowercased so "HTTPS" matches too; any scheme other than http or https is
    // refused.
    final String scheme = webOp.getRequest().getScheme().toLowerCase();

    switch (scheme)
    {
      case "http":
      case "https":
        return true;

      default:
        return false;
    }
  }

  private static boolean isWorkbench(final BoxOp op)
  {
    // The facet defaults to false, so an op with neither a web request nor the facet cannot create
    // a session.
    return op.getFacets().getb("isWorkbench", false);
  }

  private static final Object MONITOR = new Object();
  private static final SecureRandom RAND = new SecureRandom();
}
