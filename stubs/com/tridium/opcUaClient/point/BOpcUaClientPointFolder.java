// Stand-in for the OPC UA client driver's point folder (com.tridium.opcUaClient.point).
package com.tridium.opcUaClient.point;

import com.tridium.ndriver.point.BNPointFolder;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BOpcUaClientPointFolder extends BNPointFolder
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOpcUaClientPointFolder.class);
}
