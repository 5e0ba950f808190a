package com.tridium.nSnmp.export;

import com.tridium.nSnmp.snmptypes.SnmpVar;
import com.tridium.nSnmp.util.SnmpUtil;

import javax.baja.control.BStringPoint;
import javax.baja.control.BStringWritable;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSnmpStringExport
 */
public class BSnmpStringExport
  extends BSnmpExportObject
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/


  //////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////
  
  /**
   * @return the <code>Type</code> object
   */
  public Type getType() { return TYPE; }
  
  /** A Type instance which refers to the class of this object */
  public static final Type TYPE = Sys.loadType(BSnmpStringExport.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

 /* (non-Javadoc)
   * @see com.tridium.sys.BBaseObject#getIcon()
   */
  public BIcon getIcon()
  {
    return icon;
  }
  private static final BIcon icon = BIcon.make(BIcon.std("control/stringPoint.png"),
                                               BIcon.std("badges/export.png"));
  
  //////////////////////////////////////////////////////////////////////////
  // Abstract Implementation
  //////////////////////////////////////////////////////////////////////////
 
  /**
   * @return the current SnmpVar value of this export.  If the value is not up
   *   to date, it should take whatever steps necessary to cause this
   *   export to be updated.  For example, BSnmpStringExport does this
   *   by leasing its associated string point.
   */
  public SnmpVar getValue()
  {
    // The cast assumes the ord resolves to a string point; any other component throws
    // ClassCastException here.
    BStringPoint pnt = (BStringPoint)getObjectOrd().get(getComponentSpace());
    pnt.lease();
    
    // Reports only the out value's string, without its status, converted to the configured SNMP
    // variable type.
    return SnmpUtil.getSnmpVar(pnt.getOutStatusString().getValue(), getVariableType());
  }

  /**
   * This method is called before any other set processing is done.  Its purpose
   * is to allow readers a chance to handle perform decoding type checks on
   * the incoming SnmpVar element.  If the type is not compatible with the 
   * export object, a decode exception should be thrown.
   * 
   * <p>For example;  BSnmpNumericExport should check to see if the SnmpVar is of
   * some form of numeric type (int, long, double, etc.).</p>
   */
  public void tryDecodeForSet(SnmpVar var)
    throws Exception
  {
    /*
     * Have SnmpUtil.getString() throw the error if this is a non-compatible
     * type.
     */
    SnmpUtil.getString(var);
  }
  
  /**
   * Set the value of the export object.
   * 
   * <p>Note:  setValue() will only be called if tryDecodeForSet() does not
   * throw any exceptions.</p>
   * 
   * @return the newly set value or null if the set fails.  If the set fails,
   *   setFail() should be called on this object before returning. 
   * @see #tryDecodeForSet(SnmpVar)
   */
  public SnmpVar setValue(SnmpVar var)
  {
    // The cast requires a writable string point, since doSet and doExecute are called on it.
    BStringWritable wpnt = (BStringWritable)getObjectOrd().get(getComponentSpace());
    wpnt.lease();

    try
    {
      // Decodes again even though tryDecodeForSet already ran; a failure here is still caught and
      // reported through setFail.
      String sVal = SnmpUtil.getString(var);
      wpnt.doSet(BString.make(sVal));

      // The status is marked ok before doExecute, so an exception from doExecute replaces it with
      // a fail status and a null return.
      setOk();
      wpnt.doExecute();
    }
    catch (Exception e)
    {
      setFail(e.getMessage());
      return null;
    }
    
    // Returns the value read back from the point, so the reply shows what the point actually
    // holds.
    return getValue();
  }
}
