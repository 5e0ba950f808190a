package javax.baja.seriestransform.graph;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatusString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The value of a node's schema slots (transformInputs, transformOutput): a status with a text
 * that tells why a schema was refused. Links between graph nodes join slots of this type.
 */
@NiagaraType
public class BStatusSchema
  extends BStatusString
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStatusSchema.class);
}
