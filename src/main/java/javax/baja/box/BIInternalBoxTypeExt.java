/*
 * Marker interface extending BIBoxTypeExt that adds no members beyond its registered TYPE.
 */
package javax.baja.box;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIInternalBoxTypeExt
  extends BIBoxTypeExt
{
  Type TYPE = Sys.loadType(BIInternalBoxTypeExt.class);
}
