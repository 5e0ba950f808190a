package javax.baja.obix.io;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIObixInvocable represents an oBIX callable.
 *
 */
@NiagaraType
public interface BIObixInvocable
  extends BInterface 
{

/////////////////////////////////////////////////////////////////
// Service
/////////////////////////////////////////////////////////////////

  /**
   * Invoke this oBIX callable with the input decoder and
   * output encoder.
   */
  public void invoke(ObixDecoder in, ObixEncoder out);

/////////////////////////////////////////////////////////////////
// Meta Data
/////////////////////////////////////////////////////////////////

  /**
   * Static type reference.
   */
  public static final Type TYPE = Sys.loadType(BIObixInvocable.class);
}
