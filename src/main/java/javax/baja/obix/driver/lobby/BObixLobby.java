package javax.baja.obix.driver.lobby;

import com.tridium.obix.naming.ObixTarget;
import com.tridium.obix.util.BadUriErr;
import com.tridium.obix.util.Obj;

import java.util.ArrayList;
import java.util.HashMap;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.obix.driver.BObixServer;
import javax.baja.obix.io.BIObixEncodable;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BObixLobby is a virtual oBIX lobby in which one or more virtual
 * children are mapped.
 *
 */
@NiagaraType
  public class BObixLobby
  extends BComponent
  implements BIObixEncodable
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BObixLobby.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////

  /** Encode this lobby with the Lobby contract */
  @Override
  public void encode(ObixEncoder out, Context cx)
  {
    // header
    Obj obj = new Obj();
    obj.setIs("obix:Lobby");
    // The encoder's current name and href describe this lobby and are read before the loop
    // overwrites them for each child.
    obj.setName(out.getName());
    String href = out.getHref();
    obj.setHref(href);
    obj.write(out, true);

    // children to agents
    for (BIObixLobbyAgent agent: agents)
    {
      String name = agent.getLobbyName();
      out.setName(name);
      // Each child's href is built from the lobby href captured above, not from the encoder's
      // href, which changes on every pass.
      out.setHref(out.getChildHref(href, name));
      agent.encodeLobbyChild(out, cx);
    }

    // footer
    obj.endElem(out);
  }

  /**
   * Lobby be mounted underneath BObixServer only.
   */
  public boolean isParentLegal(BComponent parent)
  {
    // The cast to Object lets instanceof compile against an unrelated type.
    return (Object)parent instanceof BObixServer;
  }

////////////////////////////////////////////////////////////////
// Resolve
////////////////////////////////////////////////////////////////

  /**
   * Resolve the virtual object on this ObixTarget based
   * on the specified URI.  This method is called anytime
   * we are mounted as a virtual child and we need to resolve
   * a sub URI.
   */
  public OrdTarget resolve(String uri, Context cx)
  {
    // Agents are loaded lazily on the first resolve, under the lobby's lock so that two concurrent
    // resolves cannot both load and add the same child slots twice.
    synchronized(this)
    {
      if (agents == null) loadAgents();
    }
      
    // if an empty or root "/" uri, then we resolve to ourselves
    if (uri.isEmpty() || "/".equals(uri)) return new ObixTarget(findTarget(cx), this);

    // lookup the first name of URI
    String name = firstName(uri);
    // The lookup uses the raw lobby name, not the slot-escaped form used for child slots.
    BIObixLobbyAgent agent = map.get(name);
    if (agent == null)
      throw new BadUriErr("Cannot find lobby agent for " + name);

    // recursive invoke resolve on remainder
    int len = name.length()+1;
    // A uri of "/name" yields len equal to the uri length, so the agent is resolved with "" and
    // treats it as its own root. For "/points/a", name is "points", len is 7, and the agent
    // receives "/a" with its leading slash kept.
    if (uri.length() == len)
      return agent.resolve("", cx);
    return agent.resolve(uri.substring(len), cx);
  }

  /**
   * Find the target I was bound to.
   */
  OrdTarget findTarget(Context cx)
  {
    while (cx != null)
    {
      // The context chain is walked from the given context toward its bases, and the first
      // OrdTarget found is taken. Null is returned if none is found or cx is null.
      if (cx instanceof OrdTarget) return (OrdTarget)cx;
      cx = cx.getBase();
    }
    return null;
  }

  String firstName(String uri)
  {
    // The search starts at index 1 to skip the leading slash, so "/points/a" yields "points" and
    // "/points" yields "points". The uri is assumed to start with '/'.
    int idx = uri.indexOf('/', 1);
    if (idx < 0) return uri.substring(1);
    return uri.substring(1, idx);
  }

////////////////////////////////////////////////////////////////
// Agents
////////////////////////////////////////////////////////////////

  void loadAgents()
  {
    AgentList list = getAgents(null);
    map = new HashMap<String, BIObixLobbyAgent>();

    int len = list.size();
    ArrayList<BIObixLobbyAgent> agentList = new ArrayList<BIObixLobbyAgent>();
    for (int i=0; i<len; ++i)
    {
      AgentInfo info = list.get(i);
      // Agents of other types on this component are skipped.
      if (!info.getAgentType().is(BIObixLobbyAgent.TYPE)) continue;
      BIObixLobbyAgent lobbyAgent = (BIObixLobbyAgent)info.getInstance();
      agentList.add(lobbyAgent);
      String name = lobbyAgent.getLobbyName();
      map.put(name, lobbyAgent);
      if (lobbyAgent instanceof BValue)
      {
        // Names that are not legal slot names are escaped before being added as children. Adding a
        // duplicate name fails in add.
        name = SlotPath.escape(name);
        add(name, (BValue)lobbyAgent);
      }
    }
    // The array is assigned only after the map is complete, and resolve checks the array to decide
    // whether a load is needed.
    agents = new BIObixLobbyAgent[agentList.size()];
    agentList.toArray(agents);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  /** List of lobby agents loaded from the agent list */
  BIObixLobbyAgent[] agents;

  /** Table of agents mapped by name */
  HashMap<String, BIObixLobbyAgent> map;

}
