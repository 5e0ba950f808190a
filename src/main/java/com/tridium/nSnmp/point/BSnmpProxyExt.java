/*
 * Links a control point to one SNMP object identifier on its parent SNMP device. Start-up and
 * property changes validate the OID text and set a configFault flag, which the write paths check
 * first. The write method queues a request on the network, doWrite sets the variable on the device
 * and reports writeOk or writeFail, and forceRead runs a synchronous get and passes the returned
 * variable to setValue. Subclasses supply the value conversion in each direction through
 * getVariable and setValue.
 */
package com.tridium.nSnmp.point;

import com.tridium.nSnmp.BSnmpDevice;
import com.tridium.nSnmp.BSnmpNetwork;
import com.tridium.nSnmp.enums.BSnmpVariableTypeEnum;
import com.tridium.nSnmp.messages.SnmpPDU;
import com.tridium.nSnmp.messages.SnmpWriteAsyncRequest;
import com.tridium.nSnmp.snmptypes.SnmpNull;
import com.tridium.nSnmp.snmptypes.SnmpOID;
import com.tridium.nSnmp.snmptypes.SnmpVar;
import com.tridium.nSnmp.snmptypes.SnmpVarBind;
import com.tridium.ndriver.point.BNProxyExt;

import javax.baja.driver.BDevice;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSnmpProxyExt is the base class for SNMP proxy extensions.  A proxy
 * extension is added as a child of a BControlPoint and contains status, and
 * device-specific fault-handling capabilities.
 *
 */
