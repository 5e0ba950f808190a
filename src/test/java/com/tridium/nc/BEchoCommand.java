package com.tridium.nc;

import java.util.Map;

import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.json.JSONObject;
import com.tridium.nc.cmds.BCloudCustomCommand;

/** A custom cloud command of the tests: answers with the payload it was given. */
public class BEchoCommand
  extends BCloudCustomCommand
{
  @Override
  public void doRun(JSONObject commandProperties, Map<String, Object> responseProperties, Context cx)
  {
    responseProperties.put("echo", commandProperties.getString("CommandPayload"));
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEchoCommand.class);
}
