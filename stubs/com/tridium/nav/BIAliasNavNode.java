// Stand-in for the framework's nav aliases (com.tridium.nav.BIAliasNavNode): a nav node that stands
// for another object (a shortcut); get() gives that object, or null when it does not resolve.
package com.tridium.nav;

import javax.baja.nav.BINavNode;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIAliasNavNode
  extends BINavNode
{
  Type TYPE = Sys.loadType(BIAliasNavNode.class);

  BObject get();
}
