package com.tridium.tagdictionary.scope;

import com.tridium.tagdictionary.BNiagaraTagDictionary;

import java.util.HashSet;
import java.util.Set;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Relation;
import javax.baja.tagdictionary.BTagRuleScope;

/**
 * Scope to match entities that are below a specific ord
 *
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "scopeOrd",
    type = "BOrd",
    defaultValue = "BOrd.NULL"
  ),
  @NiagaraProperty(
    name = "excludedScopeOrds",
    type = "BOrdList",
    defaultValue = "BOrdList.make()",
    facets = { @Facet(name = "BFacets.MULTI_LINE", value = "BBoolean.TRUE") }
  )
})
public class BOrdScope
  extends BTagRuleScope
{
///////////////////////////////////////////////////////////////////////////
// Properties
///////////////////////////////////////////////////////////////////////////

  /**
   * Slot:
   * <p>
   * The root ord of the scope.
   */
  public static final Property scopeOrd = newProperty(0, BOrd.NULL, null);

  /**
   * Get the {@code scopeOrd} property.
   * <p>
   * The root ord of the scope.
   * @see #scopeOrd
   */
  public BOrd getScopeOrd() { return (BOrd)get(scopeOrd); }

  /**
   * Set the {@code scopeOrd} property.
   * <p>
   * The root ord of the scope.
   * @see #scopeOrd
   */
  public void setScopeOrd(BOrd v) { set(scopeOrd, v, null); }

  /**
   * Slot:
   * <p>
   * The root ords of any sub scopes to exclude from the main scope.
   */
  public static final Property excludedScopeOrds = newProperty(0, BOrdList.make(), BFacets.make("multiLine", BBoolean.TRUE));

  /**
   * Get the {@code excludedScopeOrds} property.
   * <p>
   * The root ords of any sub scopes to exclude from the main scope.
   * @see #excludedScopeOrds
   */
  public BOrdList getExcludedScopeOrds() { return (BOrdList)get(excludedScopeOrds); }

  /**
   * Set the {@code excludedScopeOrds} property.
   * <p>
   * The root ords of any sub scopes to exclude from the main scope.
   * @see #excludedScopeOrds
   */
  public void setExcludedScopeOrds(BOrdList v) { set(excludedScopeOrds, v, null); }

////////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BOrdScope.class);

  public BOrdScope()
  {
  }

  public BOrdScope(BOrd m_rootOrd)
  {
    setScopeOrd(m_rootOrd);
  }

  public BOrdScope(BOrd m_rootOrd, BOrdList m_excludedScopeOrds)
  {
    setScopeOrd(m_rootOrd);
    setExcludedScopeOrds(m_excludedScopeOrds);
  }

  // An entity is in scope when it, or an ancestor reached through getParent, resolves equal to the
  // scope root before any excluded root is met.
  @Override
  public boolean includes(Entity entity)
  {
    BObject scopeRoot;
    try
    {
      // A scope ord that fails to resolve, including the default BOrd.NULL, makes the scope match
      // nothing rather than throw.
      scopeRoot = getScopeOrd().get(this);
    }
    catch (Exception e)
    {
      return false;
    }

    // Excluded roots are resolved again on every call, so edits to the excluded list take effect
    // immediately.
    Set<BObject> excludedScopeRoots = excludedScopeRoots();

    for (Entity e = entity; e != null; e = getParent(e))
    {
      // The exclusion check comes before the root check, so an excluded root that equals the scope
      // root excludes everything.
      if (excludedScopeRoots.contains(e)) return false;
      if (scopeRoot.equals(e)) return true;
    }

    // A component whose ancestor walk never reaches the root still matches when the root is its
    // whole component space.
    return entity instanceof BComponent &&
      scopeRoot instanceof BComponentSpace &&
      scopeRoot.equals(((BComponent) entity).getComponentSpace());
  }
  
  // Ords that fail to resolve are dropped, so one bad entry does not disable the remaining
  // exclusions.
  protected Set<BObject> excludedScopeRoots()
  {
    Set<BObject> excludedScopeRoots = new HashSet<>();
    for (BOrd ord : getExcludedScopeOrds().toArray())
    {
      try
      {
        excludedScopeRoots.add(ord.get(this));
      }
      catch (Exception ignored) 
      {
      }
    }
    return excludedScopeRoots;
  }

  //////////////////////////////////////////////////////////////////////////
  // Protected Methods
  //////////////////////////////////////////////////////////////////////////

  protected Entity getParent(Entity child)
  {
    // Component parents are preferred, and the parent relation is used only when there is no
    // component parent.
    if (child instanceof BComponent)
    {
      Entity parent = (Entity) ((BComponent) child).getParent();
      if (parent != null) return parent;
    }

    // Returns null when there is no parent relation, which ends the ancestor walk in includes.
    return child.relations().get(BNiagaraTagDictionary.PARENT, 2).map(Relation::getEndpoint).orElse(null);
  }
}
