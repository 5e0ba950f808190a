/*
 * Maps an SNMP string variable onto a string point. setValue converts received values and
 * getVariable encodes written values, with the device facet "raw" choosing between byte-level
 * conversion and display-hint formatting.
 */
package com.tridium.nSnmp.point;

import com.tridium.driver.util.DrByteArrayUtil;
import com.tridium.nSnmp.enums.BSnmpVariableTypeEnum;
import com.tridium.nSnmp.snmptypes.SnmpString;
import com.tridium.nSnmp.snmptypes.SnmpVar;
import com.tridium.nSnmp.util.DisplayHintParser;
import com.tridium.nSnmp.util.SnmpUtil;

import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSnmpStringProxyExt represents an SNMP string variable.
 *
 */
public class BSnmpStringProxyExt
  extends BSnmpProxyExt
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BSnmpStringProxyExt.class);

  @Override
  public void setValue(SnmpVar value)
  {
    try
    {
      String displayHint = getDisplayHint();
      String sval = SnmpUtil.getString(value);
      // Raw mode converts the octets directly; otherwise the displayHint property formats them.
      // Variables that are not strings keep the text from SnmpUtil.getString.
      if (isRaw() && (value instanceof SnmpString))
        sval = DrByteArrayUtil.toString(((SnmpString)value).getRawData());
      else if (value instanceof SnmpString)
        sval = DisplayHintParser.stringDisplay(((SnmpString)value).getRawData(), displayHint);
      readOk(new BStatusString(sval));
    }
    catch(Throwable e)
    {
      // Any Throwable from the conversion faults the point with its message instead of
      // propagating.
      readFail(e.getMessage());
    }
  }

  @Override
  protected SnmpVar getVariable(BStatusValue out)
  {    
    String sVal = "";
    // A null argument falls back to the current write value.
    if (out == null) sVal = ((BStatusString)getWriteValue()).getValue();
    else             sVal = ((BStatusString)out).getValue(); 
    
    // Raw bytes are sent only when the variable type is stringType; every other type goes through
    // SnmpUtil.getSnmpVar.
    if (isRaw() && getVariableType().equals(BSnmpVariableTypeEnum.stringType))
      return new SnmpString(DrByteArrayUtil.getBytes(sVal));
    
    return SnmpUtil.getSnmpVar(sVal, getVariableType());
  }

  private boolean isRaw()
  {
    return getDeviceFacets().getb("raw", false);
  }
}
