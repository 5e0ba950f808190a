// Stand-in for the framework's tag system (javax.baja.tag): the station service holding the tag
// dictionaries; the tag system asks it for the tags and relations implied on an entity.
package javax.baja.tag;

import java.util.Collection;
import java.util.Optional;

public interface TagDictionaryService
{
  Optional<TagDictionary> getTagDictionary(String namespace);
  Collection<TagDictionary> getTagDictionaries();
  String getDefaultNamespace();
  Collection<Tag> getImpliedTags(Entity entity);
  Collection<Relation> getImpliedRelations(Entity entity);
  /** All the relations the dictionaries imply on the entity. */
  default Collection<Relation> getAllImpliedRelations(Entity entity) { return getImpliedRelations(entity); }
}
