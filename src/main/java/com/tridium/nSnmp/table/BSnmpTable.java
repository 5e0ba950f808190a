/*
 * Mirrors an SNMP table on the owning BSnmpDevice into child BSnmpTableRow components, one per row
 * index, each holding one status value slot per element of the sequence property. readTable does
 * the work for all three callers: poll, the update action (posted to the network's request queue)
 * and the walkMib job. It sends requests through getSnmpPdu, creates rows for new indices,
 * converts each returned value by the type of its slot, and finally removes rows the device did
 * not return. The table registers with its device once started and unregisters before stopping,
 * and updateStatus copies the device's state bits onto every row value.
 */
package com.tridium.nSnmp.table;

import com.tridium.nSnmp.BSnmpDevice;
import com.tridium.nSnmp.messages.SnmpPDU;
import com.tridium.nSnmp.snmptypes.SnmpExceptionVar;
import com.tridium.nSnmp.snmptypes.SnmpNull;
import com.tridium.nSnmp.snmptypes.SnmpOID;
import com.tridium.nSnmp.snmptypes.SnmpString;
import com.tridium.nSnmp.snmptypes.SnmpVar;
import com.tridium.nSnmp.snmptypes.SnmpVarBind;
import com.tridium.nSnmp.util.DisplayHintParser;
import com.tridium.nSnmp.util.SnmpUtil;
import com.tridium.nSnmp.version3.BSnmpV3Communicator;
import com.tridium.nSnmp.version3.dto.SnmpV3Message;

import java.util.Hashtable;
import java.util.Vector;

import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BasicContext;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * SNMP TABLE
 */
