/*
 * One row of an SNMP table, identified by its index string, holding one status value per column. A
 * user edit to a writeable column becomes an SNMP set on that column's OID followed by the row
 * index. Values written by the table's own read carry BSnmpTable.noWrite and are ignored. The
 * row's status is the status of its first value.
 */
package com.tridium.nSnmp.table;

import com.tridium.nSnmp.BSnmpDevice;
import com.tridium.nSnmp.snmptypes.SnmpVar;
import com.tridium.nSnmp.util.SnmpUtil;

import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BSnmpTableRow
  extends BComponent
  implements BIStatus
{

//region /*+------------ BEGIN BAJA AUTO GENERATED CODE ------------+*/
//@formatter:off

////////////////////////////////////////////////////////////////
// Property "index"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code index} property.
   * @see #getIndex
   * @see #setIndex
   */
  public static final Property index = newProperty(0, "1", null);
  
  /**
   * Get the {@code index} property.
   * @see #index
   */
  public String getIndex() { return getString(index); }
  
  /**
   * Set the {@code index} property.
   * @see #index
   */
  public void setIndex(String v) { setString(index, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSnmpTableRow.class);

//@formatter:on
//endregion /*+------------ END BAJA AUTO GENERATED CODE --------------+*/


///////////////////////////////////////////////////////////////
// BComponent
////////////////////////////////////////////////////////////////
  
  public boolean isParentLegal(BComponent parent)
  {
    // Rows may only live under a BSnmpTable, which changed relies on when it casts its parent.
    return parent instanceof BSnmpTable;
  }
  
  public void changed(Property prop, Context cx)
  {
    if (!isRunning()) {
      return;
    }
    // ignore changes made by the table's own poll
    if (cx == BSnmpTable.noWrite) {
      return;
    }
    Object o = get(prop);
    if (!(o instanceof BStatusValue)) {
      return;
    }
    BSnmpTable tab = (BSnmpTable)getParent();
    // The column definition is found by the changed slot's name, so row slot names must match the
    // sequence's child names. Changes to columns not marked writeable are dropped.
    BSnmpSequenceElement seqElem = (BSnmpSequenceElement)tab.getSequence().get(prop.getName());
    if ((seqElem == null) || (!seqElem.getWriteable())) {
      return;
    }
    SnmpVar var = null;
    // Each value is converted by its status type using the column's variable type. Booleans use
    // default boolean facets, and any other value type is not sent.
    if ((o instanceof BStatusNumeric))
      var = SnmpUtil.getSnmpVar(((BStatusNumeric)o).getNumeric(), seqElem.getVariableType());
    else if ((o instanceof BStatusEnum))
      var = SnmpUtil.getSnmpVar(((BStatusEnum)o).getEnum().getOrdinal(), seqElem.getVariableType());
    else if ((o instanceof BStatusString))
      var = SnmpUtil.getSnmpVar(((BStatusString)o).getValue(), seqElem.getVariableType());
    else if ((o instanceof BStatusBoolean))
      var = SnmpUtil.getSnmpVar(((BStatusBoolean)o).getValue(), seqElem.getVariableType(), BFacets.makeBoolean());
    else {
      return;
    }
    BSnmpDevice dev = tab.snmpDev();
    // The target is the column OID plus the row index: column 1.3.6.1.2.1.2.2.1.7 with index "3"
    // gives 1.3.6.1.2.1.2.2.1.7.3.
    dev.setVar(var, seqElem.getObjectIdentifier() + "." + getIndex());
  }

////////////////////////////////////////////////////////////////
// BIStatus
////////////////////////////////////////////////////////////////

  public BStatus getStatus() {
    BStatusValue[] a = (BStatusValue[])getChildren(BStatusValue.class);
    // A row with no values reports the default status.
    if (a.length == 0) return BStatus.DEFAULT;
    return a[0].getStatus();
  }

}
