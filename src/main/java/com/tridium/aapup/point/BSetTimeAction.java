/*
 * Provides a control-point action that writes a time of day to a point whose proxy extension is a
 * BPupStringProxyExt. The default time comes from parsing the parent point's string output, and
 * the facets come from the point's out property. invoke checks the target, the proxy type and that
 * the argument is a BTime, then passes the argument to the proxy extension's setTimeAttribute.
 */
package com.tridium.aapup.point;

import java.util.StringTokenizer;

import javax.baja.control.BControlPoint;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAction;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BSetTimeAction extends BAction
{
  public Type getType() { return TYPE; }
  /*- AC2_ACTION_TAG_START -*/
  public static final Type TYPE = Sys.loadType(BSetTimeAction.class);
  /*- AC2_ACTION_TAG_END -*/

  public Type getParameterType()
  {
    return BTime.TYPE;
  }

  // Parses the point's "hh:mm" or "hh:mm:ss" string value; falls back to midnight.
  public BValue getParameterDefault()
  {
  
    BControlPoint pt = (BControlPoint)this.getParent();
    BStatusValue value = pt.getOutStatusValue();
    if (value instanceof BStatusString) {
      String ss = ((BStatusString)value).getValue();
      System.out.println("ss = " + ss);
        
      int hour   = 0;
      int minute = 0;
      int second = 0;

      // Splitting on colons gives two tokens for a value such as "8:30" and three for "8:30:15".
      StringTokenizer st = new StringTokenizer(ss, ":");
      int count = st.countTokens();
      // Any parse failure returns midnight at once rather than a partly parsed time.
      if ( count == 2) {
        try {					
          hour    = Integer.parseInt(st.nextToken());			
          minute  = Integer.parseInt(st.nextToken());		
        }
        catch (Exception e) {
          return BTime.make(0, 0, 0);
        }									
      }
      else if ( count == 3) {
        try {					
          hour    = Integer.parseInt(st.nextToken());			
          minute  = Integer.parseInt(st.nextToken());		
          second  = Integer.parseInt(st.nextToken());		     
        }
        catch (Exception e) {
          return BTime.make(0, 0, 0);
        }									
      }
      // Counts other than two or three also reach here with every field still zero, giving
      // midnight. For "8:30" this builds hour 8, minute 30, second 0. Out-of-range numbers are
      // passed to BTime.make outside any try.
      return BTime.make(hour, minute, second);

    } else { 
      // A non-string output also defaults to midnight, and so does a null status value, because
      // instanceof is false for null.
      return BTime.make(0, 0, 0); 
    }

  }

  public BFacets getFacets()
  {
    // Any failure, such as a parent that is not a control point, yields BFacets.NULL instead of an
    // exception.
    try {
      BControlPoint pt = (BControlPoint)getParent();
      return pt.getSlotFacets(pt.getOutProperty());
    }
    catch (Exception e) {
      return BFacets.NULL;
    }
  }

  public BValue invoke(BComponent target, BValue arg)
  {
    if (!(target instanceof BControlPoint)) {
      throw new IllegalArgumentException("Setpoint cannot be invoked on " + target.getType());
    }
    BControlPoint pt = (BControlPoint)target;

    Type t = pt.getProxyExt().getType();
    if (! t.is(BPupStringProxyExt.TYPE)) {
      throw new IllegalArgumentException("Setpoint cannot be invoked on proxy point type " + t);
    }

    if (! arg.getType().is(BTime.TYPE)) {
      throw new IllegalArgumentException("Invalid Setpoint parameter type " + arg.getType() + " for " + pt);
    }

    ( (BPupStringProxyExt)pt.getProxyExt() ).setTimeAttribute(arg, null);

    return BBoolean.TRUE;
  }

  public Type getReturnType()
  { 
    return null;
  }
}
