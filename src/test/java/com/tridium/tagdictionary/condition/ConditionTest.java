/*
 * Builds a small tree under the station and evaluates rule conditions against it. A site folder
 * with the hs:site marker holds a floor with a point and another folder with an hs:siteRef
 * relation to the site. Ancestor, relation, type, and/or conditions and an ord-scoped rule are
 * each tested on nodes of that tree.
 */
package com.tridium.tagdictionary.condition;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.tagdictionary.scope.BOrdScope;

import javax.baja.control.BNumericWritable;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BComponent;
import javax.baja.sys.BMarker;
import javax.baja.sys.BRelation;
import javax.baja.sys.Sys;
import javax.baja.tag.Id;
import javax.baja.tagdictionary.BScopedTagRule;
import javax.baja.tagdictionary.BTagRuleScopeList;
import javax.baja.util.BFolder;
import javax.baja.util.BTypeSpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The rule conditions and the ord scope decide which entities a rule applies to. */
class ConditionTest
{
  @AfterEach
  void cleanUp()
  {
    if (Sys.getStation().get("condTest") != null) Sys.getStation().remove("condTest");
  }

  @Test
  void conditionsAndScopeTestTheEntity()
  {
    BComponent site = new BFolder();
    Sys.getStation().add("condTest", site);
    // "$3a" is the escape for ':', so this adds the hs:site marker tag to the site.
    site.add("hs$3asite", BMarker.MARKER);
    BComponent floor = new BFolder();
    site.add("floor", floor);
    BComponent other = new BFolder();
    site.add("other", other);
    BNumericWritable point = new BNumericWritable();
    floor.add("point", point);
    // Only "other" carries a relation, so only "other" can satisfy the relation condition.
    other.add("rel", new BRelation(Id.newId("hs:siteRef"), site.getSlotPathOrd()));

    // The point sits under floor, which sits under site, so an ancestor with hs:site exists; no
    // ancestor has hs:equip.
    assertTrue(new BHasAncestor("hs:site").test(point));
    assertFalse(new BHasAncestor("hs:equip").test(point));
    // "other" relates to the site by hs:siteRef and the site is tagged hs:site, while floor has no
    // such relation.
    assertTrue(new BHasRelation(Id.newId("hs:siteRef"), "hs:site").test(other));
    assertFalse(new BHasRelation(Id.newId("hs:siteRef"), "hs:site").test(floor));
    assertTrue(new BIsTypeCondition(BNumericWritable.TYPE).test(point));
    assertFalse(new BIsTypeCondition(BNumericWritable.TYPE).test(floor));
    // The point also matches a condition on the ControlPoint type, so a subtype passes a type
    // condition.
    assertTrue(new BIsTypeCondition(BTypeSpec.make("control:ControlPoint").getResolvedType()).test(point));

    // The and condition holds always and never, so it is false; the or condition holds never and
    // always, so it is true. Their order inside each does not change the result.
    BAnd and = new BAnd();
    and.add("a?", new BAlways());
    and.add("a?", new BNever());
    BOr or = new BOr();
    or.add("o?", new BNever());
    or.add("o?", new BAlways());
    assertFalse(and.test(point));
    assertTrue(or.test(point));

    BTagRuleScopeList scopes = new BTagRuleScopeList();
    // The scope is rooted at the site with "other" listed. The results below show that the point
    // inside it is in scope, while "other" and the station outside the site are not.
    scopes.add("s", new BOrdScope(site.getSlotPathOrd(), BOrdList.make(new BOrd[] { other.getSlotPathOrd() })));
    BScopedTagRule rule = new BScopedTagRule(new BAlways(), scopes);
    site.add("rule", rule);
    assertTrue(rule.evaluate(point));
    assertFalse(rule.evaluate(other));
    assertFalse(rule.evaluate(Sys.getStation()));
  }
}
