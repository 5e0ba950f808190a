/*
 * Wraps a registry TypeInfo as a node in a type dependency graph and memoizes facts about that
 * type. Nodes compare and hash by the type info's string form, so a node's dependency set holds at
 * most one node per type. visit lets a visitor decide, node by node, whether to descend into
 * dependencies. Classification flags are all computed together on the first is-query and packed
 * into one int. The box type extension is cached against the last client env passed in, and the
 * icon and interfaces are fetched once.
 */
package com.tridium.box.typenode;

import com.tridium.box.BoxTypeExtAgentFilter;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.box.BBoxClientEnv;
import javax.baja.box.BIBoxTypeExt;
import javax.baja.box.BIInternalBoxTypeExt;
import javax.baja.naming.BOrdScheme;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BAction;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.BIcon;
import javax.baja.sys.BLink;
import javax.baja.sys.BNumber;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BSingleton;
import javax.baja.sys.BTopic;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIOffline;
import javax.baja.web.js.BIJavaScript;

public final class TypeNode
{
  TypeNode(TypeInfo typeInfo)
  {
    this.typeInfo = typeInfo;
  }

  /**
   * Descends only when the visitor returns true; nothing here tracks visited nodes, so on a cyclic
   * graph the visitor must return false for repeats or the recursion never ends.
   */
  public void visit(TypeNodeVisitor visitor) throws Exception
  {
    if (visitor.visit(this))
      visitDependencies(visitor);
  }

  public void visitDependencies(TypeNodeVisitor visitor) throws Exception
  {
    if (dependencies != null)
    {
      for (TypeNode node : dependencies)
        node.visit(visitor);
    }
  }

  /**
   * Package-private, so only code in this package builds the graph; the set is created on first
   * use and stays null for leaf nodes.
   */
  void addDependency(TypeNode node)
  {
    if (dependencies == null)
      dependencies = new HashSet<>();

    // Set semantics already drop duplicates; equality is by type spec.
    if (!dependencies.contains(node))
      dependencies.add(node);
  }

  @Override
  public String toString()
  {
    return typeInfo.toString();
  }

  @Override
  public boolean equals(Object obj)
  {
    // Uses the same string as hashCode, keeping equals and hashCode consistent for HashSet use.
    if (obj == null) return false;
    if (!(obj instanceof TypeNode)) return false;
    TypeNode node = (TypeNode)obj;
    // Equality compares the two spec strings.
    return node.typeInfo.toString().equals(this.typeInfo.toString());
  }

  @Override
  public int hashCode()
  {
    // -1 marks "not computed"; a spec string whose hash really is -1 is simply rehashed on each
    // call, with the same result.
    if (hashCode == -1)
      hashCode = typeInfo.toString().hashCode();

    return hashCode;
  }

  public TypeInfo getTypeInfo()
  {
    return typeInfo;
  }

  public Optional<?> getCache()
  {
    return cache;
  }

  public String getCacheKey()
  {
    return cacheKey;
  }

  /**
   * cache must be non-null, since Optional.of throws NullPointerException on null.
   */
  void setCache(String cacheKey, Object cache)
  {
    this.cacheKey = cacheKey;
    this.cache = Optional.of(cache);
  }

