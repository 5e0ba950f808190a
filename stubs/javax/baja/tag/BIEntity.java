// Stand-in for the framework's tag system (javax.baja.tag.BIEntity): a framework object that is an
// entity (has tags and relations).
package javax.baja.tag;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIEntity
  extends Entity, BInterface
{
  Type TYPE = Sys.loadType(BIEntity.class);
}
