/*
 * Describes one invocable oBIX operation as a component whose three string properties hold its
 * name and its input and output contracts. Encoding writes these properties as an op element under
 * the encoder's current name and href. Invocation hands the decoder and encoder to the parent
 * component, so the op has no behavior of its own and needs a parent that implements the nested
 * Parent interface or BIObixInvocable.
 */
package com.tridium.obix.server;

import com.tridium.obix.util.ObixConstants;
import com.tridium.obix.util.Obj;

import javax.baja.obix.io.BIObixEncodable;
import javax.baja.obix.io.BIObixInvocable;
import javax.baja.obix.io.ObixDecoder;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BObixOp is used to define invokable ops in a
 * BIObixInvocable service.
 */
public class BObixOp
  extends BComponent
  implements BIObixEncodable, BIObixInvocable, ObixConstants
{

  /**
   * Defaults to invokeMe until it is set through a constructor or the setter.
   */
  public static final Property opName = newProperty(0, "invokeMe", null);
  public String getOpName() { return getString(opName); }
  public void setOpName(String v) { setString(opName, v, null); }

  /**
   * Both contract strings default to obix:Nil, so an op built with only a name advertises obix:Nil
   * for input and output.
   */
  public static final Property opIn = newProperty(0, "obix:Nil", null);
  public String getOpIn() { return getString(opIn); }
  public void setOpIn(String v) { setString(opIn, v, null); }

  public static final Property opOut = newProperty(0, "obix:Nil", null);
  public String getOpOut() { return getString(opOut); }
  public void setOpOut(String v) { setString(opOut, v, null); }


//region 2 Class
////////////////////////////////////////////////////////////////
// Class
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixOp.class);

//endregion

//region 3 Constructors
////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BObixOp() {}

  public BObixOp(String name)
  {
    setOpName(name);
  }

  public BObixOp(String name, String in, String out)
  {
    setOpName(name);
    setOpIn(in);
    setOpOut(out);
  }

//endregion

//region 4 BIObixEncodable/Invocable
////////////////////////////////////////////////////////////////
// BIObixEncodable/Invocable
////////////////////////////////////////////////////////////////

  public void encode(ObixEncoder out, Context cx)
  {
    // Name and href come from the encoder's current state, not from opName, so the element's
    // identity follows where the encoder places it.
    Obj o = new Obj().initOp(getOpName(), getOpIn(), getOpOut());
    o.setName(out.getName());
    o.setHref(out.getHref());
    o.write(out, false);
  }

  public void invoke(ObixDecoder in, ObixEncoder out)
  {
    BComplex p = getParent();
    // Parent is checked first because it also receives this op. A plain BIObixInvocable parent
    // gets only the streams. An op with no parent or any other parent throws.
    if (p instanceof Parent)
      ((Parent)getParent()).invoke(this, in, out);
    else if (p instanceof BIObixInvocable)
      ((BIObixInvocable)getParent()).invoke(in, out);
    else
      throw new IllegalStateException();
  }

//endregion

//region 5 Variables
////////////////////////////////////////////////////////////////
// Variables
////////////////////////////////////////////////////////////////

  String name, in, out;

//endregion

//region 6 Parent interface
////////////////////////////////////////////////////////////////
// Parent interface
////////////////////////////////////////////////////////////////

  /**
   * Parent interface allows a BComplex to take over the
   * invocation for all of its BObixOps
   */
  public interface Parent
  {
    /**
     * Receives the op itself, so one implementer can tell which of its ops was called.
     */
    void invoke(BObixOp op, ObixDecoder in, ObixEncoder out);
  }

//endregion

}
