package com.tridium.nSnmp.point.agent;

import com.tridium.nSnmp.BSnmpNetwork;
import com.tridium.nSnmp.IAccessNetwork;
import com.tridium.nSnmp.enums.BSnmpVariableTypeEnum;
import com.tridium.nSnmp.mib.table.PointEntry;
import com.tridium.nSnmp.snmptypes.SnmpVar;

import javax.baja.control.BControlPoint;
import javax.baja.driver.point.BProxyExt;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BSnmpAgentProxyExt extends BProxyExt implements PointEntry
{

  /**
   * The OID is derived from index in changed(), so it is read-only here; it stays empty until
   * index changes with a parent point present.
   */
  public static final Property objectIdentifier = newProperty(Flags.READONLY, "", null);
  public String getObjectIdentifier()             { return getString(objectIdentifier); }
  public void   setObjectIdentifier(String v)     { setString(objectIdentifier, v, null); }

  public static final Property index = newProperty(64, 0, null);
  public int    getIndex()         { return getInt(index); }
  public void   setIndex(int v)    { setInt(index, v, null); }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSnmpAgentProxyExt.class);

 /**
  * Do not call super when overriding this method.
  */
  public BSnmpVariableTypeEnum getVariableType()
  {
    return BSnmpVariableTypeEnum.stringType;
  }

  ////////////////////////////////////////////////////////////////
  // Access
  ////////////////////////////////////////////////////////////////

  protected synchronized BSnmpNetwork snmpNet()
  {
    // The nearest IAccessNetwork ancestor's network; null when there is none.
    IAccessNetwork snmpNetwork = BSnmpAgentPointFolder.snmpNetwork(getParent());
    if (snmpNetwork == null)
    {
      return null;
    }

    return snmpNetwork.snmpNet();
  }

  public Type getDeviceExtType() { return BSnmpAgentPointDeviceExt.TYPE; }

 /**
  * Do not call super when overriding this method.
  */
  public BReadWriteMode getMode()
  {
    // Writability is taken from the parent point, so this throws if the extension is not yet under
    // a point.
    return getParentPoint().isWritablePoint() ? BReadWriteMode.readWrite : BReadWriteMode.readonly;
  }

  /**
    * Return display string for this proxy extension.
    */

  public String toString(Context context)
  {
    if (context != null)
    {
      return super.toString(context);
    }

    // With no context, shows "name (oid)", or just "(oid)" when there is no parent point.
    StringBuffer sb = new StringBuffer();
    BControlPoint cp = getParentPoint();
    if (cp != null)
    {
      sb.append(cp.getName()).append(" ");
    }
    sb.append("(").append(getObjectIdentifier()).append(")");

    return sb.toString();
  }

  public void changed(Property prop, Context context)
  {
    super.changed(prop, context);
    // Writable points get an OID under the ...1.5.1.3 branch and read-only points under
    // ...1.4.1.3, both ending in the index; index 7 on a writable point gives ...1.5.1.3.7.
    if (prop.equals(index))
    {
       try
       {
         if (getParentPoint().isWritablePoint())
         {
           setObjectIdentifier("1.3.6.1.4.1.4131.1.5.1.3." + getIndex());
         }
         else
         {
           setObjectIdentifier("1.3.6.1.4.1.4131.1.4.1.3." + getIndex());
         }
      }
      catch(NullPointerException e)
      {
         // No parent point yet; the object identifier is left unchanged.
      }

      // Re-registering makes the network pick up the new OID; the unregister must come first so
      // the old entry is dropped.
      BSnmpNetwork net = isRunning() ? snmpNet() : null;
      if (net != null)
      {
        net.unregisterIoObject(this);
        net.registerIoObject(this);
      }
    }
  }

 /**
  * The value passed in is in the encoding and representation specified by the variable type.
  * This method must convert the SnmpVar argument into the input value and then set it.  This
  * method must send form.ok with the BStatusValue that was set into the input value.
  */
  public abstract SnmpVar setValue(SnmpVar var);

 /**
  * Must return an SnmpVar that is encoded using the variable type defined for this proxy extension.
  * The general task of this method is to obtain something from the input parameter point value and
  * convert it to an SnmpVar.
  */
  public abstract SnmpVar getValue();


  public boolean write(Context cx) throws Exception
  {
    // Output is echoed as the input value so that a manager get returns what was just written.
    BStatusValue out = getWriteValue();
    writeOk(out);
    readOk(out);
    return true;
  }

  public void readSubscribed(Context cx) throws Exception { }
  public void readUnsubscribed(Context cx) throws Exception { }

  public String getPointName()
  {
    return getParentPoint().getName();
  }

  public boolean isSettablePoint()
  {
    // Settable from SNMP only when the point is not writable in the station; the two sides never
    // both own the value.
    return !getParentPoint().isWritablePoint();
  }

  public int getLastHash()
  {
    return lastHash;
  }

  public void setLastHash(int hash)
  {
    lastHash = hash;
  }

  /**
   * -1 marks that no hash has been recorded yet.
   */
  private int lastHash = -1;


}
