/*
 * Defines an action on a control point that takes an absolute time and passes it to the point's
 * pup string proxy extension as a date. The parameter default and facets are read from the parent
 * point. The default is parsed from the point's "month/day/year" string output. invoke checks the
 * target, the proxy type and the argument type before delegating.
 */
package com.tridium.aapup.point;

import java.util.StringTokenizer;

import javax.baja.control.BControlPoint;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BAction;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BMonth;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BSetDateAction extends BAction
{
  public Type getType() { return TYPE; }
  /*- AC2_ACTION_TAG_START -*/
  public static final Type TYPE = Sys.loadType(BSetDateAction.class);
  /*- AC2_ACTION_TAG_END -*/

  public Type getParameterType()
  {
    return BAbsTime.TYPE;
  }

  // Parses the point's "month/day/year" string value; falls back to now.
  public BValue getParameterDefault()
  {
    BControlPoint pt = (BControlPoint)this.getParent();
    BStatusValue value = pt.getOutStatusValue();
    if (value instanceof BStatusString) {
      String ss = ((BStatusString)value).getValue();
      System.out.println("ss = " + ss);
        
      int day   = 0;
      int month = 0;
      int year  = 0;

      StringTokenizer st = new StringTokenizer(ss, "/");
      int count = st.countTokens();
      // Only exactly three slash-separated parts are parsed, so "3/15" or "3/15/2021/1" fall
      // through to the current time.
      if ( count == 3) {
        try {					
          month  = Integer.parseInt(st.nextToken());			
          day    = Integer.parseInt(st.nextToken());		
          year   = Integer.parseInt(st.nextToken());		
          // BMonth is zero-based, so the text month is reduced by one: "3/15/2021" gives month
          // index 2, 15 March 2021.
          return BAbsTime.make(year, BMonth.make(month - 1), day);
        }
        catch (Exception e) {
          // A non-numeric part or an impossible date gives the current time rather than an error
          // in the action dialog.
          return BAbsTime.now();
        }									
      
      }


    }
    // Reached when the output is not a string or does not split into three parts.
    return BAbsTime.now(); 
  }

  public BFacets getFacets()
  {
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

    // The proxy type is checked before the cast below, so the cast cannot fail on another
    // extension type.
    Type t = pt.getProxyExt().getType();
    if (! t.is(BPupStringProxyExt.TYPE)) {
      throw new IllegalArgumentException("Setpoint cannot be invoked on proxy point type " + t);
    }

    if (! arg.getType().is(BAbsTime.TYPE)) {
      throw new IllegalArgumentException("Invalid Setpoint parameter type " + arg.getType() + " for " + pt);
    }

    ( (BPupStringProxyExt)pt.getProxyExt() ).setDateAttribute(arg, null);

    return BBoolean.TRUE;
  }

  public Type getReturnType()
  { 
    return null;
  }
}
