/*
 * Wraps a JSON object as a Niagara simple value of its own type; BJsonSimple's decoding calls make
 * to build each instance.
 */
package com.tridium.box.coll;

import com.tridium.box.json.BJsonSimple;
import com.tridium.json.JSONObject;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public final class BBoxQueryResult extends BJsonSimple
{

  public final static BBoxQueryResult DEFAULT = new BBoxQueryResult(new JSONObject());

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBoxQueryResult.class);

  protected BBoxQueryResult(JSONObject data)
  {
    super(data);
  }

  @Override
  public BBoxQueryResult make(JSONObject d)
  {
    // Empty input such as {} maps to the shared DEFAULT.
    if (d.length() == 0)
      return DEFAULT;

    return new BBoxQueryResult(d);
  }

}
