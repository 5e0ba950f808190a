// Stand-in for the framework's fox data queries (com.tridium.fox.sys.data): an entity of a remote
// query result whose ord is translated for the station that asked.
package com.tridium.fox.sys.data;

import java.util.Optional;
import java.util.function.BiFunction;

import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.tag.Entity;
import javax.baja.tag.Relations;
import javax.baja.tag.Tags;

public class TranslatedEntity
  implements Entity
{
  public TranslatedEntity(Entity entity, BiFunction<BOrd, BObject, BOrd> ordTranslation)
  {
    this.entity = entity;
    this.ordTranslation = ordTranslation;
  }

  public Tags tags() { return entity.tags(); }
  public Relations relations() { return entity.relations(); }

  public Optional<BOrd> getOrdToEntity()
  {
    return entity.getOrdToEntity().map(ord -> ordTranslation.apply(ord, entity instanceof BObject ? (BObject)entity : null));
  }

  private final Entity entity;
  private final BiFunction<BOrd, BObject, BOrd> ordTranslation;
}
