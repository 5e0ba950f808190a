/*
 * Holds relation definitions as child components and lets callers iterate them or find one by its
 * relation id.
 */
package javax.baja.tagdictionary;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Optional;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Id;
import javax.baja.tag.RelationInfo;

/**
 * The relation definitions of a dictionary or tag rule.
 */
@NiagaraType
public class BRelationInfoList
  extends BComponent
  implements Iterable<RelationInfo>
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRelationInfoList.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public Iterator<RelationInfo> iterator()
  {
    // Only children that implement RelationInfo are visited; any other child slots are skipped.
    return Arrays.asList(getChildren(RelationInfo.class)).iterator();
  }

  /**
   * Searches in child order; the first definition whose generated id equals the given id wins, and
   * an empty Optional means none matched.
   */
  public Optional<RelationInfo> getRelation(Id id)
  {
    for (RelationInfo relation : this)
    {
      if (relation.getRelationId().equals(id)) return Optional.of(relation);
    }
    return Optional.empty();
  }
}
