package com.tridium.kitControl.util;

import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BStringSelect represents a simple multiplexer/switch.
 *
 *
 **/
public class BStringSelect
    extends BMuxSwitch
    implements BIStatus
{
  //region Properties

  public static final Property facets = newProperty(0, BFacets.DEFAULT);
  /**
   * This is the output slot that setOutput writes and that the BIStatus methods below read from.
   */
  public static final Property out =
      newProperty(267,
                  new BStatusString(), null);

    public BStatusString getOut() { return (BStatusString)get(out); }

    public void setOut(BStatusString v) { set(out, v, null); }

/**
 Linked in A output value, when this output is selected.
**/

  public static final Property inA = newProperty(8, new BStatusString(), null);

    public BStatusString getInA() { return (BStatusString)get(inA); }

    public void setInA(BStatusString v) { set(inA, v, null); }

/**
 Linked in B output value, when this output is selected.
**/

  public static final Property inB = newProperty(8, new BStatusString(), null);

    public BStatusString getInB() { return (BStatusString)get(inB); }

    public void setInB(BStatusString v) { set(inB, v, null); }

/**
 Linked in C output value, when this output is selected.
**/

  public static final Property inC = newProperty(8, new BStatusString(), null);

    public BStatusString getInC() { return (BStatusString)get(inC); }

    public void setInC(BStatusString v) { set(inC, v, null); }

/**
 Linked in D output value, when this output is selected.
**/

  public static final Property inD = newProperty(8, new BStatusString(), null);

    public BStatusString getInD() { return (BStatusString)get(inD); }

    public void setInD(BStatusString v) { set(inD, v, null); }

/**
 Linked in E output value, when this output is selected.
**/

  public static final Property inE = newProperty(8, new BStatusString(), null);

    public BStatusString getInE() { return (BStatusString)get(inE); }

    public void setInE(BStatusString v) { set(inE, v, null); }

/**
 Linked in F output value, when this output is selected.
**/

  public static final Property inF = newProperty(8, new BStatusString(), null);

    public BStatusString getInF() { return (BStatusString)get(inF); }

    public void setInF(BStatusString v) { set(inF, v, null); }

/**
 Linked in G output value, when this output is selected.
**/

  public static final Property inG = newProperty(8, new BStatusString(), null);

    public BStatusString getInG() { return (BStatusString)get(inG); }

    public void setInG(BStatusString v) { set(inG, v, null); }

/**
 Linked in H output value, when this output is selected.
**/

  public static final Property inH = newProperty(8, new BStatusString(), null);

    public BStatusString getInH() { return (BStatusString)get(inH); }

    public void setInH(BStatusString v) { set(inH, v, null); }

/**
 Linked in I output value, when this output is selected.
**/

  public static final Property inI = newProperty(8, new BStatusString(), null);

    public BStatusString getInI() { return (BStatusString)get(inI); }

    public void setInI(BStatusString v) { set(inI, v, null); }

/**
 Linked in J output value, when this output is selected.
**/

  public static final Property inJ = newProperty(8, new BStatusString(), null);

    public BStatusString getInJ() { return (BStatusString)get(inJ); }

    public void setInJ(BStatusString v) { set(inJ, v, null); }

    //endregion Properties

    //region Type

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BStringSelect.class);
  
    //endregion Type
    //region BStatusValue Methods

    @Override
    public BStatusValue getNullInstance()
    {
      // This is a new empty BStatusString each call, so callers get a fresh object they can change
      // without touching the inputs.
      return new BStatusString();
    }

    //endregion BStatusValue Methods

    //region Abstract Methods
    public boolean isMuxSwitch()
    {
      return true;
    }

    /**
     * The select values run from 1 to 10 and map to inA through inJ. Any other value, including 0
     * or a negative number, falls back to a null instance rather than throwing.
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
      return getNullInstance();
    }

    public void setOutput(BStatusValue value)
    {
      // The cast requires a BStatusString. Any other BStatusValue type throws ClassCastException
      // here.
      setOut((BStatusString)value);
    }

    public BStatus getOutStatus()
    {
      return getOut().getStatus();
    }
    /**
     * This changes the status on the current out object in place, without going through set().
     */
    public void setOutStatus(BStatus status)
    {
      getOut().setStatus(status);
    }

    //endregion Abstract Methods

    //region BIStatus Interface Methods

    public String toString(Context cx)
    {
      // Text and status both come from out, so this component reports whatever was last selected.
      return getOut().toString(cx);
    }

    public BStatus getStatus() {  return getOut().getStatus(); }

    //endregion BIStatus Interface Methods

    @Override
    public BIcon getIcon() { return icon; }

    private static final BIcon icon = BIcon.std("control/util/switch.png");
}
