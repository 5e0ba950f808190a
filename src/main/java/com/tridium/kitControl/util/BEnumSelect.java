package com.tridium.kitControl.util;

import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BEnum;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIEnum;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BEnumSelect is like BMuxSwitch but where the inputs and output
 * are enumerations instead of numbers.  Therefore this object also
 * has a facets property to identify the range.
 */
public class BEnumSelect extends BMuxSwitch
  implements BIStatus, BIEnum
{ 
  /**
   * Slot for the <code>facets</code> property.
   * Control Enum.
   */
  public static final Property facets = newProperty(0, BFacets.makeEnum());

  /**
   * Slot for the <code>out</code> property.
   * The output value.
   */
  public static final Property out = newProperty(267, new BStatusEnum(), null);
  
  /**
   * Get the out property.
   * The output value.
   * @see #out
   */
  public BStatusEnum getOut() { return (BStatusEnum)get(out); }
  
  /**
   * Set the out property.
   * The output value.
   * @see #out
   */
  public void setOut(BStatusEnum v) { set(out, v, null); }
  
  /**
   * Slot for the <code>inA</code> property.
   * Input for select A.
   */
  public static final Property inA = newProperty(8, new BStatusEnum(), null);
  
  /**
   * Get the inA property.
   * Input for select A.
   * @see #inA
   */
  public BStatusEnum getInA() { return (BStatusEnum)get(inA); }
  
  /**
   * Set the inA property.
   * Input for select A.
   * @see #inA
   */
  public void setInA(BStatusEnum v) { set(inA, v, null); }
  
  /**
   * Slot for the <code>inB</code> property.
   * Input for select B.
   */
  public static final Property inB = newProperty(8, new BStatusEnum(), null);
  
  /**
   * Get the inB property.
   * Input for select B.
   * @see #inB
   */
  public BStatusEnum getInB() { return (BStatusEnum)get(inB); }
  
  /**
   * Set the inB property.
   * Input for select B.
   * @see #inB
   */
  public void setInB(BStatusEnum v) { set(inB, v, null); }
  
  /**
   * Slot for the <code>inC</code> property.
   * Input for select C.
   */
  public static final Property inC = newProperty(8, new BStatusEnum(), null);
  
  /**
   * Get the inC property.
   * Input for select C.
   * @see #inC
   */
  public BStatusEnum getInC() { return (BStatusEnum)get(inC); }
  
  /**
   * Set the inC property.
   * Input for select C.
   * @see #inC
   */
  public void setInC(BStatusEnum v) { set(inC, v, null); }
  
  /**
   * Slot for the <code>inD</code> property.
   * Input for select D.
   */
  public static final Property inD = newProperty(8, new BStatusEnum(), null);
  
  /**
   * Get the inD property.
   * Input for select D.
   * @see #inD
   */
  public BStatusEnum getInD() { return (BStatusEnum)get(inD); }
  
  /**
   * Set the inD property.
   * Input for select D.
   * @see #inD
   */
  public void setInD(BStatusEnum v) { set(inD, v, null); }
  
  /**
   * Slot for the <code>inE</code> property.
   * Input for select E.
   */
  public static final Property inE = newProperty(8, new BStatusEnum(), null);
  
  /**
   * Get the inE property.
   * Input for select E.
   * @see #inE
   */
  public BStatusEnum getInE() { return (BStatusEnum)get(inE); }
  
  /**
   * Set the inE property.
   * Input for select E.
   * @see #inE
   */
  public void setInE(BStatusEnum v) { set(inE, v, null); }
  
  /**
   * Slot for the <code>inF</code> property.
   * Input for select F.
   */
  public static final Property inF = newProperty(8, new BStatusEnum(), null);
  
  /**
   * Get the inF property.
   * Input for select F.
   * @see #inF
   */
  public BStatusEnum getInF() { return (BStatusEnum)get(inF); }
  
  /**
   * Set the inF property.
   * Input for select F.
   * @see #inF
   */
  public void setInF(BStatusEnum v) { set(inF, v, null); }
  
  /**
   * Slot for the <code>inG</code> property.
   * Input for select G.
   */
  public static final Property inG = newProperty(8, new BStatusEnum(), null);
  
  /**
   * Get the inG property.
   * Input for select G.
   * @see #inG
   */
  public BStatusEnum getInG() { return (BStatusEnum)get(inG); }
  
  /**
   * Set the inG property.
   * Input for select G.
   * @see #inG
   */
  public void setInG(BStatusEnum v) { set(inG, v, null); }
  
  /**
   * Slot for the <code>inH</code> property.
   * Input for select H.
   */
  public static final Property inH = newProperty(8, new BStatusEnum(), null);
  
  /**
   * Get the inH property.
   * Input for select H.
   * @see #inH
   */
  public BStatusEnum getInH() { return (BStatusEnum)get(inH); }
  
  /**
   * Set the inH property.
   * Input for select H.
   * @see #inH
   */
  public void setInH(BStatusEnum v) { set(inH, v, null); }
  
  /**
   * Slot for the <code>inI</code> property.
   * Input for select I.
   */
  public static final Property inI = newProperty(8, new BStatusEnum(), null);
  
  /**
   * Get the inI property.
   * Input for select I.
   * @see #inI
   */
  public BStatusEnum getInI() { return (BStatusEnum)get(inI); }
  
  /**
   * Set the inI property.
   * Input for select I.
   * @see #inI
   */
  public void setInI(BStatusEnum v) { set(inI, v, null); }
  
  /**
   * Slot for the <code>inJ</code> property.
   * Input for select J.
   */
  public static final Property inJ = newProperty(8, new BStatusEnum(), null);
  
  /**
   * Get the inJ property.
   * Input for select J.
   * @see #inJ
   */
  public BStatusEnum getInJ() { return (BStatusEnum)get(inJ); }
  
  /**
   * Set the inJ property.
   * Input for select J.
   * @see #inJ
   */
  public void setInJ(BStatusEnum v) { set(inJ, v, null); }

//////////////////////////////////////////////////////////////////
// BMuxSwitch overrides
//////////////////////////////////////////////////////////////////    
  
  public Type getType() { return TYPE; }
  /**
   * Type registration for this class; getType returns it.
   */
  public static final Type TYPE = Sys.loadType(BEnumSelect.class);

  /**
   * Each call returns a fresh, empty BStatusEnum. Callers get a new instance rather than a shared
   * one.
   */
  public BStatusValue getNullInstance()
  { 
    return new BStatusEnum();
  }

  /**
   * Select values 1 through 10 map to inputs A through J in order. Any other value, such as 0, a
   * negative number or 11 and above, selects no input.
   */
  public final BStatusValue getInStatusValue(int select)
  { 
    switch(select)
    {
      case 1: return getInA();
      case 2: return getInB();
      case 3: return getInC();
      case 4: return getInD();
      case 5: return getInE();
      case 6: return getInF();
      case 7: return getInG();
      case 8: return getInH();
      case 9: return getInI();
      case 10: return getInJ();
    }
    
    // An out-of-range select yields an empty enum value rather than keeping one of the inputs.
    return getNullInstance();
  } 

  /**
   * The cast fails if the switch hands over anything other than a BStatusEnum.
   */
  public void setOutput(BStatusValue val)
  { 
    setOut( (BStatusEnum)val );
  } 
  
  /**
   * Status is read from the current output, so it reflects the last selected value.
   */
  public BStatus getOutStatus() 
  { 
    return getOut().getStatus();
  }

  public void setOutStatus(BStatus s)
  { 
    // This changes the status of the existing output object in place. No new value is assigned.
    getOut().setStatus(s);
  }

//////////////////////////////////////////////////////////////////
// Convenience
//////////////////////////////////////////////////////////////////  

  /**
   * Convenience to <code>getOut().toString()</code>.
   */
  public String toString(Context cx) { return getOut().toString(cx); }

  /**
   * Convenience to <code>getOut().getStatus()</code>.
   */
  public BStatus getStatus() { return getOut().getStatus(); }
  
  public final BEnum getEnum() { return getOut().getEnum(); }
  
  public final BFacets getEnumFacets() { return getFacets(); }

//////////////////////////////////////////////////////////////////
// BObject
//////////////////////////////////////////////////////////////////  

  /**
   * @return a <i>switch.png</i> icon.
   */
  public BIcon getIcon() { return icon; } private static final BIcon icon = BIcon.std("control/util/switch.png");
  
}
