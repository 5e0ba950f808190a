// Stand-in for the developer driver toolkit's HTTP comm config (com.tridium.ndriver.datatypes): the
// HTTP settings of a network that talks to its devices over HTTP.
package com.tridium.ndriver.datatypes;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BHttpCommConfig
  extends BCommConfig
{
  /** Talk to the devices over TLS (https). */
  public static final Property useTls = newProperty(0, false, null);
  public boolean getUseTls() { return getBoolean(useTls); }
  public void setUseTls(boolean v) { setBoolean(useTls, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHttpCommConfig.class);
}
