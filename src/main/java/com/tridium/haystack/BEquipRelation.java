package com.tridium.haystack;

import com.tridium.util.CompUtil;

import java.util.Collection;
import java.util.Optional;

import javax.baja.control.BControlPoint;
import javax.baja.control.ext.BNullProxyExt;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelation;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.BasicRelation;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.tag.Relation;
import javax.baja.tagdictionary.BRelationInfo;

/**
 * Haystack equipRef relation.
 */
@NiagaraType
public class BEquipRelation extends BRelationInfo
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEquipRelation.class);

  @Override
  public Optional<Relation> getRelation(Entity point) {
    // equipRef is on the point and no direct relation to equip
    if( (point instanceof BControlPoint) && (getDirectRelation((BControlPoint)point, getRelationId()) == null) )
    {
      // equipRef links back to implied equip
      BComponent equip;
      // An implied equip is used only when the point has no equipRef relation of its own, so a
      // modelled relation always takes priority.
      if( (equip = getImpliedEquip((BControlPoint)point)) != null )
        return Optional.of(new BasicRelation(ID_EQUIP_REF, equip, false));
    }
    return Optional.empty();
  }

  @Override
  public void addRelations(Entity entity, Collection<Relation> relations) {
    // resolve relation from the point out
    getRelation(entity).ifPresent(relations::add);

    // if equip, loop points to resolve equipRef relation
    if( (entity instanceof BComponent) && entity.tags().contains(ID_EQUIP) )
    {
      // Every descendant control point is checked, including those under nested equips; the
      // endpoint test keeps only points whose nearest equip is this entity.
      for( BControlPoint childPoint : CompUtil.getDescendants((BComponent)entity, BControlPoint.class) )
      {
        // resolve relation from implied equip to all points, with point as the source
        Optional<Relation> outbound = getRelation(childPoint);
        // Identity comparison is used, so the relation is added only when the resolved equip is
        // this same component.
        if( outbound.isPresent() && (outbound.get().getEndpoint() == entity) )
          relations.add(new BasicRelation(getRelationId(), childPoint, true));
      }
    }
  }

  /**
   * Get equip from point
   */
  static BComponent getEquip(BControlPoint point)
  {
    // prefer a directly modelled relation
    BRelation equipRelation = getDirectRelation(point, ID_EQUIP_REF);
    // The first relation with a matching id wins; later duplicates are ignored.
    if (equipRelation != null)
      return (BComponent)equipRelation.getEndpoint();

    // fall back to implied equip from Niagara navigation
    return getImpliedEquip(point);
  }

  /**
   * Get first parent equip tag.
   */
  private static BComponent getImpliedEquip(BControlPoint point)
  {
    // if no proxy, then consider it a non-Niagara/virtual point and skip checking equip parent
    if (point.getProxyExt() instanceof BNullProxyExt)
      return null;

    // walk up to first equip tag (might not be direct parent)
    for (BComplex parent = point.getParent(); parent != null; parent = parent.getParent())
    {
      // The search starts at the point's parent, so a point tagged equip is not its own equip; the
      // nearest tagged ancestor wins.
      if (parent.asComponent().tags().get(ID_EQUIP).isPresent())
        return parent.asComponent();
    }

    // we are at top of parent chain without finding equip
    return null;
  }

  /**
   * Return an existing direct relation.
   */
  static BRelation getDirectRelation(BComponent component, Id id)
  {
    // Only relations stored on the component are scanned, not implied ones, which keeps this from
    // recursing into getRelation.
    for (BRelation relation : component.getComponentRelations())
    {
      if (relation.getId().equals(id))
        return relation;
    }
    return null;
  }

  static final Id ID_EQUIP = Id.newId("hs", "equip");
  static final Id ID_EQUIP_REF = Id.newId("hs", "equipRef");
}
