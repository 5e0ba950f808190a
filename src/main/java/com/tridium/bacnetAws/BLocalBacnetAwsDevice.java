/*
 * Local device for an Aws network, overriding only its type, default model name, display string
 * and allowed parent, which must be an Aws network. A standalone main prints the current time next
 * to the next local midnight and the next full hour.
 */
package com.tridium.bacnetAws;

import com.tridium.bacnetOws.BLocalBacnetOwsDevice;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLocalBacnetAwsDevice.
 * 
 */
public class BLocalBacnetAwsDevice
    extends BLocalBacnetOwsDevice
{

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLocalBacnetAwsDevice.class);
  
  public static final Property modelName = newProperty(1, "Niagara4 BACnet Advanced Workstation", null);
  
  ///////////////////////////////////////////////////////////////////////////////////////////////
  // Component life cycle
  ///////////////////////////////////////////////////////////////////////////////////////////////
  
  /**
   * To String.
   */
  @Override
  public String toString(Context c) { return "Local Bacnet Advanced Workstation Device [" + getObjectId() + "]"; }

  /**
   * Returns true if the given parent component is legal for this object.
   */
  @Override
  public boolean isParentLegal(BComponent c) { return (c instanceof BBacnetAwsNetwork); }
  
  private static void d(String s)
  {
    System.out.println(s);
  }
  
  public static void main(String[] args)
  {    
    BAbsTime now = BAbsTime.now();
    // Midnight is found using the time zone offset, so the day boundary is local. With offset 0
    // and nowMillis 129,600,000 (one and a half days), the remainder is 43,200,000 and the next
    // midnight is 172,800,000.
    long nowMillis = now.getMillis();
 
    // next local midnight and next full hour
    long nextd = nowMillis + 24*60*60*1000 - (nowMillis + now.getTimeZoneOffset())%(24*60*60*1000);
    // Rounds up to the next whole hour. For example, nowMillis 3,601,000 gives 3,601,000 +
    // 3,600,000 - 1,000 = 7,200,000.
    long nexth = nowMillis + 60*60*1000 - nowMillis%(60*60*1000);
    
    BAbsTime startd = BAbsTime.make(nextd);
    BAbsTime starth = BAbsTime.make(nexth);

    d("   now:" + now 
      + "\nstartd:" + startd
      + "\nstarth:" + starth);
  }

}
