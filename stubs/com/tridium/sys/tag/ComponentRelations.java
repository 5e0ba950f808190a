// Stand-in for the framework's tag system (com.tridium.sys.tag): the relations of a component, its
// own relation slots (BRelation children) plus those its station's tag dictionary service implies.
package com.tridium.sys.tag;

import java.util.ArrayList;
import java.util.Collection;

import javax.baja.sys.BComponent;
import javax.baja.sys.BRelation;
import javax.baja.tag.Relation;
import javax.baja.tag.Relations;
import javax.baja.tag.TagDictionaryService;

public class ComponentRelations
  implements Relations
{
  public ComponentRelations(BComponent component)
  {
    this.component = component;
  }

  @Override
  public Collection<Relation> getAll()
  {
    Collection<Relation> relations = new ArrayList<>();
    for (BRelation r : component.getComponentRelations()) relations.add(r);
    for (javax.baja.sys.RelationKnob k : component.getRelationKnobs())
      relations.add(new javax.baja.tag.BasicRelation(k.getRelation().getId(), k.getRelationComponent(), true));

    TagDictionaryService service = component.getTagDictionaryService();
    if (service != null) relations.addAll(ImpliedEvaluation.of("relations", component, () -> service.getImpliedRelations(component)));
    return relations;
  }

  @Override
  public String toString()
  {
    return getAll().toString();
  }

  private final BComponent component;
}
