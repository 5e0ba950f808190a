package com.tridium.velocity.px;

import com.tridium.velocity.BIVelocityMacroFile;

import javax.baja.file.BIFileStore;
import javax.baja.file.types.text.BTextFile;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BVelocityPxMacroFile represents a Velocity page macro file.
 *
 */
public final class BVelocityPxMacroFile
    extends BTextFile implements BIVelocityMacroFile
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.velocity.px.BVelocityPxMacroFile(3520131818)1.0$ @*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /** This static initializer will trigger the Type's resolution by the Sys environment. */
  public static final Type TYPE = Sys.loadType(BVelocityPxMacroFile.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   * @param store Resource storage object.
   */
  public BVelocityPxMacroFile(BIFileStore store)
  {
    // Passes the store to BTextFile; the no-argument constructor leaves the store unset for
    // framework instantiation.
    super(store);
  }

  /**
   * No-argument constructor.
   */
  public BVelocityPxMacroFile()
  {
  }

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


}
