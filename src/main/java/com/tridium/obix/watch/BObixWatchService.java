package com.tridium.obix.watch;

import com.tridium.obix.server.BObixAgent;
import com.tridium.obix.server.BObixOp;
import com.tridium.obix.util.ObixUtils;
import com.tridium.obix.util.Obj;
import com.tridium.obix.util.WrapperException;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.obix.driver.lobby.BIObixLobbyAgent;
import javax.baja.obix.io.ObixDecoder;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BObixWatchService is the lobby agent that creates oBIX watches
 * and resolves URIs to the watches it holds.
 *
 */
@NiagaraType(
  agent = @AgentOn(
    types = { "obixDriver:ObixLobby" },
    requiredPermissions = "r"
  )
)
@NiagaraProperties({
  // The make op takes no input and returns a new watch.
  @NiagaraProperty(
    name = "make",
    type = "obixDriver:ObixOp",
    defaultValue = "new BObixOp(\"make\", URN_NIL, URN_WATCH)",
    flags = 256
  ),
  @NiagaraProperty(
    name = "defaultLeaseTime",
    type = "baja:RelTime",
    defaultValue = "BRelTime.makeSeconds(30)"
  )
})
public class BObixWatchService extends BObixAgent implements BIObixLobbyAgent, BObixOp.Parent
{

  public static final String URN_WATCH = "obix:Watch";

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /*
  This property is used to create new obix watches.
  */
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "make"

  /**
   * Slot for the {@code make} property.
   * This property is used to create new obix watches.
   * @see com.tridium.obix.watch.BObixWatchService#getMake
   * @see com.tridium.obix.watch.BObixWatchService#setMake
   */
  public static final Property make = newProperty(256, new BObixOp("make", URN_NIL, URN_WATCH), null);

  /**
   * Get the {@code make} property.
   * This property is used to create new obix watches.
   * @see com.tridium.obix.watch.BObixWatchService#make
   */
  public BObixOp getMake() { return (BObixOp)get(make); }

  /**
   * Set the {@code make} property.
   * This property is used to create new obix watches.
   * @see com.tridium.obix.watch.BObixWatchService#make
   */
  public void setMake(BObixOp v) { set(make, v, null); }

  //endregion Property "make"

  //region Property "defaultLeaseTime"

  /**
   * Slot for the {@code defaultLeaseTime} property.
   * @see com.tridium.obix.watch.BObixWatchService#getDefaultLeaseTime
   * @see com.tridium.obix.watch.BObixWatchService#setDefaultLeaseTime
   */
  public static final Property defaultLeaseTime = newProperty(0, BRelTime.makeSeconds(30), null);

  /**
   * Get the {@code defaultLeaseTime} property.
   * @see com.tridium.obix.watch.BObixWatchService#defaultLeaseTime
   */
  public BRelTime getDefaultLeaseTime() { return (BRelTime)get(defaultLeaseTime); }

  /**
   * Set the {@code defaultLeaseTime} property.
   * @see com.tridium.obix.watch.BObixWatchService#defaultLeaseTime
   */
  public void setDefaultLeaseTime(BRelTime v) { set(defaultLeaseTime, v, null); }

  //endregion Property "defaultLeaseTime"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixWatchService.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Lobby Agent
////////////////////////////////////////////////////////////////

  public void encodeLobbyChild(ObixEncoder out, Context cx)
  {
    try
    {
      Obj o = new Obj("ref");
      o.setHref(out.getHref());
      o.setName(WATCH_SERVICE);
      o.setIs(URN_WATCH_SERVICE);
      o.write(out, false);
    }
    catch(Exception x)
    {
      throw new WrapperException(x);
    }
  }

  public String getLobbyName()
  {
    return "watchService";
  }

  // Synchronized so two concurrent makes cannot pick the same name.
  public synchronized void invoke(BObixOp op, ObixDecoder in, ObixEncoder out)
  {
      String name = makeName();
      BObixWatch watch = new BObixWatch();
      watch.setUser(in.getUser());
      // The service default of 30 seconds replaces the watch's own 15 second default.
      watch.setLease(getDefaultLeaseTime());
      // Added with flag 256, the same flag value the watch's op slots use.
      add(name, watch, 256);

      //encode generic out value
      String href = out.getHref();
      // Assumes the request href contains "make"; the new watch href is the part before it plus
      // the watch name, ending in a slash.
      href = href.substring(0, href.indexOf("make"));
      out.setHref(ObixUtils.concat(ObixUtils.concat(href, name), "/"));
      BOrd o = BOrd.make("station:");
      o = BOrd.make(o, watch.getSlotPathOrd());
      // The response is the resolved new watch, encoded under that href.
      out.encode(o.resolve(null, in));
  }

  public OrdTarget resolve(String uri, Context cx)
  {
    // Expired watches are removed on each lookup, so a lapsed watch cannot be reached.
    checkExpired();
    try
    {
      //create ORD for Obix Watch
      BOrd o = BOrd.make("station:");
      o = BOrd.make(o, getSlotPathOrd());

      //need to check if root or n/a uri ord
      if(uri == null || uri.isEmpty() || "/".equals(uri))
      {
        // An empty or root URI resolves to the service itself.
        return o.resolve(Sys.getStation(), cx);
      }
      else if(uri.endsWith("/"))
      {
        //remove beginning and trailing slash
        uri = uri.substring(1, uri.length()-1);
      }
      else
      {
        // A URI like "/watch5/add" becomes the slot path "watch5/add", and one like "/watch5/"
        // becomes "watch5".
        uri = uri.substring(1);
      }

      //append extra path info as normal slots
      o = BOrd.make(o, "slot:" + uri);

      //resolve uri to slot within kids
      return o.resolve(Sys.getStation(), cx);
    }
    catch(Exception x)
    {
      throw new WrapperException(x);
    }
  }

  public String processAttr(String name, String value)
  {
    if (name.equals("is")) return URN_WATCH_SERVICE;
    return value;
  }

////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////

  void checkExpired()
  {
    // Iterated backwards so each removal does not shift the children still to be checked.
    BObixWatch[] kids = getChildren(BObixWatch.class);
    if (kids == null) return;
    int i = kids.length;
    while (--i >= 0)
      if (kids[i].isExpired()) remove(kids[i]);
  }

  // The starting number is the low byte of the clock made non-negative, giving 0 to 128, and is
  // then bumped until the name is unused.
  private String makeName()
  {
    // create a name
    int i = (byte)System.currentTimeMillis();
    if (i < 0) i = -i;
    while(true)
    {
      String s = "watch" + i;
      if (get(s) == null) return s;
      ++i;
    }
  }

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  public static final String URN_WATCH_SERVICE = "obix:WatchService";
  public static final String WATCH_SERVICE = "watchService";

}
