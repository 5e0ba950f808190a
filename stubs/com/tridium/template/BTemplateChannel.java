// Stand-in for the template module's fox channel (com.tridium.template): asks a station to upgrade
// a deployed template instance to the template file it was given. The stand-in runs no template
// engine, so the station answers that it cannot.
package com.tridium.template;

import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.sys.BFoxChannel;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BTemplateChannel
  extends BFoxChannel
{
  public BTemplateChannel() { super("template"); }

  /** The progress messages of upgrading the template instance at the slot path. */
  public String[] upgradeTemplate(String slotPath) throws Exception
  {
    FoxRequest req = makeRequest("upgradeTemplate");
    req.add("slotPath", slotPath);
    return sendSync(req).listStrings("message");
  }

  public FoxResponse process(FoxRequest req) throws Throwable
  {
    FoxResponse rsp = new FoxResponse(req);
    rsp.add("message", "Cannot upgrade " + req.getString("slotPath", "") + ": no template engine in this station");
    return rsp;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTemplateChannel.class);
}
