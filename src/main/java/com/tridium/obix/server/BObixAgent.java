package com.tridium.obix.server;

import com.tridium.obix.util.ObixConstants;

import javax.baja.naming.OrdTarget;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.obix.io.BIObixAgent;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BObixAgent serves as the base class for oBix agents.  It captures
 * the target and encoder in effect for a particular encode call.
 *
 */
@NiagaraType
public class BObixAgent
  extends BComponent
  implements BIObixAgent, ObixConstants
{
  // type info
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BObixAgent.class);

////////////////////////////////////////////////////////////////
// BIObixAgent
////////////////////////////////////////////////////////////////

  /**
   * Callback to specify the target and encoder in effect for this
   * call.  Return false to veto encoding.
   */
  public boolean encode(OrdTarget target, ObixEncoder encoder)
    throws Exception
  {
    // The target and encoder are kept in fields so later hooks in the same encode call can read
    // them back through getTarget and getEncoder; a second encode call overwrites both.
    this.target = target;
    this.encoder = encoder;
    // Returning true lets the default encoding proceed; subclasses return false to veto it.
    return true;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the encoder in effect for the current encode call.
   */
  public ObixEncoder getEncoder()
  {
    return encoder;
  }

  /**
   * Get the target in effect for the current encode call.
   */
  public OrdTarget getTarget()
  {
    return target;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private ObixEncoder encoder;
  /**
   * Both fields stay null until the first encode call.
   */
  private OrdTarget target;
}
