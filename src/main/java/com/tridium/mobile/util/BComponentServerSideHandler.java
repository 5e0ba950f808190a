/*
 * Answers two kinds of mobile client requests. getMobileAgentList resolves an ord and narrows its
 * agents to views that the mobile profile accepts and the user is permitted to use. It returns
 * each survivor's display name and view ord, marshalled as BSON. getUnits walks the default unit
 * database and returns every quantity with its units as a compact JSON string. The private
 * constructor leaves INSTANCE as the only object.
 */
package com.tridium.mobile.util;

import com.tridium.box.json.BsonEncoderPlugin;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import com.tridium.mobile.BDefaultMobileWebProfile;
import com.tridium.util.PxUtil;
import com.tridium.web.PxViewFilter;
import com.tridium.web.WebUtil;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.box.BIServerSideCallHandler;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.rpc.NiagaraRpc;
import javax.baja.rpc.Transport;
import javax.baja.rpc.TransportType;
import javax.baja.security.BPermissions;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BSingleton;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;
import javax.baja.units.UnitDatabase;

/**
 * This is a server side handler for mobile client requests.
 */
public final class BComponentServerSideHandler extends BSingleton
  implements BIServerSideCallHandler
{
  public static final BComponentServerSideHandler INSTANCE = new BComponentServerSideHandler();

  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BComponentServerSideHandler.class);

  private BComponentServerSideHandler()
  {
  }

  /**
   * The RPC is declared unrestricted and box-only, so which agents a caller sees depends entirely
   * on the permission filtering done in the body.
   */
  @NiagaraRpc(permissions = "unrestricted",
          transports = {
                  @Transport(type = TransportType.box)
          }
  )
  public static String getMobileAgentList(String sourceOrd, Context cx) throws Exception
  {

    BOrd ord = BOrd.make(sourceOrd);
    // The target's permissions from this resolution drive both the hasPermissions filter and the
    // per-agent check below.
    OrdTarget ordTarget = ord.resolve(BLocalHost.INSTANCE, cx);
    BObject target = ordTarget.get();
    BComponent data = new BComponent();

    BDefaultMobileWebProfile profile = new BDefaultMobileWebProfile();

    // Agents are narrowed in two passes. The first uses the mobile agent filter of a freshly built
    // default profile. The second requires all of the following at once: the target's permissions,
    // PxViewFilter, and the profile filter.
    AgentList agentList = target.getAgents(cx).filter(profile.getMobileAgentFilter(cx));
    AgentFilter hasPermissions = AgentFilter.has(ordTarget.getPermissionsForTarget());
    AgentFilter filter = new WebUtil.ProfileFilter(profile, target);
    agentList = agentList.filter(
        AgentFilter.and(AgentFilter.and(hasPermissions, new PxViewFilter(ordTarget)), filter));

    AgentInfo[] agentInfoArray = agentList.list();

    for (int i = 0; i < agentInfoArray.length; i++)
    {
      AgentInfo info = agentInfoArray[i];

      BPermissions permission = ordTarget.getPermissionsForTarget();
      BPermissions required = info.getRequiredPermissions();
      // An agent is emitted only when the target's permissions cover its required permissions.
      if (permission.has(required))
      {
        if (info instanceof PxUtil.PxAgent)
        {
          // For a Px agent, the entry describes its Px view, so the display name and agent id come
          // from the view.
          info = (AgentInfo) ((PxUtil.PxAgent) info).getPxView();

        }
        BComponent agent = new BComponent();
        agent.add("displayName", BString.make(info.getDisplayName(cx)));
        // The view query is stripped and replaced. For example, agent id "x:Y" yields the target's
        // ord followed by "view:x:Y".
        agent.add("ord", BOrd.make(ordTarget.getOrdWithoutViewQuery(), "view:" + info.getAgentId()));

        data.add(null, agent);

      }

    }

    // If no agent passes, the marshalled component simply has no children.
    return BsonEncoderPlugin.marshal(data);
  }

  /**
   * Marshal the list of units into json format.
   */
  public BValue getUnits(BComponent component, Context cx) throws Exception
  {
    // The component argument is unused. The output is an array of {q, u:[{n,s,d,sc,o,p}]}, with
    // each quantity listing its units.
    JSONArray arr = new JSONArray();
    UnitDatabase.Quantity[] quantities = UnitDatabase.getDefault().getQuantities();
    for (int i = 0; i < quantities.length; i++)
    {
      UnitDatabase.Quantity q = quantities[i];

      JSONObject qo = new JSONObject();
      String qstr = q.toString();
      JSONArray ua = new JSONArray();

      BUnit[] units = q.getUnits();
      for (int u = 0; u < units.length; u++)
      {
        BUnit unit = units[u];
        JSONObject uo = new JSONObject();
        uo.put("n", unit.getUnitName());
        uo.put("s", unit.getSymbol());
        // The dimension is sent in its encoded string form, and scale, offset and prefix travel
        // with it so the client can convert values without calling back.
        uo.put("d", unit.getDimension().encodeToString());
        uo.put("sc", unit.getScale());
        uo.put("o", unit.getOffset());
        uo.put("p", unit.getIsPrefix());
        ua.put(uo);
      }

      qo.put("q", qstr);
      qo.put("u", ua);
      arr.put(qo);
    }

    // The JSON is wrapped as a BString, so the client receives text it must parse itself.
    return BString.make(arr.toString());
  }
}
