/*
 * Condition that walks upward from a component through its ancestors and passes if the inherited
 * filter predicate accepts any of them, the component itself included. Each parent comes from the
 * component tree first, or otherwise from a parent relation in the tag dictionary.
 */
package com.tridium.tagdictionary.condition;

import com.tridium.tagdictionary.BNiagaraTagDictionary;

import java.util.Optional;
import java.util.function.Predicate;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Relation;

/**
 * Applies a filter to the entity and all of its ancestors.
 */
@NiagaraType
public class BHasAncestor
  extends BBooleanFilter
{
  public BHasAncestor() {}

  public BHasAncestor(String filter) { super(filter); }

  @Override
  public boolean test(Predicate<Entity> predicate, Entity entity)
  {
    // Only components can be walked, so other entities fail even if the filter would match them
    // directly.
    if (!(entity instanceof BComponent)) return false;

    BComponent current = (BComponent) entity;
    while (current != null)
    {
      if (predicate.test(current))
      {
        return true;
      }
      // The walk ends when getParent finds neither a tree parent nor a parent relation.
      current = getParent(current);
    }

    return false;
  }

  private static BComponent getParent(BComponent child)
  {
    BComponent parent = (BComponent)child.getParent();
    if (parent != null) return parent;

    // fall back to the parent relation (direction flag 2)
    Optional<Relation> rel = child.relations().get(BNiagaraTagDictionary.PARENT, 2);
    return (rel.isPresent()) ? (BComponent)rel.get().getEndpoint() : null;
  }

  @Override
  public Type getType() {return TYPE;}
  public static final Type TYPE = Sys.loadType(BHasAncestor.class);
}
