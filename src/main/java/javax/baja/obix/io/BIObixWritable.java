package javax.baja.obix.io;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIObixWritable is used to represent an oBIX object
 * that supports its own custom mechanism for writing.
 *
 */
@NiagaraType
public interface BIObixWritable
  extends BInterface 
{

/////////////////////////////////////////////////////////////////
// Remote
/////////////////////////////////////////////////////////////////

  /**
   * Write from the specified decoder.
   */
  public void write(ObixDecoder in);

/////////////////////////////////////////////////////////////////
// Meta Data
/////////////////////////////////////////////////////////////////

  /**
   * Static type reference.
   */
  public static final Type TYPE = Sys.loadType(BIObixWritable.class);

}
