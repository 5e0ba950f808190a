// Stand-in for the OPC UA client driver's history import: one server node's history (com.tridium.opcUaClient.history).
package com.tridium.opcUaClient.history;

import javax.baja.driver.history.BHistoryImport;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BOpcUaClientHistoryImport extends BHistoryImport
{
  public static final Property uaNodeName = newProperty(0, "", null);
  public String getUaNodeName() { return getString(uaNodeName); }
  public void setUaNodeName(String v) { setString(uaNodeName, v, null); }

  public static final Property uaNodeId = newProperty(0, "", null);
  public String getUaNodeId() { return getString(uaNodeId); }
  public void setUaNodeId(String v) { setString(uaNodeId, v, null); }

  public static final Property typeSpec = newProperty(0, "", null);
  public String getTypeSpec() { return getString(typeSpec); }
  public void setTypeSpec(String v) { setString(typeSpec, v, null); }

  public static final Property localHistoryName = newProperty(0, "", null);
  public String getLocalHistoryName() { return getString(localHistoryName); }
  public void setLocalHistoryName(String v) { setString(localHistoryName, v, null); }

  public static final Property facets = newProperty(0, BFacets.NULL, null);
  public BFacets getFacets() { return (BFacets)get(facets); }
  public void setFacets(BFacets v) { set(facets, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOpcUaClientHistoryImport.class);
}
