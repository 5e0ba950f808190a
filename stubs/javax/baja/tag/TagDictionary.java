// Stand-in for the framework's tag system (javax.baja.tag): a dictionary of tag, tag group and
// relation definitions; a smart dictionary also implies tags and relations on entities.
package javax.baja.tag;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

public interface TagDictionary
{
  String getNamespace();
  Iterator<TagInfo> getTags();
  Iterator<TagGroupInfo> getTagGroups();
  Iterator<RelationInfo> getRelations();
  Collection<TagInfo> getValidTags(Entity entity);
  Collection<TagGroupInfo> getValidTagGroups(Entity entity);

  default Collection<Tag> getImpliedTags(Entity entity) { return Collections.emptyList(); }
  default Collection<Relation> getImpliedRelations(Entity entity) { return Collections.emptyList(); }
}
