// Stand-in for the framework's fox data queries (com.tridium.fox.sys.data): the "data" channel;
// resolve asks the other station to resolve an ord (such as a BQL query) and gives the value it
// resolved to (as a value document).
package com.tridium.fox.sys.data;

import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;

import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDataChannel
  extends BFoxChannel
{
  public BDataChannel() { super("data"); }

  public BObject resolve(BOrd ord) throws Exception
  {
    FoxRequest req = makeRequest("resolve");
    req.add("ord", ord.toString());
    FoxResponse resp = sendSync(req);
    String err = resp.getString("err", null);
    if (err != null) throw new Exception(err);
    return ValueDocDecoder.unmarshal(resp.getString("value"));
  }

  public FoxResponse process(FoxRequest req) throws Exception
  {
    if (!req.command.equals("resolve")) throw new InvalidCommandException(req.command);
    FoxResponse resp = new FoxResponse(req);
    try
    {
      BObject v = BOrd.make(req.getString("ord")).get(Sys.getStation());
      if (!(v instanceof BValue)) throw new IllegalArgumentException("not a value: " + v);
      resp.add("value", ValueDocEncoder.marshal((BValue)v));
    }
    catch (Exception e)
    {
      resp.add("err", e.toString());
    }
    return resp;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDataChannel.class);
}
