// Stand-in for the framework's bog files (com.tridium.file.types.bog): the component tree read from a
// bog file, under a root component of its own.
package com.tridium.file.types.bog;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBogSpace extends BComponentSpace
{
  public BBogSpace(BComponent root) { super(root); }

  public static final Type TYPE = Sys.loadType(BBogSpace.class);
  public Type getType() { return TYPE; }
}
