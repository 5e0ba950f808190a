// Stand-in for the framework's module space (javax.baja.sys.BModuleSpace): the installed modules,
// one nav child per module the registry lists.
package javax.baja.sys;

import java.util.Arrays;

import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.registry.ModuleInfo;

import com.tridium.sys.module.BModuleNavNode;

public class BModuleSpace extends BObject implements BINavNode
{
  public String getNavName() { return "modules"; }
  public BOrd getNavOrd() { return BOrd.make("module:"); }

  public BINavNode[] getNavChildren()
  {
    return Arrays.stream(Sys.getRegistry().getModules()).map(ModuleInfo::getModuleName).distinct()
      .map(BModuleNavNode::new).toArray(BINavNode[]::new);
  }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModuleSpace.class);
}
