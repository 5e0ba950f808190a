package com.tridium.nSnmp.export;

import com.tridium.nSnmp.BSnmpNetwork;
import com.tridium.nSnmp.mib.table.PointContainer;
import com.tridium.nSnmp.mib.table.PointEntry;
import com.tridium.nSnmp.mib.table.PointTable;
import com.tridium.nSnmp.util.SnmpUtil;

import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * SNMP Export Table
 */
public class BSnmpExportTable
  extends BComponent
  implements BISnmpExportFolder,PointContainer
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "objectIdentifier"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>objectIdentifier</code> property.
   * @see #getObjectIdentifier
   * @see #setObjectIdentifier
   */
  public static final Property objectIdentifier = newProperty(65, "1.3.6.1.4.1.4131.1.6.1", null);
  
  /**
   * Get the <code>objectIdentifier</code> property.
   * @see #objectIdentifier
   */
  public String getObjectIdentifier() { return getString(objectIdentifier); }
  
  /**
   * Set the <code>objectIdentifier</code> property.
   * @see #objectIdentifier
   */
  public void setObjectIdentifier(String v) { setString(objectIdentifier,v,null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  /**
   * @return the <code>Type</code> object
   */
  public Type getType() { return TYPE; }
  
  /**
   * A Type instance which refers to the class of this object
   */
  public static final Type TYPE = Sys.loadType(BSnmpExportTable.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  private PointTable inputs = new PointTable();
  /**
   * Settable points are registered in inputs and all others in outputs, so a given entry is
   * expected to sit in exactly one of the two tables.
   */
  private PointTable outputs = new PointTable();
  
  public BSnmpExportTable getExportTable()
  {
    return this;
  }
  
  /* (non-Javadoc)
   * @see javax.baja.sys.BComponent#started()
   */
  public void started()
    throws Exception
  {
    super.started();

    inputs.start();
    outputs.start();
  }
  
  public BSnmpNetwork getSnmpNetwork()
  {
    // Assumes this table sits two levels below the network component; any other placement makes
    // this cast fail or return a different component.
    return (BSnmpNetwork)getParent().getParent();
  }
  
  public void registerIoObject(PointEntry ioObj)
  {
    // Settable points can be written over SNMP, so they go in the input table; read-only points
    // are exported as outputs.
    if (ioObj.isSettablePoint())
    {
      inputs.registerIoObject(ioObj);
    }
    else
    {
      outputs.registerIoObject(ioObj);
    }
  }
  
  public void unregisterIoObject(PointEntry ioObj)
  {
    // Removes from both tables, so the caller need not know which table the entry was registered
    // in; removing from the table that lacks it is expected to be harmless.
    inputs.unregisterIoObject(ioObj);
    outputs.unregisterIoObject(ioObj);
  }
  
  /**
   * @return the input table.
   */
  public PointTable inputs()
  {
    return inputs;
  }

  /**
   * @return the output table.
   */
  public PointTable outputs()
  {
    return outputs;
  }

  public String getNextFolderOid()
  {
    BISnmpExportFolder[] flds = (BISnmpExportFolder[])SnmpUtil.getDecendantsByClass(this, BISnmpExportFolder.class);
    // Slot 0 holds this table's own index and slots 1..n hold each descendant folder's index, so
    // the free index avoids all of them.
    int[] ndxs = new int[flds.length + 1];

    ndxs[0] = SnmpUtil.getIndex(getObjectIdentifier());
    for(int i = 0; i < flds.length; i++)
    {
      ndxs[i+1] = SnmpUtil.getIndex(flds[i].getObjectIdentifier());
    }

    // For example, with this table at index 1 and folders at 2 and 3, the candidate set is {1,2,3}
    // and the result comes from SnmpUtil.findFreeIndex over those three values.
    int index = SnmpUtil.findFreeIndex(ndxs, ndxs.length);
    
    // The new folder OID is this table's OID with only its last index replaced by the free one.
    return SnmpUtil.replaceIndex(getObjectIdentifier(), index);
  }
  
  /**
   * Get the input or ouput table.
   * 
   * @param input if true, gets the input table entry.
   * @return a PointTable representing the input or output table.
   */
  public PointTable getTable(boolean input)
  {
    return input ? inputs : outputs;
  }

  public BIcon getIcon()
  {
    return icon;
  }
  private static final BIcon icon = BIcon.std("objects.png");



}
