/*
 * Encodes one oBIX lobby entry as a reference to a station component, with subclasses supplying
 * the component and the lobby name. encodeLobbyChild writes the name, a slot-path href and the ref
 * flag, then encodes the target found by turning the component's slot path into a station slot
 * ord. A failure while encoding is logged and skipped rather than thrown.
 */
package com.tridium.obix.server;

import com.tridium.obix.util.ObixConstants;
import com.tridium.obix.util.ObixUtils;
import com.tridium.obix.util.WrapperException;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.obix.driver.lobby.BIObixLobbyAgent;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * BShortcutLobbyAgent base class for lobbies that point
 * to a component.
 */
public abstract class BShortcutLobbyAgent
  extends BObject
  implements BIObixLobbyAgent, ObixConstants
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BShortcutLobbyAgent.class);

////////////////////////////////////////////////////////////////
// BIObixLobbyAgent
////////////////////////////////////////////////////////////////

  public void encodeLobbyChild(ObixEncoder out, Context cx)
  {
    // Catches any exception, including the WrapperException thrown by resolve, and logs it at
    // WARNING instead of propagating it.
    try
    {
      BComponent cmp = getComponent();
      out.setName(getLobbyName());
      out.setHref(ObixUtils.makeSlotPathUri(out, cmp.toPathString()));
      out.setRef(true);
      out.encode(resolve(cmp.toPathString(), cx));
    }
    catch(Exception e)
    {
      Logger.getLogger(BShortcutLobbyAgent.class.getName()).log(Level.WARNING, "Cannot encode lobby child " + getLobbyName(), e);
    }
  }

  /** Get the lobby component. */
  public abstract BComponent getComponent();

  /**
   * Get the lobby name. This is the obix href
   * of the lobby.
   */
  public abstract String getLobbyName();

  public OrdTarget resolve(String uri, Context cx)
  {
    try
    {
      return BOrd.make(toOrdString(uri, cx)).resolve(null, cx);
    }
    catch(Exception x)
    {
      // Checked failures are rethrown unchecked, since the method declares no exceptions.
      throw new WrapperException(x);
    }
  }

  protected String toOrdString(String uri, Context cx)
  {
    // A path of /Drivers/Foo becomes station:|slot:/Drivers/Foo, and subclasses may override this
    // to build other ords.
    return "station:|slot:"+uri;
  }

}
