package javax.baja.tagdictionary;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;

/**
 * A BScopedTagRule is a BTagRule with a scope list.
 * <p>
 * An entity passes the rule only if it is in scope and
 * satisfies the rule's condition.
 *
 */
@NiagaraType
@NiagaraProperty(name = "scopeList", type = "BTagRuleScopeList", defaultValue = "new BTagRuleScopeList()")
public class BScopedTagRule extends BTagRule {
  
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //////////////////////////////////////////////////////////////////
  // Property "scopeList"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code scopeList} property.
   * @see #getScopeList
   * @see #setScopeList
   */
  public static final Property scopeList = newProperty(0, new BTagRuleScopeList(),null);
  
  /**
   * Get the {@code scopeList} property.
   * @see #scopeList
   */
  public BTagRuleScopeList getScopeList() { return (BTagRuleScopeList)get(scopeList); }
  
  /**
   * Set the {@code scopeList} property.
   * @see #scopeList
   */
  public void setScopeList(BTagRuleScopeList v) { set(scopeList,v,null); }

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  
  /**
   * Get the <code>Type</code> instance for this class.
   */
  public static final Type TYPE = Sys.loadType(BScopedTagRule.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /** Creates an empty BScopedTagrule */
  public BScopedTagRule()
  {
  }
  
  /** Creates a BScopedTagRule from the given {@link BTagRuleCondition} */
  public BScopedTagRule(BTagRuleCondition cond)
  {
    // Only the condition is set, so the scope list keeps its default, a new empty
    // BTagRuleScopeList; whether that list counts every entity as in scope depends on
    // BTagRuleScopeList.isInScope.
    setCondition(cond);
  }
  
  /**
   * Creates a BScopedTagRule from the given {@link BTagRuleCondition} 
   * and {@link BTagRuleScopeList}
   */
  public BScopedTagRule(BTagRuleCondition cond, BTagRuleScopeList scopeList)
  {
    // The condition is set before the scope list; the two setters touch separate properties, so
    // the order does not change the result.
    setCondition(cond);
    // The given list replaces the default scope list property as a whole rather than being merged
    // into it.
    setScopeList(scopeList);
  }
  
  /** 
   * Evaluates the given {@link Entity}.
   *
   * @return true if the given entity is in scope and passes the condition.
   */
  @Override
  public boolean evaluate(Entity entity)
  {
    // Is the Entity in the scope of the TagRule, and does its state pass the TagRule?
    return getScopeList().isInScope(entity) && getCondition().test(entity);
  }
}
