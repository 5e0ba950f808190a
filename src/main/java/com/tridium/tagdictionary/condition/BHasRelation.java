/*
 * Condition that follows a chain of one named relation from an entity and passes if the inherited
 * filter predicate accepts the entity or any endpoint along the chain. The relation id is parsed
 * from the relationId string on first use and cached in id and parsed. changed() resets both when
 * relationId changes, after letting the superclass clear its cached predicate.
 */
package com.tridium.tagdictionary.condition;

import java.util.HashSet;
import java.util.Optional;
import java.util.function.Predicate;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.tag.Relation;

/**
 * Applies a filter to the entity and all of its related entities on a relation.
 */
@NiagaraType
@NiagaraProperty(
  name    = "relationId",
  type    = "String",
  defaultValue = ""
)
public class BHasRelation
  extends BBooleanFilter
{
  public String getRelationId() { return getString(relationId); }
  public void setRelationId(String v) { setString(relationId, v, null); }
  public static final Property relationId = newProperty(0, "", null);

  public BHasRelation() {}

  public BHasRelation(Id relationId, String filter)
  {
    super(filter);
    setRelationId(relationId.getQName());
  }

  @Override
  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if (cx == Context.decoding) return;

    if (p.equals(relationId))
    {
      parsed = false;
      id = null;
    }
  }

  @Override
  public boolean test(Predicate<Entity> predicate, Entity entity)
  {
    Id id = getId();
    // If relationId cannot be parsed, there is no id, and the condition fails without testing even
    // the starting entity.
    if (id == null) return false;

    HashSet<Entity> seen = new HashSet<>();

    Entity current = entity;
    Optional<Relation> rel;

    while (current != null)
    {
      if (predicate.test(current)) return true;

      rel = current.relations().get(id);

      if (rel.isPresent())
      {
        current = rel.get().getEndpoint();
        // A repeated endpoint means the chain loops, so the walk stops with false. The start
        // entity is never added to seen, so for A to B to A, A is tested twice and the loop is
        // caught at the next step back to B.
        if (seen.contains(current)) return false;
        seen.add(current);
      }
      else
      {
        current = null;
      }
    }

    return false;
  }

  public Id getId()
  {
    // Parsing is retried whenever id is null, so a relationId that failed to parse is tried again
    // on every call even though parsed is set.
    if (!parsed || id == null)
    {
      try
      {
        parsed = true;
        id = Id.newId(getRelationId());
      }
      catch (Exception e)
      {
        id = null;
      }
    }

    return id;
  }

  private Id id;
  private boolean parsed;

  @Override
  public Type getType() {return TYPE;}
  public static final Type TYPE = Sys.loadType(BHasRelation.class);

}
