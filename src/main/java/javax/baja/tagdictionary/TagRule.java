package javax.baja.tagdictionary;

import javax.baja.tag.Entity;

/**
 * A rule of a smart tag dictionary: when it passes for an entity, the entity gets the rule's tags,
 * tag groups and relations as implied ones.
 */
public interface TagRule
{
  /**
   * @return true if the entity passes the rule.
   */
  boolean evaluate(Entity entity);
}
