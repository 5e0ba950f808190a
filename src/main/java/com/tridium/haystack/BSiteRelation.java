/*
 * Derives hs::siteRef relations for control points that have no direct one, by following the point
 * to its equip and reusing that equip's siteRef endpoint. getRelation answers from the point's
 * side for one entity. addRelations adds that result and, when the entity is tagged hs:site, also
 * walks the site's siteRef relation knobs to tagged equips and then their equipRef relations to
 * points, adding one relation per point. Both paths skip any point for which
 * BEquipRelation.getDirectRelation finds a siteRef, so a derived relation is never added beside a
 * direct one.
 */
package com.tridium.haystack;

import java.util.Collection;
import java.util.Optional;

import javax.baja.control.BControlPoint;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.RelationKnob;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.BasicRelation;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.tag.Relation;
import javax.baja.tagdictionary.BRelationInfo;

@NiagaraType
public class BSiteRelation
  extends BRelationInfo
{

  // ------------------------------------------------------------------------
  // Relation API
  // ------------------------------------------------------------------------

  /**
   * Implementation that indicates
   * a point without a direct hs::siteRef relation is related to the site
   * referenced by its associated equip's hs::siteRef relation
   */
  @Override
  public Optional<Relation> getRelation(Entity entity)
  {
    // Only control points get a derived siteRef; any other entity, including a site or equip,
    // yields empty here.
    if (!(entity instanceof BControlPoint))
    {
      return Optional.empty();
    }

    BControlPoint point = (BControlPoint) entity;

    // A point that already carries its own siteRef gets nothing derived, so the explicit relation
    // is the only one reported.
    Relation directRelation = BEquipRelation.getDirectRelation(point, ID_SITE_REF);
    if (null != directRelation)
    {
      return Optional.empty();
    }

    BComponent equip = BEquipRelation.getEquip(point);
    if (null == equip)
    {
      return Optional.empty();
    }
    // Uses the private scan below, which returns the first relation on the equip whose id is
    // hs:siteRef, or null if none.
    Relation equipsSiteRef = getRelation(equip, ID_SITE_REF);
    if (equipsSiteRef == null)
    {
      return Optional.empty();
    }

    // The endpoint is the equip's site, so point → equip → site collapses to point → site; the
    // false flag contrasts with the true used when addRelations builds the same link from the
    // site's side.
    return Optional.of(new BasicRelation(getRelationId(), equipsSiteRef.getEndpoint(), false));
  }

  /**
   * direct implementation when entity is a site,
   * and child points/equips have relations up to the site
   */
  public void addRelations(Entity entity, Collection<Relation> relations)
  {
    // Runs for every entity first, so a point still gets its derived outbound relation even though
    // the site-only walk below is skipped for it.
    getRelation(entity).ifPresent(relations::add);

    // Only components tagged hs:site continue; everything else stops after the single-entity
    // result above.
    if (!(entity instanceof BComponent && entity.tags().contains(ID_SITE)))
    {
      return;
    }

    BComponent site = (BComponent) entity;
    for (RelationKnob relationKnob : site.getRelationKnobs())
    {
      // Knob relation ids are compared as qualified names, so the Id constant is converted with
      // getQName before matching.
      if (ID_SITE_REF.getQName().equals(relationKnob.getRelationId()))
      {
        BComponent siteRefEquip = relationKnob.getRelationComponent();
        // Components linked by siteRef that are not tagged hs:equip are ignored, so points
        // referencing the site directly are not reached through this loop.
        if (siteRefEquip.tags().contains(BEquipRelation.ID_EQUIP))
        {
          for (Relation relation : siteRefEquip.relations().getAll(BEquipRelation.ID_EQUIP_REF, 1))
          {
            BComponent siteRefPoint = (BComponent) relation.getEndpoint();
            if (siteRefPoint instanceof BControlPoint)
            {
              BControlPoint point = (BControlPoint) siteRefPoint;
              // Same guard as in getRelation: a point with its own siteRef is left out so that
              // only the derived relation is added here.
              Relation directRelation = BEquipRelation.getDirectRelation(point, ID_SITE_REF);
              if (null == directRelation)
              {
                relations.add(new BasicRelation(getRelationId(), point, true));
              }
            }
          }
        }
      }
    }
  }

  /**
   * Get relation of given id from input component
   *
   * @param component The input component
   * @param id        The relation id
   */
  private static Relation getRelation(BComponent component, Id id)
  {
    // Linear scan over every relation the component reports; the first match wins and null means
    // no relation with that id.
    for (Relation relation : component.relations())
    {
      if (relation.getId().equals(id))
      {
        return relation;
      }
    }
    return null;
  }



////////////////////////////////////////////////////////////////
// BComplex
////////////////////////////////////////////////////////////////

  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BSiteRelation.class);

  private static final Id ID_SITE = Id.newId("hs", "site");
  private static final Id ID_SITE_REF = Id.newId("hs", "siteRef");
}
