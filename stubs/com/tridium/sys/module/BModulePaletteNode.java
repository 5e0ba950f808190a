// Stand-in for the framework's module palettes (com.tridium.sys.module): the space of a module's
// palette, whose components are samples, not parts of a station.
package com.tridium.sys.module;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BModulePaletteNode extends BComponentSpace
{
  public BModulePaletteNode(BComponent root) { super(root); }

  public static final Type TYPE = Sys.loadType(BModulePaletteNode.class);
  public Type getType() { return TYPE; }
}
