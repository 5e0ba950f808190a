// Stand-in for the LonWorks driver framework's subnet/node address (javax.baja.lonworks.datatypes).
package javax.baja.lonworks.datatypes;

import java.util.Arrays;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BSubnetNode extends BSimple implements LonAddress
{
  public static BSubnetNode make(int subnet, int node) { return new BSubnetNode(subnet, node); }
  private BSubnetNode(int subnet, int node) { this.subnet = subnet; this.node = node; }

  public static final BSubnetNode DEFAULT = make(0, 0);

  public int getSubnetId() { return subnet; }
  public int getNodeId() { return node; }
  public int getAddressType() { return 1; }

  public boolean equals(Object o) { return o instanceof BSubnetNode && ((BSubnetNode)o).subnet == subnet && ((BSubnetNode)o).node == node; }
  public int hashCode() { return subnet * 256 + node; }
  public String encodeToString() { return subnet + "/" + node; }
  public BObject decodeFromString(String s) { String[] p = s.split("/"); return make(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim())); }
  public String toString(javax.baja.sys.Context cx) { return encodeToString(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSubnetNode.class);

  private final int subnet, node;
}