public class BSnmpTable
  extends BComponent
{

//region /*+------------ BEGIN BAJA AUTO GENERATED CODE ------------+*/
//@formatter:off

////////////////////////////////////////////////////////////////
// Property "objectIdentifier"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code objectIdentifier} property.
   * @see #getObjectIdentifier
   * @see #setObjectIdentifier
   */
  public static final Property objectIdentifier = newProperty(0, "", null);
  
  /**
   * Get the {@code objectIdentifier} property.
   * @see #objectIdentifier
   */
  public String getObjectIdentifier() { return getString(objectIdentifier); }
  
  /**
   * Set the {@code objectIdentifier} property.
   * @see #objectIdentifier
   */
  public void setObjectIdentifier(String v) { setString(objectIdentifier, v, null); }

////////////////////////////////////////////////////////////////
// Property "sequence"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code sequence} property.
   * @see #getSequence
   * @see #setSequence
   */
  public static final Property sequence = newProperty(0, new BSnmpSequence(), null);
  
  /**
   * Get the {@code sequence} property.
   * @see #sequence
   */
  public BSnmpSequence getSequence() { return (BSnmpSequence)get(sequence); }
  
  /**
   * Set the {@code sequence} property.
   * @see #sequence
   */
  public void setSequence(BSnmpSequence v) { set(sequence, v, null); }

////////////////////////////////////////////////////////////////
// Property "enablePoll"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code enablePoll} property.
   * @see #getEnablePoll
   * @see #setEnablePoll
   */
  public static final Property enablePoll = newProperty(0, true, null);
  
  /**
   * Get the {@code enablePoll} property.
   * @see #enablePoll
   */
  public boolean getEnablePoll() { return getBoolean(enablePoll); }
  
  /**
   * Set the {@code enablePoll} property.
   * @see #enablePoll
   */
  public void setEnablePoll(boolean v) { setBoolean(enablePoll, v, null); }

////////////////////////////////////////////////////////////////
// Action "walkMib"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code walkMib} action.
   * @see #walkMib()
   */
  public static final Action walkMib = newAction(0, null);
  
  /**
   * Invoke the {@code walkMib} action.
   * @see #walkMib
   */
  public BOrd walkMib() { return (BOrd)invoke(walkMib, null, null); }

////////////////////////////////////////////////////////////////
// Action "update"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code update} action.
   * @see #update()
   */
  public static final Action update = newAction(0, null);
  
  /**
   * Invoke the {@code update} action.
   * @see #update
   */
  public void update() { invoke(update, null, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSnmpTable.class);

//@formatter:on
//endregion /*+------------ END BAJA AUTO GENERATED CODE --------------+*/


////////////////////////////////////////////////////////////////
// Initialization
////////////////////////////////////////////////////////////////

  @Override
  public void started()
    throws Exception
  {
    super.started();
    // Registration happens only after the base class has started, and in stopped it is undone
    // before the base class stops.
    snmpDev().registerTable(this);
  }
  
  @Override
  public void stopped()
    throws Exception
  {
    snmpDev().unregisterTable(this);
    super.stopped();
  }

////////////////////////////////////////////////////////////////
// Utilities
////////////////////////////////////////////////////////////////

  public BSnmpDevice snmpDev()
  {
    // The table must sit somewhere below a BSnmpDevice; the ancestor found is cached in device, so
    // later calls skip the walk up the tree.
    if (device == null)
    {
      // walk up the tree to the owning device
      BComplex c;
      for (c = getParent(); !(c instanceof BSnmpDevice); c = c.getParent())
      {
      }
      device = (BSnmpDevice)c;
    } return device;
  }
  
  public void poll()
  {
    if (getEnablePoll()) {
      // Polling reads on the caller's thread with no job, so there is no progress reporting and no
      // cancellation check.
      readTable(null);
    }
  }
  
  public void doUpdate()
  {
    Runnable r = new Runnable()
    {
      public void run()
      {
        readTable(null);
      }
    };
    // The read runs on the network's request queue rather than on the thread that invoked the
    // action.
    snmpDev().snmpNet().postRequest(r);
  }
  
  public SnmpVarBind[] newSnmpVarBind(long[] oidArray)
  {
    // The OID is sent with a null value, as a request binding carries no data.
    SnmpVarBind vb = new SnmpVarBind(new SnmpOID(oidArray), new SnmpNull());
    
    return new SnmpVarBind[] { vb };
  }
  
  public SnmpPDU getNewSnmpPdumsg()
  {
    BSnmpDevice dev = snmpDev();
    if (dev.getSnmpVersion() != 3)
      return new SnmpPDU(dev, 0xa1);
    return new SnmpV3Message(dev, 0xa5);
  }
  
  public SnmpPDU getNewSnmpPdumsg(BSnmpDevice dev)
  {
    if (dev.getVersion() != 3)
      return new SnmpPDU(dev, 0xa1);
    return new SnmpV3Message(dev, 0xa5);
  }
  
  /**
   * Returns null when sending throws, or, for version 3, when the response's error index is
   * non-zero; readTable treats null as a failed poll and stops.
   */
  public SnmpPDU getSnmpPdu(BSnmpDevice dev, SnmpPDU msg)
  {
    SnmpPDU pdu = null;
    try
    {
      if (dev.getVersion() != 3)
      {
        pdu = (SnmpPDU)dev.snmpNet().sendSyncMessage(msg);
      }
      else
      {
        BSnmpV3Communicator snmpCommunicator =
          BSnmpV3Communicator.getBSnmpV3CommunicatorInstance(dev.snmpNet());
        pdu = snmpCommunicator.sendMessage((SnmpV3Message)msg);
        if ((pdu != null) && (pdu.getErrindex() != 0))
          pdu = null;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
     return pdu;
  }
  
  
  /**
   * Called with a job only for a MIB walk; job lets the loop report progress and stop when the
   * walk is cancelled.
   */
  void readTable(BSnmpTableWalkMibJob job)
  {
    BSnmpDevice dev = snmpDev();
    dev.snmpNet();
    int maxBindings = dev.getMaxVariableBindingsPerRequest();
    boolean useBulkReq = dev.getSnmpVersion() > 2;
    long[] testOid = SnmpUtil.getLongArray(getObjectIdentifier());
    // Column number position in a returned OID; e.g. table OID 1.3.6.1.2.1.2.2 has length 8, so in
    // 1.3.6.1.2.1.2.2.1.2.5 the value 2 at index 9 is the column, giving col 1, the second
    // sequence element.
    int colNdx = testOid.length + 1;
    BSnmpSequenceElement[] seqElms = getSequence().getElements();
    SnmpVarBind[] vars;
    // bulk requests walk from the table oid; otherwise one binding per column
    if (useBulkReq)
    {
      vars = newSnmpVarBind(testOid);
    }
    else
    {
      vars = new SnmpVarBind[seqElms.length];
      for (int i = 0; i < seqElms.length; i++)
      {
        BSnmpSequenceElement se = seqElms[i];
        long[] coid = SnmpUtil.getLongArray(se.getObjectIdentifier());
        SnmpOID oid = new SnmpOID(coid);
        vars[i] = new SnmpVarBind(oid, new SnmpNull());
        // In per-column mode the subtree test compares against the first column's OID instead of
        // the table OID.
        if (i == 0) {
          testOid = coid;
        }
      }
    }
    BSnmpTableRow[] rows = (BSnmpTableRow[])getChildren(BSnmpTableRow.class);
    // Records every row index seen during this read, so the rows not in it can be removed at the
    // end.
    Hashtable rowHash = new Hashtable();
    int cnt = 0;
    int iteration = 0;
    
    boolean done = false;
    while (!done)
    {
      if (job != null)
      {
        if (job.walkCanceled) {
          return;
        }
        // Progress values run 0 to 94, then repeat from 50 to 94, because the number of requests
        // is not known in advance.
        job.progress(iteration++);
        if (iteration >= 95)
        {
          iteration = 50;
        }
      }
      int firstColNdx = -1;
      // Remembers which vars slot this request starts at, so response binding i maps back to slot
      // (reqStart + i) % vars.length.
      int reqStart = cnt;
      SnmpPDU msg = getNewSnmpPdumsg();
      if (useBulkReq)
      {
        msg.setMaxRepetitions(maxBindings);
        msg.addVariableBinding(vars[0]);
      }
      else
      {
        // Columns are taken round-robin, at most maxBindings per request; e.g. 5 columns and
        // maxBindings 3 give slots 0,1,2 (firstColNdx 0), then 3,4,0 (firstColNdx 2), then 1,2,3
        // (firstColNdx -1).
        for (int i = 0; (i < maxBindings) && (i < vars.length); i++)
        {
          if (cnt == 0) {
            firstColNdx = i;
          }
          msg.addVariableBinding(vars[(cnt++)]);
          if (cnt >= vars.length) {
            cnt = 0;
          }
        }
      }
      msg.setResponseTimeOut((int) dev.getResponseTimeout().getMillis());
      msg.setRetryCount(dev.getRetryCount());
      
      // Timeout and retry count come from the device and are set on each new message.
      SnmpPDU pdu = getSnmpPdu(dev, msg);
      if (pdu == null)
      {
        dev.snmpNet().log().severe("poll failed in " + getName());
        // Returning here skips the stale-row removal, so a failed poll keeps every existing row.
        return;
      }
      Vector vals = pdu.getVariableBindings();
      // An empty response leaves the loop normally, so stale rows are still removed.
      if (vals.size() == 0)
        break;
      for (int i = 0; i < vals.size(); i++)
      {
        SnmpVarBind vb = (SnmpVarBind)vals.elementAt(i);
        SnmpVar var = vb.getVariable();
        long[] oida = vb.getObjectID().toLongArray();
        // An exception value ends the walk at once. The subtree test that follows runs on every
        // binding in bulk mode, but otherwise only on the first column's binding, so that column
        // decides when the table ends; requests without it have firstColNdx -1 and are not tested.
        if ((var instanceof SnmpExceptionVar))
        {
          done = true;
          break;
        }
        // stop once the walk leaves this table's subtree
        if (((useBulkReq) || (i == firstColNdx)) && (!isOidForMyTable(testOid, oida)))
        {
          done = true;
          break;
        }
        int col = (int)oida[colNdx] - 1;
        String rowNdx = SnmpUtil.rowIdFromOid(oida, colNdx);
        
        // The returned binding replaces the request binding, so the next request for that column
        // starts from the OID just returned.
        vars[(useBulkReq ? 0 : (reqStart + i) % vars.length)] = vb;
        

        BSnmpTableRow row = null;
        for (int n = 0; n < rows.length; n++)
        {
          if (rows[n].getIndex().equals(rowNdx))
          {
            row = rows[n];
            break;
          }
        }
        if (row == null)
        {
          // New rows are added under the escaped name "row" plus the index; the children are
          // re-read so later bindings with the same index find this row.
          Property p = add(SlotPath.escape("row" + rowNdx), createRow(rowNdx, seqElms), null);
          row = (BSnmpTableRow)get(p);
          rows = (BSnmpTableRow[])getChildren(BSnmpTableRow.class);
        }
        rowHash.put(rowNdx, row);
        // The value slot is chosen by the column number in the OID, not by binding position i.
        if ((col < 0) || (col >= seqElms.length)) {
          // The row has already been recorded in rowHash, so a binding for an unknown column still
          // keeps its row from removal.
          continue;
        }
        // Uses the same escaped element name that createRow gave the slot.
        BStatusValue sv = (BStatusValue)row.get(SlotPath.escape(seqElms[col].getElementName()));
        try
        {
          if ((sv instanceof BStatusNumeric))
          {
            ((BStatusNumeric)sv).setDouble(BStatusNumeric.value, SnmpUtil.getNumeric(var), noWrite);
          }
          else if ((sv instanceof BStatusEnum))
          {
            // The enum value is resolved against the element's "range" facet, which may be absent.
            BEnumRange range = (BEnumRange)seqElms[col].getFacets().getFacet("range");
            ((BStatusEnum)sv).set(BStatusEnum.value, SnmpUtil.getEnum(var, range), noWrite);
          }
          else if ((sv instanceof BStatusBoolean))
          {
            BFacets f = seqElms[col].getFacets();
            BEnumRange range = (BEnumRange)f.getFacet("range");
            if (range != null)
            {
              int[] oa = range.getOrdinals();
              // With exactly two ordinals, e.g. [1, 2] tagged up and down, the first tag becomes
              // the true text and the second the false text in the facets used for conversion.
              if (oa.length == 2)
              {
                String trueText = range.getTag(oa[0]);
                String falseText = range.getTag(oa[1]);
                f = BFacets.make(f, BFacets.makeBoolean(trueText, falseText));
              }
              
            }
            
            ((BStatusBoolean)sv).setBoolean(BStatusBoolean.value, SnmpUtil.getBoolean(var, f), noWrite);
          }
          else if ((sv instanceof BStatusString))
          {
            ((BStatusString)sv).setString(BStatusString.value, getDisplayValue(var, seqElms[col].getDisplayHint()), noWrite);
          }

          sv.setStatusNull(false);
        }
        catch (Throwable e)
        {
          // Any conversion failure marks this value's status null instead of aborting the read.
          sv.setStatusNull(true);
        }
      }
      // Every binding's value is reset to null before the next request, keeping the OIDs reached
      // so far.
      for (int i = 0; i < vars.length; i++) {
        vars[i].setVariable(new SnmpNull());
      } }
    // drop rows that were not returned by the device
    for (int i = 0; i < rows.length; i++) {
      if (rowHash.get(rows[i].getIndex()) == null)
      {
        // Only reached when the loop ends normally; cancellation and failed requests return
        // earlier, so rows are never removed on those paths.
        remove(rows[i]);
      }
    }
  }
  
  
  private String getDisplayValue(SnmpVar var, String displayHint)
  {
    String displayValue;
    if ((var instanceof SnmpString))
    {
      // String values are formatted from their raw bytes using the element's display hint; other
      // types go through SnmpUtil.getString.
      displayValue = DisplayHintParser.stringDisplay(((SnmpString)var).getRawData(), displayHint);
    }
    else
      displayValue = SnmpUtil.getString(var);
    return displayValue;
  }
  
  private boolean isOidForMyTable(long[] myOid, long[] aOid)
  {
    if (aOid.length < myOid.length)
      return false;
    for (int i = 0; i < myOid.length; i++) {
      if (aOid[i] != myOid[i])
        return false;
    }
    return true;
  }
  
  public BOrd doWalkMib()
  {
    if (!snmpDev().isActive())
      throw new LocalizableRuntimeException("snmp", "walkMib.deviceInactive");
    // Fails fast when the device is inactive; otherwise returns the ord of the submitted job,
    // which runs readTable in the background.
    return new BSnmpTableWalkMibJob(snmpDev(), this).submit(null);
  }
  
  private BSnmpTableRow createRow(String rowId, BSnmpSequenceElement[] seqs)
  {
    BSnmpTableRow row = new BSnmpTableRow();
    row.setIndex(rowId);
    for (int i = 0; i < seqs.length; i++)
    {
      BStatusValue elem = seqs[i].getElementType().getInstance();
      // Elements that are not writeable get flag value 1, writeable ones 0.
      int flags = seqs[i].getWriteable() ? 0 : 1;
      // Facets are attached to the slot only when the element defines any.
      if (seqs[i].getFacets().isNull()) {
        row.add(SlotPath.escape(seqs[i].getElementName()), elem, flags);
      } else {
        row.add(SlotPath.escape(seqs[i].getElementName()), elem, flags, seqs[i].getFacets(), null);
      }
    }
    return row;
  }
  
  /**
   * Each value's status is written only when its bits actually change; any error is printed and
   * the rest of the update is abandoned.
   */
  public void updateStatus()
  {
    try
    {
      BSnmpDevice dev = snmpDev();
      
      boolean isDown = dev.isDown();
      boolean isFault = dev.isFault();
      boolean isDisabled = dev.isDisabled();
      
      BSnmpTableRow[] rows = (BSnmpTableRow[])getChildren(BSnmpTableRow.class);
      for (int i = 0; i < rows.length; i++)
      {
        BStatusValue[] va = (BStatusValue[])rows[i].getChildren(BStatusValue.class);
        for (int n = 0; n < va.length; n++)
        {
          // mirror the device's disabled, down and fault bits onto each value
          int status = va[n].getStatus().getBits();
          int newStatus = status;
          if (isDisabled) newStatus |= 0x1; else
            newStatus &= 0xFFFFFFFE;
          if (isDown) newStatus |= 0x4; else
            newStatus &= 0xFFFFFFFB;
          if (isFault) newStatus |= 0x2; else
            newStatus &= 0xFFFFFFFD;
          if (status != newStatus)
          {
            va[n].set(BStatusValue.status, BStatus.make(newStatus), noWrite);
          }
        }
      }
    }
    catch (Throwable e) {
      System.out.println(e);
      e.printStackTrace();
    }
  }
  
////////////////////////////////////////////////////////////////
// Icon
////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return icon; }
  
  private static final BIcon icon = BIcon.make("module://icons/x16/widgets/table.png");

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  BSnmpDevice device = null;
  
  /**
   * This one shared context is passed with every value and status set made from device data.
   */
  public static BasicContext noWrite = new BasicContext();
  

}
