// Stand-in for the framework's tag system (javax.baja.tag): a tag definition in a dictionary.
package javax.baja.tag;

import javax.baja.data.BIDataValue;

public interface TagInfo
{
  String getName();
  Id getTagId();
  BIDataValue getDefaultValue();
  boolean isValidFor(Entity entity);
  /** The dictionary that holds this definition, if any. */
  default java.util.Optional<TagDictionary> getDictionary() { return java.util.Optional.empty(); }
  /** The tag this definition gives the entity, or null. */
  default Tag getTag(Entity entity) { return new Tag(getTagId(), getDefaultValue()); }
}
