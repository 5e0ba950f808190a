/*
 * A discovery entry naming one channel by I/O type and 1-based address. is() reports a match with
 * an existing control point when that point's proxy extension is an ndio proxy extension with the
 * same type and address, so each discovered channel can be paired with the point already bound to
 * it.
 */
package com.tridium.ndio.learn;

import com.tridium.ndio.enums.BNdioIoTypeEnum;
import com.tridium.ndio.point.BNdioProxyExt;

import javax.baja.control.BControlPoint;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.driver.point.BProxyExt;
import javax.baja.log.Log;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Description of a recognized ndio point.
 *
 */
public class BNdioPointEntry extends BComponent
{
  
  public BNdioIoTypeEnum getIoType() { return (BNdioIoTypeEnum )get(ioType); }
  public void setIoType(BNdioIoTypeEnum v) { set(ioType, v, null); }
  public static final Property ioType = newProperty(3, BNdioIoTypeEnum.universalInput, null);
  
  public int getAddress() { return getInt(address); }
  public void setAddress(int v) { setInt(address, v, null); }
  public static final Property address = newProperty(3, 0, null);
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNdioPointEntry.class);

  public BNdioPointEntry()
  {
  }  
  
  public BNdioPointEntry(BNdioIoTypeEnum e, int addr)
  {
    setIoType(e);
    setAddress(addr);
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////
  
  public boolean is(BComponent comp)
  {
    if (comp instanceof BControlPoint)
    {
      BControlPoint control = (BControlPoint)comp;
      BAbstractProxyExt ext = control.getProxyExt();
      // Points whose proxy extension belongs to another driver never match.
      if (ext instanceof BNdioProxyExt)
      {
        BNdioProxyExt ndioExt = (BNdioProxyExt)ext;
        // The type is compared by reference, which holds because frozen enum members are single
        // shared instances; the address must also be equal.
        if ((ndioExt.getIoType() == getIoType()) && (ndioExt.getAddress() == getAddress()))
        {
          return true;
        }
      }
    }
      
    return false;
  } 
  
    public static Log log = Log.getLog("ndio");

}
