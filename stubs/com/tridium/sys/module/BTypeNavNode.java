// Stand-in for the framework's type nav node (com.tridium.sys.module.BTypeNavNode): one type of a
// module in the nav tree of the module space; its slots are those the type declares.
package com.tridium.sys.module;

import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BTypeNavNode extends BObject implements BINavNode
{
  public BTypeNavNode() { this(BObject.TYPE); }
  public BTypeNavNode(Type type) { this.type = type; }

  public Type getTypeOfNode() { return type; }
  public String getNavName() { return type.getTypeName(); }
  public BOrd getNavOrd() { return BOrd.make("module://" + type.getModule().getModuleName() + "/" + type.getTypeName()); }

  /** The frozen slots of the type (none for a simple or abstract type). */
  public Slot[] getSlots()
  {
    if (!type.is(BComplex.TYPE) || type.isAbstract()) return new Slot[0];
    return ((BComplex)type.getInstance()).getSlotsArray();
  }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTypeNavNode.class);

  private final Type type;
}
