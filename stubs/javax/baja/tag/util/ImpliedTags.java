// Stand-in for the framework's tag system (javax.baja.tag.util): the tags a tag dictionary service
// implies on an entity (its direct tags left out), worked out by the service as they are read.
package javax.baja.tag.util;

import java.util.Collection;

import javax.baja.sys.BComponent;
import javax.baja.tag.Entity;
import javax.baja.tag.Tag;
import javax.baja.tag.TagDictionaryService;
import javax.baja.tag.Tags;

import com.tridium.sys.tag.ComponentTags;

public class ImpliedTags implements Tags
{
  public ImpliedTags(TagDictionaryService service, Entity entity)
  {
    this.service = service;
    this.entity = entity;
  }

  public Collection<Tag> getAll()
  {
    if (service == null) return java.util.Collections.emptyList();
    if (entity instanceof BComponent) return ComponentTags.implied((BComponent)entity, service);
    return service.getImpliedTags(entity);
  }

  private final TagDictionaryService service;
  private final Entity entity;
}