  private boolean isSet(int flag)
  {
    // The first query fills every flag at once; later calls only mask the stored bits.
    if (set == -1)
    {
      set = 0;

      // Checks are nested so that subtype tests run only under their parent. For a component type
      // the result is IS_VALUE 0x4 | IS_COMPLEX 0x1 | IS_COMPONENT 0x40 = 0x45, and link, action
      // and topic are never tested. Singleton is tested only for non-values, and number only for
      // simples that are not frozen enums.
      if (addBit(typeInfo.is(BValue.TYPE), IS_VALUE))
      {
        if (addBit(typeInfo.is(BComplex.TYPE), IS_COMPLEX))
        {
          if (!addBit(typeInfo.is(BComponent.TYPE), IS_COMPONENT))
          {
            addBit(typeInfo.is(BLink.TYPE), IS_LINK);
            addBit(typeInfo.is(BAction.TYPE), IS_ACTION);
            addBit(typeInfo.is(BTopic.TYPE), IS_TOPIC);
          }
        }
        else if (addBit(typeInfo.is(BSimple.TYPE), IS_SIMPLE))
        {
          if (!addBit(typeInfo.is(BFrozenEnum.TYPE), IS_FROZEN_ENUM))
            addBit(typeInfo.is(BNumber.TYPE), IS_NUMBER);
        }
      }
      else if (addBit(typeInfo.is(BSingleton.TYPE), IS_SINGLETON))
        addBit(typeInfo.is(BOrdScheme.TYPE), IS_ORD_SCHEME);

      // These two tests run for every type, whatever branch above was taken.
      addBit(typeInfo.is(BIJavaScript.TYPE), IS_JAVASCRIPT);
      addBit(typeInfo.is(BIInternalBoxTypeExt.TYPE), IS_INTERNAL_BOX_TYPE_EXT);

      TypeInfo superType = typeInfo.getSuperType();
      addBit(superType != null && !superType.equals(BObject.TYPE), SUPER_TYPE_VALID_NOT_EQUAL_TO_OBJ);
    }

    return (set & flag) != 0;
  }

  /**
   * Returns its input so that each test can drive the if-chain in isSet while recording its bit.
   */
  private boolean addBit(boolean state, int mask)
  {
    if (state) set |= mask;

    return state;
  }
  
  public boolean isComplex()
  {
    return isSet(IS_COMPLEX);
  }

  public boolean isFrozenEnum()
  {
    return isSet(IS_FROZEN_ENUM);
  }

  public boolean isValue()
  {
    return isSet(IS_VALUE);
  }

  public boolean isSimple()
  {
    return isSet(IS_SIMPLE);
  }

  public boolean isSingleton()
  {
    return isSet(IS_SINGLETON);
  }

  public boolean isNumber()
  {
    return isSet(IS_NUMBER);
  }

  public boolean isComponent()
  {
    return isSet(IS_COMPONENT);
  }

  public boolean isLink()
  {
    return isSet(IS_LINK);
  }

  public boolean isAction()
  {
    return isSet(IS_ACTION);
  }

  public boolean isTopic()
  {
    return isSet(IS_TOPIC);
  }

  public boolean isJavaScript()
  {
    return isSet(IS_JAVASCRIPT);
  }

  public boolean isInternalBoxTypeExt()
  {
    return isSet(IS_INTERNAL_BOX_TYPE_EXT);
  }

  public boolean isOrdScheme()
  {
    return isSet(IS_ORD_SCHEME);
  }

  public boolean superTypeValidAndNotEqualToObject()
  {
    return isSet(SUPER_TYPE_VALID_NOT_EQUAL_TO_OBJ);
  }

  public boolean isInterface()
  {
    return typeInfo.isInterface();
  }

  public boolean isAbstract()
  {
    return typeInfo.isAbstract();
  }

  public boolean isTransient()
  {
    return typeInfo.isTransient();
  }

  public AgentInfo getAgentInfo()
  {
    return typeInfo.getAgentInfo();
  }

  public Type getResolvedType()
  {
    return typeInfo.getTypeSpec().getResolvedType();
  }

  public TypeInfo getSuperType()
  {
    return typeInfo.getSuperType();
  }

  /**
   * The cast is unchecked; a wrong R shows up as a ClassCastException where the caller uses the
   * result.
   */
  @SuppressWarnings("unchecked")
  public <R extends BObject> R getInstance()
  {
    return (R)typeInfo.getInstance();
  }
  
  public TypeInfo[] getInterfaces()
  {
    // A null result from the registry is not remembered, so it is fetched again on the next call.
    if (interfaces == null)
      interfaces = typeInfo.getInterfaces();

    return interfaces;
  }

