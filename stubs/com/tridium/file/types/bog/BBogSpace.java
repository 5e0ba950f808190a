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

  /** The (still empty) space of the bog file. */
  public BBogSpace(BBogFile file) { super((BComponent)null); this.file = file; }

  /** The file the space was read from, or null. */
  public BBogFile getBogFile() { return file; }
  private BBogFile file;

  /** Throws FileLockException when another program holds the file; the stand-in's files are never locked. */
  public void checkLock() {}

  /** Activate the links of the tree read (each link binds to its source). */
  public static void activateLinks(BComponent root)
  {
    for (javax.baja.sys.BLink link : root.getLinks()) link.activate();
    for (BComponent kid : root.getChildComponents()) activateLinks(kid);
  }

  public static final Type TYPE = Sys.loadType(BBogSpace.class);
  public Type getType() { return TYPE; }
}
