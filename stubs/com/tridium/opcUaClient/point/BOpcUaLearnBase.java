// Stand-in for the OPC UA client driver's discovered node (com.tridium.opcUaClient.point): one node of
// a server's address space found by browsing; it can be added as a proxy point (a variable), a folder
// (an object) or a method point.
package com.tridium.opcUaClient.point;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BControlPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BStringPoint;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.ndriver.discover.BINDiscoveryLeaf;

public abstract class BOpcUaLearnBase extends BComponent implements BINDiscoveryLeaf
{
  public static final Property uaNodeId = newProperty(0, "", null);
  public String getUaNodeId() { return getString(uaNodeId); }
  public void setUaNodeId(String v) { setString(uaNodeId, v, null); }

  public static final Property uaNodeName = newProperty(0, "", null);
  public String getUaNodeName() { return getString(uaNodeName); }
  public void setUaNodeName(String v) { setString(uaNodeName, v, null); }

  /** Object, Variable or Method. */
  public static final Property nodeClass = newProperty(0, "Variable", null);
  public String getNodeClass() { return getString(nodeClass); }
  public void setNodeClass(String v) { setString(nodeClass, v, null); }

  /** The data type of a variable (Boolean, Double, String, ...); empty for none. */
  public static final Property typeSpec = newProperty(0, "", null);
  public String getTypeSpec() { return getString(typeSpec); }
  public void setTypeSpec(String v) { setString(typeSpec, v, null); }

  public static final Property arraySize = newProperty(0, -1, null);
  public int getArraySize() { return getInt(arraySize); }

  /** The element of an array variable this entry stands for (empty for the whole node). */
  public static final Property arrayIndex = newProperty(0, "", null);
  public String getArrayIndex() { return getString(arrayIndex); }

  /** The name a new component gets. */
  public String getDefaultName() { return getDiscoveryName(); }

  /** True when the node can be added as a point, folder or method. */
  public boolean isAddable() { return getValidDatabaseTypes().length > 0; }

  /** True when a node under this one can be added. */
  public boolean getHasAddableDescendant()
  {
    for (BOpcUaLearnBase kid : getChildren(BOpcUaLearnBase.class))
      if (kid.isAddable() || kid.getHasAddableDescendant()) return true;
    return false;
  }

  public String getDiscoveryName() { return getUaNodeName().isEmpty() ? getName() : getUaNodeName(); }

  public boolean isArray() { return getArraySize() >= 0; }

  /** One entry for each element of an array variable. */
  public BOpcUaLearnBase[] getArray() { return getChildren(BOpcUaLearnBase.class); }

  /** The ord of the node in the learn tree. */
  public javax.baja.naming.BOrd getSlotPathOrd() { return getSlotPath() == null ? javax.baja.naming.BOrd.NULL : javax.baja.naming.BOrd.make("slot:" + getSlotPath()); }

  public TypeInfo[] getValidDatabaseTypes()
  {
    Type t = pointType();
    return t == null ? new TypeInfo[0] : new TypeInfo[] { t.getTypeInfo() };
  }

  private Type pointType()
  {
    if (getNodeClass().equals("Object")) return BOpcUaObject.TYPE;
    if (getNodeClass().equals("Method")) return BOpcUaMethod.TYPE;
    String t = getTypeSpec();
    if (t.isEmpty()) return null;
    if (t.equalsIgnoreCase("Boolean")) return BBooleanPoint.TYPE;
    if (t.equalsIgnoreCase("String") || t.equalsIgnoreCase("LocalizedText")) return BStringPoint.TYPE;
    return BNumericPoint.TYPE;
  }

  /** A proxy point for a variable node, null for other nodes. */
  public BControlPoint makePoint()
  {
    Type t = pointType();
    if (t == null || !t.is(BControlPoint.TYPE)) return null;
    BControlPoint p = (BControlPoint)t.getInstance();
    BOpcUaClientProxyExt ext = new BOpcUaClientProxyExt();
    ext.setUaNodeId(getUaNodeId());
    p.setProxyExt(ext);
    return p;
  }

  /** A folder for an object node, null for other nodes. */
  public BOpcUaClientPointFolder makePointFolder()
  {
    if (!getNodeClass().equals("Object")) return null;
    BOpcUaObject f = new BOpcUaObject();
    f.setUaNodeId(getUaNodeId());
    return f;
  }

  public void updateTarget(BComponent target)
  {
    if (target instanceof BControlPoint && ((BControlPoint)target).getProxyExt() instanceof BOpcUaClientProxyExt)
      ((BOpcUaClientProxyExt)((BControlPoint)target).getProxyExt()).setUaNodeId(getUaNodeId());
  }

  public boolean isExisting(BComponent target)
  {
    return target instanceof BControlPoint && ((BControlPoint)target).getProxyExt() instanceof BOpcUaClientProxyExt
      && ((BOpcUaClientProxyExt)((BControlPoint)target).getProxyExt()).getUaNodeId().equals(getUaNodeId());
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOpcUaLearnBase.class);
}
