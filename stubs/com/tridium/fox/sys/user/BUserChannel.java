// Stand-in for the framework's fox user channel (com.tridium.fox.sys.user): the channel through
// which the user of a fox session reads its preferences and changes its own authenticator (its
// password) at the other station; the station side sets it on the session's user.
package com.tridium.fox.sys.user;

import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;

import javax.baja.security.BAbstractAuthenticator;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BUserChannel
  extends BFoxChannel
{
  public BUserChannel() { super("user"); }

  /** Reads the session user's preferences (the stand-in keeps none). */
  public void fetchPrefs() throws Exception {}

  /** Gives the session's user at the other station the authenticator (sent encoded). */
  public void setAuthenticator(BAbstractAuthenticator authenticator, boolean commit) throws Exception
  {
    FoxRequest req = makeRequest("setAuthenticator");
    req.add("authenticator", marshal(authenticator, null));
    sendSync(req);
  }

  public FoxResponse process(FoxRequest req) throws Throwable
  {
    if (!req.command.equals("setAuthenticator")) throw new InvalidCommandException(req.command);
    BAbstractAuthenticator a = (BAbstractAuthenticator)unmarshal(req.getString("authenticator"), null);
    getConnection().getSessionUser().setAuthenticator(a);
    return new FoxResponse(req);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUserChannel.class);
}
