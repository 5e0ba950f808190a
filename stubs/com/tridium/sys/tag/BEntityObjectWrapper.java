// Stand-in for the framework's tag runtime (com.tridium.sys.tag.BEntityObjectWrapper): a framework
// object that carries a plain entity (its tags, relations and ord), so that it can be an ord target.
package com.tridium.sys.tag;

import java.util.Optional;

import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.BIEntity;
import javax.baja.tag.Entity;
import javax.baja.tag.Relations;
import javax.baja.tag.Tags;

public final class BEntityObjectWrapper
  extends BObject
  implements BIEntity
{
  public static BIEntity makeEntityObject(Entity entity) { return new BEntityObjectWrapper(entity); }

  private BEntityObjectWrapper(Entity entity) { this.entity = entity; }

  public Entity getEntity() { return entity; }
  public Tags tags() { return entity.tags(); }
  public Relations relations() { return entity.relations(); }
  public Optional<BOrd> getOrdToEntity() { return entity.getOrdToEntity(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEntityObjectWrapper.class);

  private final Entity entity;
}
