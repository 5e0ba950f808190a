// Stand-in for the framework's tag system (javax.baja.tag): a tag group definition in a dictionary.
package javax.baja.tag;

import java.util.Iterator;

public interface TagGroupInfo
{
  String getName();
  Id getGroupId();
  Iterator<TagInfo> getTags();
  boolean isValidFor(Entity entity);
  /** The dictionary that holds this definition, if any. */
  default java.util.Optional<TagDictionary> getDictionary() { return java.util.Optional.empty(); }
}
