// Stand-in for the framework's tag system (javax.baja.tag): anything that carries tags and relations.
package javax.baja.tag;

import java.util.Optional;

import javax.baja.naming.BOrd;

public interface Entity
{
  Tags tags();
  Relations relations();
  default Optional<BOrd> getOrdToEntity() { return Optional.empty(); }
}
