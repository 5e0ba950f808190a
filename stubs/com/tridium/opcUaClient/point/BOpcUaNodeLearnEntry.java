// Stand-in for the OPC UA client driver's learned node entry (com.tridium.opcUaClient.point): a browsed
// node of the server, with its facets (encoded) (for history and alarm learns).
package com.tridium.opcUaClient.point;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BOpcUaNodeLearnEntry extends BOpcUaLearnBase
{
  /** The node's facets, encoded. */
  public static final Property facets = newProperty(0, "", null);
  public String getFacets() { return getString(facets); }
  public void setFacets(String v) { setString(facets, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOpcUaNodeLearnEntry.class);
}
