// Stand-in for the framework's module nav node (com.tridium.sys.module.BModuleNavNode): one
// module in the nav tree of the module space.
package com.tridium.sys.module;

import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BModuleNavNode extends BObject implements BINavNode
{
  public BModuleNavNode() { this(""); }
  public BModuleNavNode(String moduleName) { this.moduleName = moduleName; }

  public String getModuleName() { return moduleName; }

  public String getNavName() { return moduleName; }
  public BOrd getNavOrd() { return BOrd.make("module://" + moduleName); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModuleNavNode.class);

  private final String moduleName;
}
