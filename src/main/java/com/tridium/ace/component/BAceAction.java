/*
 * Forwards a Niagara action invocation to an ACE dynamic component. Facets on this slot's property
 * in its parent drive the whole path: "type" names the primitive type, "pId" the target action id,
 * and "expect" whether a response is expected. A defaultParam facet may also name a sibling
 * property that supplies the default argument. The invoke method stores a simple argument as
 * defaultParm, converts it into a BAcePrimitive by type ordinal, then calls invokeAction on the
 * target.
 */
package com.tridium.ace.component;

import com.tridium.ace.datatypes.BAcePrimitive;
import com.tridium.ace.enums.BAcePrimitiveTypeEnum;
import com.tridium.ace.enums.BAceSlotTypeEnum;

import javax.baja.data.BIDataValue;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.query.BNull;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAction;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAceAction is an action that invokes
 * an action on the target ACE component
 *
 */
@NiagaraType
@NiagaraProperty(
  name = "defaultParm",
  type = "BSimple",
  defaultValue = "BNull.DEFAULT")
public class BAceAction
  extends BAction
{ 
  /**
   * Holds the last simple argument passed to invoke; it is the fallback default when no sibling
   * property named by the defaultParam facet exists.
   */
  public static final Property defaultParm = newProperty(0, BNull.DEFAULT, null);
  public BSimple getDefaultParm() { return (BSimple)get(defaultParm); }
  public void setDefaultParm(BSimple v) { set(defaultParm, v, null); }
/*+ ------------ END AUTOCODE ------------ +*/
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAceAction.class);

  public BAceAction()                 { }
  public BAceAction(BSimple p)
  {
    setDefaultParm((p == null) ? BNull.DEFAULT : p);
  }
  /**
   * Status values are unwrapped to their underlying value before storage; any other value that is
   * not a BSimple fails the cast with a ClassCastException.
   */
  public BAceAction(BValue p)
  {
    if (p == null)  
      setDefaultParm(BNull.DEFAULT);
    else if (p instanceof BStatusValue)
      setDefaultParm((BSimple)((BStatusValue)p).getValueValue());
    else
      setDefaultParm((BSimple)p);
  }

  public Type getParameterType()
  { 
    // The facets are read from this action's property in its parent, so the action must be mounted
    // before this is called.
    BFacets f = getPropertyInParent().getFacets();

    BAcePrimitiveTypeEnum typ = getPrimType(f);
    if(typ == null)
      return null;
    
    // ordinals of the primitive type enum
    switch(typ.getOrdinal()) {
      // Ordinal 0, the null type, falls to the default case, so null-typed actions report no
      // parameter type.
      case 1:
        return BBoolean.TYPE;
      // Ordinals 2 to 4 all take a BInteger; getPrimitive then encodes it as unsigned 8-bit,
      // unsigned 16-bit or signed 32-bit respectively.
      case 2:
      case 3:
      case 4:
        return BInteger.TYPE;
      case 5:
        return BLong.TYPE;
      case 6:
        return BFloat.TYPE;
      case 7:
        return BDouble.TYPE;
      default:
        return null;
    }
  }

  public BValue getParameterDefault() 
  { 
    Type t = getParameterType();
    if (t == null)
      return null;

    BValue v = getDefaultParm();

    BFacets f = getPropertyInParent().getFacets();
    BIDataValue defArg = (BIDataValue)f.get(BAceSlotTypeEnum.defaultParam.getTag());

    if (defArg != null)
    {
      // The facet's value is a property name in the parent; when that property exists, its current
      // value overrides defaultParm.
      Property p = getParent().getProperty(defArg.toString(null));
      if (p != null)
        v = getParent().get(p);
    }

    // A null value such as BNull.DEFAULT is replaced by the type's default instance, for example a
    // BInteger when the type ordinal is 3.
    if (v.isNull())
      v = (BValue)t.getInstance();

    if (v instanceof BStatusValue)
    {
      v = ((BStatusValue)v).getValueValue();
    }
    return v;
  }

  public BValue invoke(BComponent target, BValue arg) throws Exception 
  {
    // The argument is stored before the target check, so defaultParm is updated even when nothing
    // is sent.
    if ((arg != null) && (arg.isSimple()))
      setDefaultParm((BSimple)arg);

    if (!(target instanceof BAceDynamicComp))
      return null;
    
    BAceDynamicComp cp = (BAceDynamicComp)target;
    BFacets f = getPropertyInParent().getFacets();

    // A missing pId facet yields -1, and the action returns without contacting the target.
    int pid = f.geti("pId", -1);
    if (pid < 0)
      return null;

    BAcePrimitive prim = getPrimitive(arg, f);
    if (prim == null)
      return null;

    // A response is expected unless the facet explicitly says otherwise.
    boolean expectResp = f.getb("expect", true);

    cp.invokeAction(pid, prim, expectResp);

    return null;
  }

  public Type getReturnType() { return null; }
  public BFacets getFacets() { return BFacets.NULL; }

  /**
   * The casts assume arg matches the facet type, and a mismatched argument throws
   * ClassCastException. Ordinal 0 ignores arg entirely.
   */
  protected BAcePrimitive getPrimitive(BValue arg, BFacets f)
  {
    BAcePrimitiveTypeEnum typ = getPrimType(f);
    if (typ == null)
      return null;

    switch (typ.getOrdinal())
    {
      case 0:
        return BAcePrimitive.makeNull();
      case 1:
        return BAcePrimitive.makeBoolean(((BBoolean)arg).getBoolean());
      case 2:
        return BAcePrimitive.makeU8(getInt(arg));
      case 3:
        return BAcePrimitive.makeU16(getInt(arg));
      case 4:
        return BAcePrimitive.makeS32(getInt(arg));
      case 5:
        return BAcePrimitive.makeS64(((BLong)arg).getLong());
      case 6:
        return BAcePrimitive.makeF32(((BFloat)arg).getFloat());
      case 7:
        return BAcePrimitive.makeF64(((BDouble)arg).getDouble());
    }

    return null;
  }

  private int getInt(BValue arg)
  {
    // Enum arguments are sent by ordinal; for example, a dynamic enum at ordinal 2 becomes the
    // integer 2.
    if (arg instanceof BDynamicEnum)
    {
      return ((BDynamicEnum)arg).getOrdinal();
    }
    return ((BInteger)arg).getInt();
  }

  private BAcePrimitiveTypeEnum getPrimType(BFacets f)
  {
    // The "type" facet must hold a string, because any other facet value fails this cast.
    BString typTag = (BString)f.get("type");
    if (typTag == null)
    {
      return null;
    }

    return BAcePrimitiveTypeEnum.fromJsonName(typTag.toString());
  }
}
