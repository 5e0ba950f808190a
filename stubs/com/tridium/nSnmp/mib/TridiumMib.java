// Stand-in for the SNMP driver's station MIB (com.tridium.nSnmp.mib, a package not in this tree): the
// objects the station serves as an SNMP agent, in identifier order, for get, get-next and set:
// the system group (1.3.6.1.2.1.1), the network's alarm (.1.3), input (.1.4) and output (.1.5)
// tables under the enterprise, and the input (.1) and output (.2) tables of each export container.
package com.tridium.nSnmp.mib;

import java.util.Map;
import java.util.TreeMap;

import javax.baja.spy.SpyWriter;
import javax.baja.sys.BComponent;

import com.tridium.nSnmp.BSnmpNetwork;
import com.tridium.nSnmp.messages.SnmpPDU;
import com.tridium.nSnmp.mib.table.AlarmEntry;
import com.tridium.nSnmp.mib.table.PointContainer;
import com.tridium.nSnmp.mib.table.PointEntry;
import com.tridium.nSnmp.mib.table.PointTable;
import com.tridium.nSnmp.snmptypes.SnmpConst;
import com.tridium.nSnmp.snmptypes.SnmpExceptionVar;
import com.tridium.nSnmp.snmptypes.SnmpInt;
import com.tridium.nSnmp.snmptypes.SnmpOID;
import com.tridium.nSnmp.snmptypes.SnmpString;
import com.tridium.nSnmp.snmptypes.SnmpVar;
import com.tridium.nSnmp.snmptypes.SnmpVarBind;
import com.tridium.nSnmp.util.SnmpUtil;

public class TridiumMib
  implements SnmpConst
{
  public TridiumMib(BSnmpNetwork network)
  {
    this.network = network;
  }

  /** One object: its value, and for a point value its entry (to set). */
  static final class Cell
  {
    Cell(SnmpVar value, PointEntry entry) { this.value = value; this.entry = entry; }
    final SnmpVar value;
    final PointEntry entry;
  }

  /** The objects now, by identifier. */
  TreeMap<SnmpOID, Cell> objects()
  {
    TreeMap<SnmpOID, Cell> m = new TreeMap<>();
    String sys = "1.3.6.1.2.1.1.";
    put(m, sys + "1.0", new SnmpString("Station " + network.getName()));
    put(m, sys + "2.0", new SnmpOID(network.getObjectIdentifier()));
    put(m, sys + "3.0", new SnmpInt(network.getTimeTick(), TIMETICKS));
    put(m, sys + "5.0", new SnmpString(String.valueOf(network.getName())));

    String ent = network.getEnterprise() + ".1.";
    if (network.alarms() != null)
    {
      for (AlarmEntry e : network.alarms().getArray())
      {
        String row = "." + e.getIndex();
        String c = ent + "3.1.";
        put(m, c + "1" + row, new SnmpString(e.getTimestampString()));
        put(m, c + "2" + row, new SnmpString(e.getUuid()));
        put(m, c + "3" + row, new SnmpInt(e.getSourceState()));
        put(m, c + "4" + row, new SnmpInt(e.getAckState()));
        put(m, c + "5" + row, new SnmpInt(e.getAckRequired()));
        put(m, c + "6" + row, new SnmpString(e.getSource()));
        put(m, c + "7" + row, new SnmpString(e.getAlarmClass()));
        put(m, c + "8" + row, new SnmpInt(e.getPriority()));
      }
    }
    table(m, ent + "4", network.inputs());
    table(m, ent + "5", network.outputs());
    table(m, "1.3.6.1.4.1.4131.1.7", network.objects());
    for (Object o : SnmpUtil.getDecendantsByClass(network, PointContainer.class))
    {
      if (o == network) continue;
      PointContainer pc = (PointContainer)o;
      table(m, pc.getObjectIdentifier() + ".1", pc.getTable(true));
      table(m, pc.getObjectIdentifier() + ".2", pc.getTable(false));
    }
    return m;
  }

  private static void table(Map<SnmpOID, Cell> m, String oid, PointTable t)
  {
    if (t == null) return;
    for (PointEntry e : t.getArray())
    {
      String row = "." + e.getIndex();
      put(m, oid + ".1.1" + row, new SnmpInt(e.getIndex()));
      put(m, oid + ".1.2" + row, new SnmpString(e.getPointName()));
      SnmpVar v;
      try { v = e.getValue(); } catch (RuntimeException ex) { v = null; }
      if (v != null) m.put(new SnmpOID(oid + ".1.3" + row), new Cell(v, e));
    }
  }

  private static void put(Map<SnmpOID, Cell> m, String oid, SnmpVar v)
  {
    m.put(new SnmpOID(oid), new Cell(v, null));
  }

////////////////////////////////////////////////////////////////
// Requests
////////////////////////////////////////////////////////////////

  /**
   * Adds the object's binding to the response. An unknown one is error 2
   * (noSuchName) for v1; for v2c/v3 it is bound to noSuchObject and 0 returned.
   */
  public int processGet(SnmpOID oid, SnmpPDU resp, int version)
  {
    Cell c = objects().get(oid);
    if (c == null)
    {
      if (version == 0) return 2;
      resp.addVariableBinding(new SnmpVarBind(oid, new SnmpExceptionVar(NO_SUCH_OBJECT)));
      return 0;
    }
    resp.addVariableBinding(new SnmpVarBind(oid, c.value));
    return 0;
  }

  /** The first object after the identifier, or null at the end of the MIB. */
  public SnmpVarBind processGetNext(SnmpOID oid)
  {
    Map.Entry<SnmpOID, Cell> e = objects().higherEntry(oid);
    return e == null ? null : new SnmpVarBind(e.getKey(), e.getValue().value);
  }

  /**
   * 0 when the binding can be set: the object is a settable point's value
   * and the value decodes; else noSuchName (2) or badValue (3) for v1,
   * notWritable (17) or wrongValue (10) for v2c/v3.
   */
  public int validateForSet(SnmpVarBind vb, SnmpPDU resp, int version)
  {
    Cell c = objects().get(vb.getObjectID());
    if (c == null || c.entry == null || !c.entry.isSettablePoint()) return version == 0 ? 2 : 17;
    try
    {
      c.entry.tryDecodeForSet(vb.getVariable());
    }
    catch (Exception e)
    {
      return version == 0 ? 3 : 10;
    }
    return 0;
  }

  /** Sets the point and adds the value it now holds to the response; genErr (5) when it failed. */
  public int processSet(SnmpVarBind vb, SnmpPDU resp, int version)
  {
    Cell c = objects().get(vb.getObjectID());
    if (c == null || c.entry == null) return version == 0 ? 2 : 17;
    SnmpVar v = c.entry.setValue(vb.getVariable());
    if (v == null) return 5;
    resp.addVariableBinding(new SnmpVarBind(vb.getObjectID(), v));
    return 0;
  }

  public void spy(SpyWriter out) throws Exception
  {
    out.startTable(true);
    for (Map.Entry<SnmpOID, Cell> e : objects().entrySet())
      out.tr(e.getKey(), e.getValue().value);
    out.endTable();
  }

  private final BSnmpNetwork network;
}
