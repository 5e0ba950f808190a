/*
 * Nothing is written until text has built the whole module as one string; table adds one table's
 * type, entry, sequence and column definitions and then a comment per registered row, and cap
 * forms the entry type name.
 */
package com.tridium.nSnmp.util;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import javax.baja.sys.Sys;

import com.tridium.nSnmp.BSnmpAgent;
import com.tridium.nSnmp.BSnmpNetwork;
import com.tridium.nSnmp.datatypes.BCreateMibParameters;
import com.tridium.nSnmp.datatypes.BSnmpVersions;
import com.tridium.nSnmp.mib.table.PointEntry;
import com.tridium.nSnmp.mib.table.PointTable;

/**
 * LocalToMib writes the MIB module of what the station serves as an SNMP
 * agent: the network's input and output tables under the enterprise, with
 * a comment naming each exported point's row. The file goes under the
 * station's home; the result tells where, or why it failed.
 */
public final class LocalToMib
{
  private LocalToMib() {}

  public static String createMib(BSnmpAgent agent, BCreateMibParameters p)
  {
    try
    {
      BSnmpNetwork net = agent.snmpNet();
      // An empty name falls back to STATION-MIB.mib; the name resolves under the station home, so
      // a name with folders such as "mibs/x.mib" gets its parent folders made first.
      String name = p.getFileName().isEmpty() ? "STATION-MIB.mib" : p.getFileName();
      File f = new File(Sys.getStationHome(), name);
      if (f.getParentFile() != null) f.getParentFile().mkdirs();
      // Every version but v1 counts as v2, which selects the SNMPv2-SMI import, MAX-ACCESS and
      // STATUS current; v1 gets RFC-1212, ACCESS and mandatory.
      boolean v2 = p.getVersion() != BSnmpVersions.v1;
      try (Writer w = new FileWriter(f))
      {
        w.write(text(net, p.getEnterprise(), v2));
      }
      return "MIB created: " + f.getPath();
    }
    catch (Exception e)
    {
      // Any exception, from the network lookup through the write, comes back as this text instead
      // of being thrown.
      return "MIB not created: " + e;
    }
  }

  static String text(BSnmpNetwork net, int enterprise, boolean v2)
  {
    // A positive enterprise overrides the network's identifier: 1234 gives 1.3.6.1.4.1.1234.
    String ent = enterprise > 0 ? "1.3.6.1.4.1." + enterprise : net.getEnterprise();
    StringBuilder s = new StringBuilder();
    s.append("STATION-MIB DEFINITIONS ::= BEGIN\n\n");
    s.append(v2 ? "IMPORTS OBJECT-TYPE, MODULE-IDENTITY FROM SNMPv2-SMI;\n\n"
                : "IMPORTS OBJECT-TYPE FROM RFC-1212;\n\n");
    // Dots become spaces for ASN.1 value notation, so 1.3.6.1.4.1.1234 yields { 1 3 6 1 4 1 1234 1
    // }.
    s.append("station OBJECT IDENTIFIER ::= { ").append(ent.replace('.', ' ')).append(" 1 }\n\n");
    // Inputs take station arc 4 and outputs arc 5; table keys the Value column's read-write access
    // on arc 4.
    table(s, "inputTable", 4, net.inputs(), v2);
    table(s, "outputTable", 5, net.outputs(), v2);
    s.append("END\n");
    return s.toString();
  }

  private static void table(StringBuilder s, String name, int arc, PointTable t, boolean v2)
  {
    // For example, "inputTable" gives the entry "inputEntry", and cap makes its type "InputEntry".
    String entry = name.replace("Table", "Entry");
    s.append(name).append(" OBJECT-TYPE\n  SYNTAX SEQUENCE OF ").append(cap(entry))
     .append("\n  ").append(v2 ? "MAX-ACCESS" : "ACCESS").append(" not-accessible\n  STATUS ")
     .append(v2 ? "current" : "mandatory").append("\n  ::= { station ").append(arc).append(" }\n\n");
    s.append(entry).append(" OBJECT-TYPE\n  SYNTAX ").append(cap(entry)).append("\n  INDEX { ")
     .append(entry).append("Index }\n  ::= { ").append(name).append(" 1 }\n\n");
    s.append(cap(entry)).append(" ::= SEQUENCE { ").append(entry).append("Index INTEGER, ")
     .append(entry).append("Name OCTET STRING, ").append(entry).append("Value OCTET STRING }\n\n");
    String[] cols = { "Index", "Name", "Value" };
    for (int i = 0; i < cols.length; i++)
    {
      // Columns take arcs 1 to 3 under the entry, in the order Index, Name, Value.
      s.append(entry).append(cols[i]).append(" OBJECT-TYPE\n  SYNTAX ")
       .append(i == 0 ? "INTEGER" : "OCTET STRING").append("\n  ")
       .append(v2 ? "MAX-ACCESS " : "ACCESS ")
       .append(i == 2 && arc == 4 ? "read-write" : "read-only").append("\n  STATUS ")
       .append(v2 ? "current" : "mandatory").append("\n  ::= { ").append(entry).append(' ')
       .append(i + 1).append(" }\n\n");
    }
    // A null table still gets its definitions, only without row comments.
    if (t != null)
      for (PointEntry e : t.getArray())
        s.append("-- ").append(name).append(" row ").append(e.getIndex()).append(": ").append(e.getPointName()).append('\n');
    s.append('\n');
  }

  private static String cap(String s) { return Character.toUpperCase(s.charAt(0)) + s.substring(1); }
}
