package com.tridium.workbench.fieldeditors;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * BTypeSpecFE edits a type spec ("module:Name") as text.
 */
public class BTypeSpecFE
  extends BTextFieldFE
{
  @Override
  protected BObject fromText(String s, Context cx)
  {
    if (s.isEmpty()) return BTypeSpec.NULL;
    if (s.indexOf(':') <= 0) throw new IllegalArgumentException("Not a type spec (module:Name): " + s);
    return BTypeSpec.make(s);
  }

  /**
   * The type that the edited type must be or extend: the "baseType" facet of the load context
   * (a type spec), else BObject.
   */
  public TypeInfo getBaseType()
  {
    Context cx = getCurrentContext();
    BObject base = cx == null ? null : cx.getFacet("baseType");
    if (base != null && !base.toString().isEmpty()) return Sys.getRegistry().getType(base.toString());
    return BObject.TYPE.getTypeInfo();
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTypeSpecFE.class);
}
