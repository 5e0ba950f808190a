// Stand-in for the template-engine module's macro file contract (com.tridium.velocity): a text file
// of template macros.
package com.tridium.velocity;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIVelocityMacroFile extends BInterface
{
  Type TYPE = Sys.loadType(BIVelocityMacroFile.class);
}
