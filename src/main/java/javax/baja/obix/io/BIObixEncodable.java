package javax.baja.obix.io;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIObixEncodable is used to represent any object in the oBIX
 * object model that can encode itself.
 */
@NiagaraType
public interface BIObixEncodable
  extends BInterface 
{

/////////////////////////////////////////////////////////////////
// Remote
/////////////////////////////////////////////////////////////////

  /**
   * Encode the oBIX object using the specified ObixEncoder
   * and operating context.
   */
  public void encode(ObixEncoder out, Context cx);

/////////////////////////////////////////////////////////////////
// Meta Data
/////////////////////////////////////////////////////////////////

  /**
   * Static type reference.
   */
  public static final Type TYPE = Sys.loadType(BIObixEncodable.class);

}
