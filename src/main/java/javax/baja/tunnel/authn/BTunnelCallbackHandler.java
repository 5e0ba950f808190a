/*
 * Abstract Niagara callback handler for tunnel authentication that keeps a pair of data streams,
 * which its caller supplies through init for subclasses to read and write.
 */
package javax.baja.tunnel.authn;

import com.tridium.authn.BCallbackHandler;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Tunnel callback handler.
 *
 */

@NiagaraType
public abstract class BTunnelCallbackHandler
  extends BCallbackHandler
{

  /**
   * TYPE
   */
  public Type getType() { return TYPE; }
  public final static Type TYPE = Sys.loadType(BTunnelCallbackHandler.class);

  /**
   * Null until init is called; both fields are protected so subclasses reach them directly.
   */
  protected DataInputStream dataInputStream;
  protected DataOutputStream dataOutputStream;

  /**
   * Stores the given stream references as they are and does no checks, so null arguments are kept.
   */
  public void init(DataInputStream dataInputStream, DataOutputStream dataOutputStream)
  {
    this.dataInputStream = dataInputStream;
    this.dataOutputStream = dataOutputStream;
  }
}