  /**
   * Returns the BIBoxTypeExt that qualifies for resolution, if any.
   *
   * @return TypeExt that qualifies for resolution, or an empty Optional
   */
  public Optional<BIBoxTypeExt> getBoxTypeExt(BBoxClientEnv clientEnv)
  {
    // determine BIBoxTypeExt for specified client env id
    if (clientEnv != this.clientEnv)
    {
      this.clientEnv = clientEnv;

      BIBoxTypeExt instance = null;

      // if we are trying to get a internal box type extension, meaning the type
      // node for it is a BIBoxTypeExt itself, then just use the type's default instance
      if (isInternalBoxTypeExt())
      {
        // An internal extension type acts as its own extension, but only when it can be
        // instantiated and the env's agent filter accepts its agent info.
        if (!isAbstract() && !isInterface() && BoxTypeExtAgentFilter.make(clientEnv).include(getAgentInfo()))
          instance = (BIBoxTypeExt) typeInfo.getInstance();
      }

      // otherwise first filter out internal box type extension, then
      // filter by just agent info which the box type extension applies to
      else
      {
        AgentFilter filter = BoxTypeExtAgentFilter.make(clientEnv);
        // Other types search agents registered for this type, excluding internal extensions
        // through notInternalFilter, and use the list's default entry.
        AgentList list = Sys.getRegistry().getSpecificAgents(typeInfo).filter(AgentFilter.and(filter, notInternalFilter));
        if (list.size() > 0)
        {
          instance = (BIBoxTypeExt) list.getDefault().getInstance();
        }
      }

      // In a workbench env, an extension that does not implement BIOffline is dropped, so the
      // result is empty.
      if (isOffline(clientEnv) && !(instance instanceof BIOffline))
        instance = null;


      this.typeExt = Optional.ofNullable(instance);
    }

    return this.typeExt;
  }

  public BIcon getIcon()
  {
    if (icon == null)
    {
      // Abstract and interface types cannot be instantiated, so they go straight to the type
      // info's icon.
      if (!isInterface() && !isAbstract())
      {
        try
        {
          icon = typeInfo.getInstance().getIcon();
        }
        catch (Throwable ignore) {}
      }
      // Also the fallback when instantiation or getIcon threw; a null from the type info leaves
      // the field null, so this is retried on the next call.
      if (icon == null)
      {
        icon = typeInfo.getIcon(null);
      }
    }
    return this.icon;
  }

  private static boolean isOffline(BBoxClientEnv clientEnv)
  {
    return clientEnv.getEnvironmentType() == BBoxClientEnv.EnvironmentType.WORKBENCH;

  }

  private int hashCode = -1;
  private TypeInfo typeInfo;
  private Optional<?> cache = Optional.empty();
  private String cacheKey = "";
  private Set<TypeNode> dependencies;
  private TypeInfo[] interfaces;
  private BBoxClientEnv clientEnv;
  private Optional<BIBoxTypeExt> typeExt = Optional.empty();
  private BIcon icon;

  /**
   * -1 means not yet computed; since -1 has all bits set, isSet must check it before masking.
   */
  private int set = -1;

  /**
   * Each flag is a distinct power of two, so the fourteen flags fit in one int.
   */
  private static final int IS_COMPLEX = 0x1;
  private static final int IS_FROZEN_ENUM = 0x2;
  private static final int IS_VALUE = 0x4;
  private static final int IS_SIMPLE = 0x8;
  private static final int IS_SINGLETON = 0x10;
  private static final int IS_NUMBER = 0x20;
  private static final int IS_COMPONENT = 0x40;
  private static final int IS_LINK = 0x80;
  private static final int IS_ACTION = 0x100;
  private static final int IS_TOPIC = 0x200;
  private static final int IS_JAVASCRIPT = 0x400;
  private static final int IS_INTERNAL_BOX_TYPE_EXT = 0x800;
  private static final int IS_ORD_SCHEME = 0x1000;
  private static final int SUPER_TYPE_VALID_NOT_EQUAL_TO_OBJ = 0x2000;

  /**
   * Shared across all nodes; rejects agents whose type is an internal box type extension.
   */
  private static final AgentFilter notInternalFilter = AgentFilter.not(AgentFilter.is(BIInternalBoxTypeExt.TYPE));
}
