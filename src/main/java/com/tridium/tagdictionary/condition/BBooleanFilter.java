/*
 * Evaluates a NEQL filter string as a tag rule condition by turning it into an entity predicate
 * that uses the tag dictionary service's default namespace. getFilterPredicate builds the
 * predicate lazily and caches it in the predicate field only while the component is running. The
 * cache is cleared when the filter property changes, or when the service's default namespace slot
 * changes; a Subscriber created in started() and removed in stopped() watches for that.
 * test(Entity) fetches the predicate and hands it to the protected test(Predicate, Entity), which
 * subclasses override to walk related entities.
 */
package com.tridium.tagdictionary.condition;

import com.tridium.neql.NamespaceContext;

import java.util.function.Predicate;

import javax.baja.neql.NeqlEntityEvaluator;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.TagDictionaryService;
import javax.baja.tagdictionary.BTagDictionaryService;
import javax.baja.tagdictionary.BTagRuleCondition;

/**
 * Applies a condition through a filter which fully defines a scope of tags and their entity.
 * The definition must evaluate to a true/false value (e.g., <i>r:alarm</i>,
 * <i>r:schedule && eq(point)</i>.)
 * <p>
 * The filter will be evaluated using the default namespace as defined on the tag dictionary service.
 */
@NiagaraType
@NiagaraProperty(
  name    = "filter",
  type    = "String",
  defaultValue = "\"false\""
)
public class BBooleanFilter
  extends BTagRuleCondition
{
  public String getFilter() { return getString(filter); }
  public void setFilter(String v) { setString(filter, v, null); }
  public static final Property filter = newProperty(0, "false", null);

  public BBooleanFilter() { }

  public BBooleanFilter(String filter) { setFilter(filter); }

  @Override
  public boolean test(Entity entity)
  {
    // The predicate is looked up on every call, so a cache cleared by a filter or namespace change
    // is rebuilt before use.
    Predicate<Entity> predicate = getFilterPredicate();
    return test(predicate, entity);
  }

  @Override
  public boolean testIdealMatch(Type baseType)
  {
    // No type is compared here, so every base type counts as an ideal match whatever the filter
    // text is.
    return true;
  }

  /**
   * Override to customize the semantics by which the filter is evaluated.
   *
   * @param predicate     the predicate to apply to the entity or its related entities.
   * @param entity        the ontology entity.
   */
  protected boolean test(Predicate<Entity> predicate, Entity entity) { return predicate.test(entity); }

  ////////////////////////////////////////////////////////////////
  // Lifecycle
  ////////////////////////////////////////////////////////////////

  @Override
  public void started()
    throws Exception
  {
    // With no tag dictionary service registered, no subscriber is made, so later namespace changes
    // cannot clear a cached predicate.
    BComponent tds = (BComponent) Sys.getService(BTagDictionaryService.TYPE);
    if (tds != null)
    {
      subscriber = new TagDictionaryServiceSubscriber();
      subscriber.subscribe(tds);
    }
    super.started();
  }

  @Override
  public void stopped()
    throws Exception
  {
    // subscriber stays null when started() found no service.
    if (subscriber != null)
    {
      subscriber.unsubscribeAll();
    }

    super.stopped();
  }

  ////////////////////////////////////////////////////////////////
  // Events
  ////////////////////////////////////////////////////////////////

  @Override
  public void changed(Property p, Context cx)
  {
    // Changes applied while decoding are ignored, so loading a saved filter does not clear the
    // cache.
    if (cx == Context.decoding) return;

    if (p.equals(filter))
    {
      // Clearing the cache makes the next test compile the new filter text.
      predicate = null;
    }
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  private Predicate<Entity> getFilterPredicate()
  {
    if (predicate == null)
    {
      // While the component is not running, the predicate is rebuilt on every call and never
      // cached, because no subscription exists then to clear it when the default namespace
      // changes.
      if (!isRunning())
      {
        return makePredicate();
      }

      predicate = makePredicate();
    }

    return predicate;
  }

  private Predicate<Entity> makePredicate()
  {
    TagDictionaryService tds = getTagDictionaryService();
    // With no service the context is null, so the filter is compiled without a default namespace.
    NamespaceContext context = tds != null ? new NamespaceContext(tds.getDefaultNamespace(), new BasicContext()) : null;

    // The NamespaceContext is passed as a plain Context; a null context passes through the cast
    // unchanged.
    return NeqlEntityEvaluator.makePredicate(getFilter(), (Context) context);
  }

  ////////////////////////////////////////////////////////////////
  // Default Namespace Subscription
  ////////////////////////////////////////////////////////////////

  private class TagDictionaryServiceSubscriber
    extends Subscriber
  {

    @Override
    public void event(BComponentEvent event)
    {
      if (event.getId() == BComponentEvent.PROPERTY_CHANGED)
      {
        // Only a change to the default namespace slot clears the cached predicate; other service
        // property changes leave it in place.
        if (event.getSlotName().equals(DEFAULT_NAMESPACE_ID_NAME))
        {
          predicate = null;
        }
      }
    }
  }

  /**
   * Resolved once from the service's property, so the subscriber can compare slot names as
   * strings.
   */
  private static final String DEFAULT_NAMESPACE_ID_NAME = BTagDictionaryService.defaultNamespaceId.getName();
  /**
   * Cached compiled filter; null means it must be rebuilt. Both changed() and the subscriber's
   * event callback write it.
   */
  private Predicate<Entity> predicate;
  private TagDictionaryServiceSubscriber subscriber;

  @Override
  public Type getType() {return TYPE;}
  public static final Type TYPE = Sys.loadType(BBooleanFilter.class);
}
