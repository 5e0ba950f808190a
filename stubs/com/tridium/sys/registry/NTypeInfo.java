// Stand-in for the framework registry's type information (com.tridium.sys.registry): a registry type.
package com.tridium.sys.registry;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.BObject;
import javax.baja.sys.Type;

public class NTypeInfo extends TypeInfo
{
  public NTypeInfo(Type type) { super(type); }

  /** A new instance of the type. */
  public BObject getInstance() { return getType().getInstance(); }
}