public abstract class BSnmpProxyExt
  extends BNProxyExt
{
  /**
   * Set whenever the OID fails validation in started or changed; while true, write returns false
   * and doWrite returns early.
   */
  protected boolean configFault = false;
  /**
   * Only toggled by readSubscribed and readUnsubscribed; nothing in this class starts or stops
   * polling based on it.
   */
  protected boolean currentlySubscribed = false;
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
  // Property "variableType"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code variableType} property.
   * @see #getVariableType
   * @see #setVariableType
   */
  public static final Property variableType = newProperty(1, BSnmpVariableTypeEnum.integerType, null);
  
  /**
   * Get the {@code variableType} property.
   * @see #variableType
   */
  public BSnmpVariableTypeEnum getVariableType() { return (BSnmpVariableTypeEnum)get(variableType); }
  
  /**
   * Set the {@code variableType} property.
   * @see #variableType
   */
  public void setVariableType(BSnmpVariableTypeEnum v) { set(variableType, v, null); }
  
  ////////////////////////////////////////////////////////////////
  // Property "displayHint"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code displayHint} property.
   * @see #getDisplayHint
   * @see #setDisplayHint
   */
  public static final Property displayHint = newProperty(0, "", null);
  
  /**
   * Get the {@code displayHint} property.
   * @see #displayHint
   */
  public String getDisplayHint() { return getString(displayHint); }
  
  /**
   * Set the {@code displayHint} property.
   * @see #displayHint
   */
  public void setDisplayHint(String v) { setString(displayHint, v, null); }
  
  ////////////////////////////////////////////////////////////////
  // Action "forceRead"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code forceRead} action.
   * @see #forceRead()
   */
  public static final Action forceRead = newAction(0, null);
  
  /**
   * Invoke the {@code forceRead} action.
   * @see #forceRead
   */
  public void forceRead() { invoke(forceRead, null, null); }
  
  
  @Override
  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BSnmpProxyExt.class);

  /**
   * Reason text passed to readFail when the OID is rejected.
   */
  public static final String ILLEGAL_OID = "Illegal Object Identifier";
  
 /**
  * @return The point device extension type for SNMP points
  */
  
  @Override
  public Type getDeviceExtType() { return BSnmpPointDeviceExt.TYPE; }
  
  public BReadWriteMode getMode()
  {
    // Writable parent points are treated as write-only and all others as read-only; there is no
    // read-write case.
    return getParentPoint().isWritablePoint()? BReadWriteMode.writeonly : BReadWriteMode.readonly;
  } 
   
  @Override
  public void started()
    throws Exception
  {
    super.started();

    // Validation runs after super.started, and an invalid OID leaves the point in read fault until
    // the OID property changes.
    if (!isValidOID())
    {
      configFault = true;
      readFail(ILLEGAL_OID);
    }
    else
    {
      configFault = false;
    }
  }
  
  @Override
  public void stopped() 
    throws Exception
  {
    super.stopped();
  }
  
  @Override
  public void changed(Property prop, Context context)
  {
    super.changed(prop, context);
    // if not running, just return
    if (!isRunning()) return;
    
    // A new OID is revalidated; a good one clears the fault, marks the value stale until fresh
    // data arrives, and on writable points asks tuning to push the current value to the new
    // target.
    if (prop == objectIdentifier)
    {
      if (!isValidOID())
      {
        configFault = true;
        readFail(ILLEGAL_OID);
      }
      else
      {
        configFault = false;
        setStale(true, null);
        if (getParentPoint().isWritablePoint()) 
          getTuning().writeDesired(); 
      }
    }
    else if (prop == variableType)
    {
      // The type decides how the value is encoded, so writable points are written again with the
      // new type.
      if (getParentPoint().isWritablePoint()) 
        getTuning().writeDesired();
    }
  }
  
  public boolean write(Context cx) throws Exception
  {
    // False means nothing was sent: a config fault, a read-only point, or an out value whose
    // status is null.
    if (configFault || !getParentPoint().isWritablePoint()) return false;

    BStatusValue out = getWriteValue();
    if (out.getStatus().isNull())
      return false;

    try
    {
      // Only queues the request, so true means it was posted; the outcome is reported later
      // through writeOk or writeFail.
      snmpNet().postRequest(new SnmpWriteAsyncRequest(this, out));
      return true;
    }
    catch (Exception ex)
    {
      snmpNet().log().severe("Could not post write for " + getParentPoint().getName());
      writeFail(BSnmpNetwork.lex.getText("postWriteFail") + ": " + ex);
    }
    return false;
  }
  
  public void readSubscribed(Context cx) throws Exception
  {   
    if (currentlySubscribed) return;
    
    currentlySubscribed = true;
   }

  public void readUnsubscribed(Context cx) throws Exception
  {           
    if (!currentlySubscribed) return;    
    currentlySubscribed = false;
  }
  
  /**
   * Returns null when there is no device or the device is not a BSnmpDevice.
   */
  public synchronized BSnmpNetwork snmpNet()
  {
    BDevice device = getDevice();
    if ((device != null) && (device instanceof BSnmpDevice))
      return ((BSnmpDevice)device).getSnmpNetwork();
    
    return null;
  }
  
  public boolean isValidOID()
  {
    // An OID counts as valid only if it parses and has at least two components, so "1.3.6" passes
    // while a one-component OID such as "1" is rejected.
    SnmpOID oid = new SnmpOID(getObjectIdentifier());
    
    if (oid.isValid())
    {
      long[] a = oid.toValue();
      if (a.length >= 2)
      {
        return true;
      }
    }
    
    return false;
  }
  
    /**
     * Subclasses turn a variable returned by a read into the point's value.
     */
    public abstract void setValue(SnmpVar value);

  public boolean isCurrentlySubscribed()
  {
    return currentlySubscribed;
  }
    
  public boolean isConfigFault()
  {
    return configFault;
  }

  
  
  public void doWrite(BStatusValue out)
  {
    BSnmpNetwork net = snmpNet();
    // With no network, inactive communication or a faulted OID the write is skipped without
    // recording any writeFail.
    if ((net == null) || !net.isCommActive()) return;
    
    if (configFault) return;
    
    if (getParentPoint().isWritablePoint())
    {
      // The subclass encodes the value, and null means it cannot be represented, which becomes a
      // write fault.
      SnmpVar var = getVariable(out);
      if (var == null)
      {
        writeFail("Cannot write null SNMP variable value");
        return;
      }
      
      // 0 means success, -1 means no response, anything else is an SNMP error status
      int errRtn = ((BSnmpDevice)getDevice()).setVar(var, getObjectIdentifier());
      if (errRtn == 0)
        writeOk(out);
      else if (errRtn == -1)
        writeFail("No response to SNMP write request");
      else
        writeFail(SnmpPDU.translateErrorStatus(errRtn));
    }
  }
  
  /**
   * Returns the outgoing status value as an SNMP variable, or null when it cannot be encoded,
   * which makes doWrite fail the write.
   */
  protected abstract SnmpVar getVariable(BStatusValue out);

  public void doForceRead()
  {
    BSnmpDevice dev = (BSnmpDevice)getDevice();
    
    // 160 (0xA0) is the SNMP GetRequest PDU type
    SnmpPDU msg = new SnmpPDU(dev, 160);
    // The request carries a single binding of this OID to a null value as the placeholder for the
    // value to be read.
    SnmpOID oid = new SnmpOID(getObjectIdentifier());
    msg.addVariableBinding
    (new SnmpVarBind(oid, new SnmpNull()));
    msg.setRetryCount(dev.getRetryCount());
    // Retry count and timeout come from the device, and the timeout in milliseconds is narrowed
    // from long to int.
    msg.setResponseTimeOut((int) dev.getResponseTimeout().getMillis());

    SnmpPDU pdu = null;

    try
    {
      // Blocks until a reply or a failure; a null reply and an exception are both only logged, and
      // the point's value stays as it was.
      pdu = (SnmpPDU)snmpNet().sendSyncMessage(msg);      
      if (pdu == null)
      {
        snmpNet().log().severe("doForceRead failed in " + dev.getName() + ":" +  getParent().getName());
        return;
      }
    }
    catch(Exception e)
    {
      snmpNet().log().severe("doForceRead failed in " + dev.getName() + ":" +  getParent().getName());
      return;
    }   
    
    SnmpVarBind vb = pdu.getVariableBindings().elementAt(0);
    // Only the first binding is checked, and a reply for a different OID is logged and discarded
    // instead of applied.
    if (!oid.equals(vb.getObjectID()))
    {
      snmpNet().log().severe("doForceRead failed in " + dev.getName() + ":" +  getParent().getName());
      return;   
    }      
    
    setValue(vb.getVariable());
  }

  public static BFacets adjustFacets(BFacets f, BSnmpVariableTypeEnum typ)
  {            
      // Facets come back unchanged for every variable type.
      return f;
  }    
}
