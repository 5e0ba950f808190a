package javax.baja.tagdictionary;

import com.tridium.tagdictionary.neqlize.BNeqlizeOptions;
import com.tridium.tagdictionary.util.EntityTagIndex;
import com.tridium.tagdictionary.util.TagDictionaryUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;
import java.util.StringJoiner;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.DataPolicy;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.tag.Relation;
import javax.baja.tag.Tag;
import javax.baja.tag.TagDictionary;
import javax.baja.tag.TagDictionaryService;
import javax.baja.tag.TagInfo;
import javax.baja.tagdictionary.data.BDataPolicy;

/**
 * The station's tag dictionary service: it holds the tag dictionaries as children, finds them by
 * namespace, and gives the tag system the tags and relations that its smart dictionaries imply on
 * an entity.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(name = "status", type = "BStatus", defaultValue = "BStatus.ok", flags = 3),
  @NiagaraProperty(name = "faultCause", type = "String", defaultValue = "", flags = 3),
  @NiagaraProperty(name = "defaultNamespaceId", type = "String", defaultValue = "n"),
  @NiagaraProperty(name = "indexedTags", type = "String", defaultValue = ""),
  @NiagaraProperty(name = "neqlizeOptions", type = "BNeqlizeOptions", defaultValue = "new BNeqlizeOptions()")
})
public class BTagDictionaryService
  extends BComponent
  implements TagDictionaryService, BIService, javax.baja.util.BIRestrictedComponent
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final Property status = newProperty(3, BStatus.ok, null);
  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }

  public static final Property faultCause = newProperty(3, "", null);
  public String getFaultCause() { return getString(faultCause); }
  public void setFaultCause(String v) { setString(faultCause, v, null); }

  public static final Property defaultNamespaceId = newProperty(0, "n", null);
  public String getDefaultNamespaceId() { return getString(defaultNamespaceId); }
  public void setDefaultNamespaceId(String v) { setString(defaultNamespaceId, v, null); }

  public static final Property indexedTags = newProperty(0, "", null);
  public String getIndexedTags() { return getString(indexedTags); }
  public void setIndexedTags(String v) { setString(indexedTags, v, null); }

  public static final Property neqlizeOptions = newProperty(0, new BNeqlizeOptions(), null);
  public BNeqlizeOptions getNeqlizeOptions()
  {
    updateDefaultExclusions();
    return (BNeqlizeOptions)get(neqlizeOptions);
  }
  public void setNeqlizeOptions(BNeqlizeOptions v) { set(neqlizeOptions, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTagDictionaryService.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Service
////////////////////////////////////////////////////////////////

  @Override
  public Type[] getServiceTypes()
  {
    return new Type[] { TYPE };
  }

  @Override
  public void serviceStarted() {}

  @Override
  public void serviceStopped() {}

  @Override
  public void started()
    throws Exception
  {
    super.started();
    tagIndex.setIndexedIds(TagDictionaryUtil.parseIndexedTags(getIndexedTags(), this));
  }

  @Override
  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if (isRunning() && p.equals(indexedTags))
    {
      tagIndex.setIndexedIds(TagDictionaryUtil.parseIndexedTags(getIndexedTags(), this));
    }
  }

  /**
   * Framework calls: 501 "dictionary.limit" asks for the text of the dictionary limit that keeps
   * another dictionary from starting; there is no such limit here, so it is null.
   */
  @Override
  public Object fw(int x, Object a, Object b, Object c, Object d)
  {
    if (x == 501 && "dictionary.limit".equals(a)) return null;
    return super.fw(x, a, b, c, d);
  }

  public boolean isFault() { return getStatus().isFault(); }
  public boolean isDisabled() { return getStatus().isDisabled(); }

////////////////////////////////////////////////////////////////
// TagDictionaryService
////////////////////////////////////////////////////////////////

  @Override
  public Optional<TagDictionary> getTagDictionary(String namespace)
  {
    for (BTagDictionary dictionary : getChildren(BTagDictionary.class))
    {
      if (dictionary.getNamespace().equals(namespace)) return Optional.of(dictionary);
    }
    return Optional.empty();
  }

  @Override
  public Collection<TagDictionary> getTagDictionaries()
  {
    Collection<TagDictionary> result = new ArrayList<>();
    for (BTagDictionary dictionary : getChildren(BTagDictionary.class)) result.add(dictionary);
    return result;
  }

  @Override
  public String getDefaultNamespace()
  {
    return getDefaultNamespaceId();
  }

  /**
   * The tags the operational dictionaries imply on the entity.
   */
  @Override
  public Collection<Tag> getImpliedTags(Entity entity)
  {
    Collection<Tag> tags = new ArrayList<>();
    for (BTagDictionary dictionary : getChildren(BTagDictionary.class))
    {
      if (dictionary.isOperational()) tags.addAll(dictionary.getImpliedTags(entity));
    }
    return tags;
  }

  @Override
  public Collection<Relation> getImpliedRelations(Entity entity)
  {
    Collection<Relation> relations = new ArrayList<>();
    for (BTagDictionary dictionary : getChildren(BTagDictionary.class))
    {
      if (dictionary.isOperational()) relations.addAll(dictionary.getImpliedRelations(entity));
    }
    return relations;
  }

  /**
   * @return the data policy kept under the definition of the tag or tag group with the given id.
   */
  public Optional<DataPolicy> getDataPolicyForTag(Id tagId)
  {
    Optional<TagDictionary> dictionary = getTagDictionary(tagId.getDictionary());
    if (!dictionary.isPresent() || !(dictionary.get() instanceof BTagDictionary)) return Optional.empty();

    BTagDictionary dict = (BTagDictionary)dictionary.get();
    Optional<TagInfo> tag = dict.getTagDefinitions().getTag(tagId);
    BComponent owner = tag.isPresent() ? (BComponent)tag.get()
      : (BComponent)dict.getTagGroupDefinitions().getTagGroup(tagId).orElse(null);
    if (owner == null) return Optional.empty();

    BDataPolicy[] policies = owner.getChildren(BDataPolicy.class);
    return policies.length > 0 ? Optional.of(policies[0]) : Optional.empty();
  }

  private void updateDefaultExclusions()
  {
    StringJoiner tags = new StringJoiner(",\n");
    StringJoiner relations = new StringJoiner(",\n");
    for (BTagDictionary dictionary : getChildren(BTagDictionary.class))
    {
      if (!dictionary.getNeqlizeExcludedTags().isEmpty()) tags.add(dictionary.getNeqlizeExcludedTags());
      if (!dictionary.getNeqlizeExcludedRelations().isEmpty()) relations.add(dictionary.getNeqlizeExcludedRelations());
    }
    BNeqlizeOptions options = (BNeqlizeOptions)get(neqlizeOptions);
    options.setDefaultExcludedTags(tags.toString());
    options.setDefaultExcludedRelations(relations.toString());
  }

  /** The ids named in indexedTags, checked against the dictionaries as they are parsed. */
  private final EntityTagIndex tagIndex = new EntityTagIndex();
}
