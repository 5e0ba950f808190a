/*
 * Walks an SNMP agent's MIB as a background job, filling in a copy of a MIB list table and handing
 * the result to the device's points. run() goes through the entries in order. Table columns
 * (sequenceElement) are walked with GetBulk when the device's SNMP version number exceeds 1, and
 * with repeated GetNext otherwise; each returned row becomes a child entry built by
 * createNodesFromReceivedPdu. Accessible scalar entries are read with a single Get. Every value
 * passes through applyDisplayHint, which hands integer-like and string types to DisplayHintParser.
 * doCancel sets a flag that run checks before each entry and inside the GetNext loop, and a
 * cancelled walk ends in JobCancelException instead of firing the walked event.
 */
package com.tridium.nSnmp.util;

import com.tridium.nSnmp.BSnmpDevice;
import com.tridium.nSnmp.datatypes.BMibListEntry;
import com.tridium.nSnmp.datatypes.BMibListTable;
import com.tridium.nSnmp.enums.BSnmpMibEntryTypeEnum;
import com.tridium.nSnmp.enums.BSnmpVariableTypeEnum;
import com.tridium.nSnmp.messages.SnmpPDU;
import com.tridium.nSnmp.point.BSnmpPointDeviceExt;
import com.tridium.nSnmp.snmptypes.SnmpString;
import com.tridium.nSnmp.snmptypes.SnmpVar;
import com.tridium.nSnmp.snmptypes.SnmpVarBind;
import com.tridium.nSnmp.table.BSnmpTable;

import java.util.Vector;

