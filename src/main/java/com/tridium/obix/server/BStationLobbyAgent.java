/*
 * Config lobby agent that exposes the station component and maps request uris to station ords.
 * Each pipe-separated segment is normalized separately. A segment with no scheme gets slot:, a
 * trailing slash on a slot path is removed, and an empty or root segment becomes slot:/. The
 * segments are then rejoined and prefixed with station:|.
 */
package com.tridium.obix.server;

import java.util.Vector;

import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BStationLobbyAgent resolves config lobbies to any
 * object within the station.
 */
@NiagaraType(
  agent = @AgentOn(
    types = { "obixDriver:ObixLobby" },
    requiredPermissions = "r"
  )
)
public class BStationLobbyAgent
  extends BShortcutLobbyAgent
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationLobbyAgent.class);

////////////////////////////////////////////////////////////////
// BIObixLobbyAgent
////////////////////////////////////////////////////////////////

  public BComponent getComponent()
  {
    return Sys.getStation();
  }

  public String getLobbyName()
  {
    return LOBBY_NAME;
  }

  protected String toOrdString(String uri, Context cx)
  {
    // Example: /Drivers/ decodes to slot:/Drivers, which gives station:|slot:/Drivers.
    return "station:|"+decode(uri);
  }

////////////////////////////////////////////////////////////////
// Decoding
////////////////////////////////////////////////////////////////

  String decode(String uri)
  {
    if (uri.indexOf('|') >= 0)
    {
      // Example: /a|h:1 splits into /a and h:1, which decode to slot:/a and h:1 and rejoin as
      // slot:/a|h:1.
      String[] uris = parseOrds(uri);
      for(int i = uris.length; --i >= 0;)
        uris[i] = decodeSlotPath(uris[i]);
      uri = mergeOrds(uris);
    }
    else
      uri = decodeSlotPath(uri);
    return uri;
  }

  String decodeSlotPath(String uri)
  {
    if (uri.isEmpty() || "/".equals(uri)) return "slot:/";

    if (!uri.contains(":")) uri = "slot:"+uri;
    // A segment that already carries another scheme, such as h:1, passes through unchanged.
    if (uri.contains("slot:") && uri.endsWith("/")) uri = uri.substring(0, uri.length()-1);
    return uri;
  }

  String mergeOrds(String[] ords)
  {
    // When called from decode, the array has at least one element, because the first pipe always
    // adds the text before it.
    StringBuilder buf = new StringBuilder(ords[0]);
    int len = ords.length;
    for(int i=1; i<len; ++i) buf.append('|').append(ords[i]);
    return buf.toString();
  }

  String[] parseOrds(String uri)
  {
    Vector<String> v = new Vector<>();

    int i = uri.indexOf('|');
    while (i >= 0)
    {
      v.addElement(uri.substring(0, i));
      ++i;
      uri = uri.substring(i);
      i = uri.indexOf('|');
    }
    // A trailing empty segment is dropped, so a| yields only a, while a leading pipe keeps an
    // empty first segment.
    if (uri != null && !uri.isEmpty()) v.addElement(uri);

    String[] ret = new String[v.size()];
    v.copyInto(ret);
    return ret;
  }

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  public static String LOBBY_NAME = "config";
}
