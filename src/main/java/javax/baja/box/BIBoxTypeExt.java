package javax.baja.box;

import javax.baja.agent.BIAgent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIBoxTypeExt
    extends BIAgent
{
  /**
   * Gives the client environment this extension is meant for.
   */
  BBoxClientEnv getClientEnv();

  /**
   * Encode the Box type declaration into a JSON value.
   * @param  cx : Context - The context in which this encoding call is occurring.
   * @return Object - The JSON serialized representation of the declaration object.
   * @throws Exception if the encoding fails.
   */
  Object encodeToJson(Context cx)
    throws Exception;

  Type TYPE = Sys.loadType(BIBoxTypeExt.class);
}
