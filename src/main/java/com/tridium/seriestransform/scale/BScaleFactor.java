/*
 * Holds the settings for one scaling step as a component: the name of an input field, a type spec
 * for that field (default baja:String) and a double multiplier (default 0). Each getter and setter
 * reads or writes its slot through the matching Property constant, passing a null context.
 * toString renders the settings as a multiplication expression.
 */
package com.tridium.seriestransform.scale;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

@NiagaraType
@NiagaraProperties({
  // The slot declarations below repeat these same three defaults.
  @NiagaraProperty(name = "inputFieldName", type = "String", defaultValue = ""),
  @NiagaraProperty(name = "inputFieldType", type = "BTypeSpec", defaultValue = "BTypeSpec.make(\"baja:String\")"),
  @NiagaraProperty(name = "factor", type = "double", defaultValue = "0")
})
public class BScaleFactor
  extends BComponent
{
  public String getInputFieldName()                { return getString(inputFieldName); }
  public void   setInputFieldName(String v)        { setString(inputFieldName, v, null); }
  public static final Property inputFieldName = newProperty(0, "", null);

  public BTypeSpec getInputFieldType()             { return (BTypeSpec)get(inputFieldType); }
  public void      setInputFieldType(BTypeSpec v)  { set(inputFieldType, v, null); }
  public static final Property inputFieldType = newProperty(0, BTypeSpec.make("baja:String"), null);

  public double getFactor()              { return getDouble(factor); }
  public void   setFactor(double v)      { setDouble(factor, v, null); }
  // With both defaults unchanged, the instance renders as " * 0.0".
  public static final Property factor = newProperty(0, 0.0, null);

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BScaleFactor.class);
  
  @Override
  public String toString(Context context)
  {
    // The context is ignored; for example, name "flow" and factor 2.5 render as "flow * 2.5".
    return this.getInputFieldName() + " * " + this.getFactor(); 
  }
}