import javax.baja.job.BSimpleJob;
import javax.baja.job.JobCancelException;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BSnmpWalkMibJob extends BSimpleJob
{
  public Type getType() { return BSnmpWalkMibJob.TYPE; }

  public BSnmpWalkMibJob()
  {
  }

  /**
   * Both the device and the table are dereferenced by run without null checks, so a job built with
   * the no-argument constructor has nothing to walk.
   */
  public BSnmpWalkMibJob(BSnmpDevice dv, BMibListTable mibList)
  {
    device = dv;
    this.mibTable = mibList;
  }

  public void doCancel(Context cx)
  {
    // The flag is set before delegating so the running loop stops at its next check, and run then
    // throws JobCancelException rather than publishing a partial table.
    walkCanceled = true;
    super.doCancel(cx);
  }

  /**
   * Creates BMibListEntry nodes
   */
  private void createNodesFromReceivedPdu(String colOid, String oid, BMibListEntry[] createList, int i, int count, SnmpVarBind varBind) throws Exception
  {
    String nodeName;
    // The row suffix is the part of the returned OID after the column OID and its dot: for column
    // 1.3.6.1.2.1.2.2.1.2 and returned OID 1.3.6.1.2.1.2.2.1.2.3, rowId is "3" and the child is
    // named "<entry>_3". Callers pass only OIDs that start with and differ from colOid, which
    // keeps the substring in range.
    int lastDecimal = oid.lastIndexOf('.');
    if (lastDecimal >= 0 && lastDecimal + 1 < oid.length())
    {
      String rowId = oid.substring(colOid.length() + 1);
      nodeName = createList[i].getEntryName() + "_" + rowId;
    }
    else
    {
      // With no usable dot, the caller's count is used as the suffix instead.
      nodeName = createList[i].getEntryName() + "_" + count;
    }

    // The child copies syntax, hint, type, access, status and description from the column entry
    // and is marked sequenceValue, so it inherits the column's formatting rules.
    BMibListEntry newChild =
    new BMibListEntry(nodeName, oid, createList[i].getObjectSyntax(),
        createList[i].getDisplayHint(), createList[i].getVariableType(),
        createList[i].getAccess(), createList[i].getStatus(),
        createList[i].getDesc(), BSnmpMibEntryTypeEnum.sequenceValue);

    SnmpVar varTemp = varBind.getVariable();
    String value = applyDisplayHint(createList[i].getDisplayHint(),
        createList[i].getVariableType(), varTemp);
    newChild.setValue(value);
    newChild.setEnumRange(createList[i].getEnumRange());
    createList[i].addChild(newChild);
  }

  /**
   * Sends a bulk request to the SNMP agent.
   */
  protected void sendBulkRequestForMibWalk(String currentOid, SnmpPDU snmpmsg, SnmpPDU pdu, String colOid,
      BMibListEntry[] createList, int i, int count) throws Exception
  {
    // Each pass asks for the block after currentOid, with max repetitions taken from the device's
    // per-request binding limit. The walk ends on a null response, on an empty binding list, or at
    // the first binding that leaves the column.
    for (;;)
    {
      BSnmpTable snmpTable = new BSnmpTable();
      long[] testOid = SnmpUtil.getLongArray(currentOid);
      SnmpVarBind[] varBinds = snmpTable.newSnmpVarBind(testOid);
      snmpmsg = snmpTable.getNewSnmpPdumsg(device);
      snmpmsg.addVariableBinding(varBinds[0]);
      snmpmsg.setMaxRepetitions(device.getMaxVariableBindingsPerRequest());
      snmpmsg.setResponseTimeOut((int) device.getResponseTimeout().getMillis());
      snmpmsg.setRetryCount(device.getRetryCount());
      pdu = snmpTable.getSnmpPdu(device, snmpmsg);
      if (pdu == null) break;
      
      Vector<SnmpVarBind> vars = pdu.getVariableBindings();
      if (vars == null || vars.size() <= 0) break;
      
      // stop the walk as soon as a returned OID leaves the column
      for(int size_of_vars = 0; size_of_vars < vars.size(); size_of_vars++)
      {
        SnmpVarBind varBind = vars.elementAt(size_of_vars);
        String oid = varBind.getObjectID().toString();
        // Equality with currentOid stops an agent that returns the same OID from looping the walk
        // forever; equality with colOid excludes the column object itself.
        if(!oid.startsWith(colOid) || oid.equals(colOid) || oid.equals(currentOid)) return;
        createNodesFromReceivedPdu(colOid, oid, createList, i, count, varBind);
        // Advancing currentOid makes the next bulk request resume after the last row already
        // turned into a child.
        currentOid = oid;
      }
    }
  }

  public void run(Context cx) throws Exception
  {
    progress(0);
    log().start("Walking MIB...");

    // The walk fills a copy, and that copy is what the final event carries.
    BMibListEntry[] createList = mibTable.getPointListCopy();
    // total is floored at 1 so an empty table doesn't divide by zero in the progress computation.
    int total = createList.length;
    if (total <= 0)
      total = 1;

    int iteration = 0;
    SnmpPDU snmpmsg = null;
    SnmpPDU pdu = null;
    for (int i = 0; i < createList.length; i++)
    {
      String displayHint = createList[i].getDisplayHint();
      BSnmpVariableTypeEnum variabletype = createList[i].getVariableType();

      // check for cancellation
      if (walkCanceled) break;

      // Progress is computed before the increment, so four entries report 0, 25, 50 and 75
      // percent.
      progress((int) (((float) iteration / (float) total) * 100));
      ++iteration;

      BSnmpMibEntryTypeEnum entryType = createList[i].getElementType();
      if (entryType.equals(BSnmpMibEntryTypeEnum.sequenceElement))
      {
        boolean keepLooking = true;
        String colOid = createList[i].getOid();
        String currentOid = colOid;

        log().message("Reading table values for " + createList[i].getEntryName() + " (" + currentOid + ")...");

        // Old children are dropped so a repeated walk doesn't duplicate rows.
        createList[i].clearChildren();
        int count = 1;

        // SNMPv1 has no GetBulk, so only versions above 1 take the bulk path.
        if(device.getSnmpVersion() > 1)
        {
          sendBulkRequestForMibWalk(currentOid, snmpmsg, pdu, colOid, createList, i, count);
        }
        else
        {
          while (keepLooking && !walkCanceled)
          {
            pdu = device.updateGetNext(currentOid);
            if (pdu == null)
            {
              keepLooking = false;
              continue;
            }
            Vector<SnmpVarBind> vars = pdu.getVariableBindings();
            if (vars != null && vars.size() > 0)
            {
              SnmpVarBind varBind = vars.elementAt(0);
              String oid = varBind.getObjectID().toString();
              // These are the same column-bounds checks the bulk path uses.
              if (oid.startsWith(colOid) && !oid.equals(colOid) && !oid.equals(currentOid))
              {
                createNodesFromReceivedPdu(colOid, oid, createList, i, count, varBind);
                currentOid = oid;
              }
              else
              {
                keepLooking = false;
              }
              // count rises for every binding examined; it supplies the fallback name suffix.
              ++count;
            }
            else
            {
              keepLooking = false;
            }
          } // while still looking
        } // else - get-next walk
      }
      else if (entryType.isAccessibleValue())
      {
        String currentOid = createList[i].getOid();
        log().message("Reading present value for " + createList[i].getEntryName() + " (" + currentOid + ")...");

        System.nanoTime();
        pdu = device.updateGet(currentOid);

        // A missing response or an empty binding list leaves the entry's old value in place and
        // moves on to the next entry.
        if (pdu == null) continue;
        Vector<SnmpVarBind> vars = pdu.getVariableBindings();
        if (vars == null || vars.size() <= 0) continue;

        SnmpVarBind varBind = vars.elementAt(0);
        SnmpVar variable = varBind.getVariable();

        String value = applyDisplayHint(displayHint, variabletype, variable);
        createList[i].setValue(value);
      } // OID accessible value
    }

    if (walkCanceled) throw new JobCancelException();

    log().success("MIB Walk Complete");
    // The event carries a new table built from the updated entries.
    device.getPoints().fireMibWalkedEvent(new BMibListTable(createList));
  }

  private String applyDisplayHint(String displayHint, BSnmpVariableTypeEnum varType, SnmpVar variable) throws Exception
  {
    // Only the integer, counter, gauge and timeticks types get numeric formatting, and strings are
    // formatted from raw bytes only when the variable is an SnmpString. Other types, and an empty
    // hint, return toStringValue unchanged. Parse errors from numericDisplay propagate and abort
    // run.
    String value = variable.toStringValue();
    if( (value.equals("")) || (value == null) )
      return value;

    if ( (displayHint != null) && (!displayHint.equals("")) )
    {
      if ((varType == BSnmpVariableTypeEnum.integerType) || (varType == BSnmpVariableTypeEnum.counter) ||
          (varType == BSnmpVariableTypeEnum.gauge) || (varType == BSnmpVariableTypeEnum.timeticks))
      {
        value = DisplayHintParser.numericDisplay(value, displayHint);
      }
      else if((varType == BSnmpVariableTypeEnum.stringType) && (variable instanceof SnmpString))
      {
        //extract the raw value of SnmpString instance and pass it on to the display hint parser
        value = DisplayHintParser.stringDisplay(((SnmpString)variable).getRawData(), displayHint);
      }
    }
    return value;
  }

  /**
   * @return Returns the icon.
   */
  public BIcon getIcon()
  {
    return icon;
  }


////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  public static final Type TYPE = Sys.loadType(BSnmpWalkMibJob.class);
  public static BIcon icon = BIcon.std("find.png");

  BSnmpDevice device;
  BMibListTable mibTable;
  BSnmpPointDeviceExt deviceExt;
  boolean walkCanceled = false;
} // BSnmpWalkMibJob
