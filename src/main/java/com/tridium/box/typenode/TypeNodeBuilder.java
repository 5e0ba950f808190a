/*
 * Builds a dependency graph of TypeNode objects for a type spec. It looks the type up in the Sys
 * registry, then expands outward to its supertype, its interfaces and, for complex types, the
 * types used by its frozen slots. Each node is created once and cached in typeNodeMap before it is
 * expanded, so a type reached again, even through a cycle, reuses the cached node and the
 * recursion stops. Three visitor fields share that map and keep their own visited sets, and both
 * persist across calls to get until clear() is called.
 */
package com.tridium.box.typenode;

import com.tridium.box.json.BsonEncoderPlugin;
import com.tridium.sys.schema.ComplexType;
import com.tridium.sys.schema.NProperty;
import com.tridium.sys.schema.NSlot;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This class builds a TypeNode graph based on a type spec.
 */
public final class TypeNodeBuilder
{
  private TypeNodeBuilder()
  {
  }

  /**
   * Each builder owns its own cache and visitor state, so nodes built by separate builders are
   * never shared.
   */
  public static TypeNodeBuilder make()
  {
    return new TypeNodeBuilder();
  }

  /**
   * Get the TypeNode for the given spec.  This does not clear the
   * builder's visitor sets, such that any previously built graph
   * remains.
   */
  public TypeNode get(String typeSpec)
    throws Exception
  {
    // A hit needs the spec to equal the key that putTypeNode stored, which is the node's
    // toString(); on a hit the existing node is returned with no further expansion.
    TypeNode typeNode = findTypeNode(typeSpec);
    if (typeNode != null)
    {
      // Already built this node - just return it
    }
    else
    {
      TypeInfo typeInfo = Sys.getRegistry().getType(typeSpec);

      // The node is cached before expansion so that the visitors find it if the type refers back
      // to itself.
      typeNode = makeTypeNode(typeInfo);
      putTypeNode(typeNode);

      // Runs the supertype, interface and complex visitors in that order on the new node.
      runExpanderVisitors(typeNode);
    }

    return typeNode;
  }

  /**
   * Resets the node cache and every visitor's visited set together, so the next get starts from an
   * empty graph.
   */
  public void clear()
  {
    typeNodeMap.clear();

    superVisitor.clear();
    interfaceVisitor.clear();
    complexVisitor.clear();
  }

  public int getSize()
  {
    return typeNodeMap.size();
  }

  public List<TypeNode> get(Set<String> typeSpecs)
      throws Exception
  {
    // Builds each spec in the set's iteration order through the same cache, so a type shared by
    // several specs becomes one node; the returned list follows that order.
    return typeSpecs.stream().map( spec -> {
      try
      {
        // The lambda cannot throw checked exceptions, so runtime exceptions pass through and
        // checked ones are wrapped in RuntimeException; callers see only unchecked exceptions.
        return get(spec);
      }
      catch (RuntimeException e)
      {
        throw e;
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
    }).collect(Collectors.toList());
  }

  ///////////////////////////////////////////////////////////////////
  // Diagnostic Printer
  ///////////////////////////////////////////////////////////////////

  /**
   * A debugging / diagnostic visitor that will print out the dependency
   * tree to standard out.
   */
  public static final class TraceDependenciesVisitor
    extends TypeNodeVisitor
  {
    /**
     * Prints the node indented by two spaces per depth level (three levels deep gives six spaces),
     * then hands a child visitor to visitDependencies.
     */
    public boolean doVisit(TypeNode node)
      throws Exception
    {
      char c[] = new char[indent * 2];

      for (int i = 0; i < c.length; ++i)
      {
        c[i] = ' ';
      }

      System.out.print(c);

      System.out.println(node);

      // A fresh visitor per level carries the deeper indent; because its visited set starts empty,
      // a node reached along two paths is printed under each.
      TraceDependenciesVisitor visitor = new TraceDependenciesVisitor();
      visitor.indent = indent + 1;
      node.visitDependencies(visitor);

      return false;
    }

    private int indent = 0;
  }

  ///////////////////////////////////////////////////////////////////
  // main()
  ///////////////////////////////////////////////////////////////////

  /**
   * Prints the dependency tree of the type spec given as first argument.
   */
  public static void main(String[] args)
  {
    // Exits with -1 both when the argument is missing and when building or printing fails.
    if (args.length > 0)
    {
      try
      {
        TypeNode realNode =
          TypeNodeBuilder.make().get(args[0]);
        realNode.visit(new TraceDependenciesVisitor());
      }
      catch (Exception e)
      {
        e.printStackTrace();
        System.exit(-1);
      }
    }
    else
    {
      System.out.println("Please enter a type spec as an argument!");
      System.exit(-1);
    }
  }

  ///////////////////////////////////////////////////////////////////
  // Visitors
  ///////////////////////////////////////////////////////////////////

  private final class SuperVisitor
    extends TypeNodeVisitor
  {
    public boolean doVisit(TypeNode typeNode)
      throws Exception
    {
      TypeInfo superTypeInfo = typeNode.getSuperType();
      if (superTypeInfo != null)
      {
        // The supertype node is looked up by the TypeInfo's string form, the same key form
        // putTypeNode uses.
        TypeNode superTypeNode = findTypeNode(superTypeInfo.toString());
        if (superTypeNode == null)
        {
          // A new supertype is expanded recursively, first its interfaces, then its own supertype
          // chain, then its slots, so the whole ancestry exists before the dependency below is
          // added.
          superTypeNode = makeTypeNode(superTypeInfo);
          putTypeNode(superTypeNode);

          superTypeNode.visit(interfaceVisitor);
          superTypeNode.visit(this);
          superTypeNode.visit(complexVisitor);
        }

        // The dependency is added whether the supertype node was just created or already cached.
        typeNode.addDependency(superTypeNode);
      }

      return true;
    }
  }

  private final class InterfaceVisitor
    extends TypeNodeVisitor
  {
    public boolean doVisit(TypeNode typeNode)
      throws Exception
    {
      TypeInfo[] interfaceTypeInfos = typeNode.getInterfaces();
      if (interfaceTypeInfos != null)
      {
        for (TypeInfo interfaceTypeInfo : interfaceTypeInfos)
        {
          TypeNode interfaceNode =
            findTypeNode(interfaceTypeInfo.toString());
          if (interfaceNode == null)
          {
            // A new interface gets its supertype and its own interfaces expanded here; the complex
            // visitor is not run on it at this point.
            interfaceNode = makeTypeNode(interfaceTypeInfo);
            putTypeNode(interfaceNode);

            interfaceNode.visit(superVisitor);
            interfaceNode.visit(this);
          }

          typeNode.addDependency(interfaceNode);
        }
      }

      return true;
    }
  }

  private final class ComplexVisitor
    extends TypeNodeVisitor
  {
    public boolean doVisit(TypeNode typeNode)
      throws Exception
    {
      // Non-complex types contribute only their supertype and interfaces.
      if (typeNode.isComplex())
      {
        ComplexType clxt = (ComplexType)typeNode.getResolvedType();

        NSlot[] frozenSlots = clxt.getFrozenSlots();
        for (int i = 0, length = frozenSlots.length; i < length; ++i)
        {
          Slot s = frozenSlots[i];

          BFacets facets = s.getFacets();
          // Facets are scanned for every slot, inherited or not, but only when they are not the
          // BFacets.DEFAULT instance (compared by reference).
          if (facets != BFacets.DEFAULT)
          {
            scanValue(typeNode, facets);
          }

          // An inherited slot only adds a dependency on its declaring type; that type's own
          // expansion covers the slot's values.
          if (!s.getDeclaringType().equals(clxt))
          {
            scan(typeNode, s.getDeclaringType().getTypeInfo());
          }
          else if (s.isProperty())
          {
            Property prop = s.asProperty();
            // For an NProperty its value field is scanned, otherwise the property's default value.
            scanValue(typeNode, prop instanceof NProperty ?
                ((NProperty)prop).value : prop.getDefaultValue());
          }
          else if (s.isAction())
          {
            Action action = s.asAction();
            // The parameter default and the return type are each scanned only when non-null.
            if (action.getParameterDefault() != null)
            {
              scanValue(typeNode, action.getParameterDefault());
            }
            if (action.getReturnType() != null)
            {
              scan(typeNode, action.getReturnType().getTypeInfo());
            }
          }
          else if (s.isTopic() && (s.asTopic().getEventType() != null))
          {
            // A topic adds a dependency on its event type only when one is declared.
            scan(typeNode, s.asTopic().getEventType().getTypeInfo());
          }
        }
      }

      return true;
    }

    private void scan(TypeNode typeNode, TypeInfo typeInfo)
      throws Exception
    {
      // Finds or creates the node for typeInfo and fully expands only a newly created one, then
      // records it as a dependency of typeNode.
      TypeNode scannedNode = findTypeNode(typeInfo.toString());
      if (scannedNode == null)
      {
        scannedNode = makeTypeNode(typeInfo);
        putTypeNode(scannedNode);

        runExpanderVisitors(scannedNode);
      }

      typeNode.addDependency(scannedNode);
    }

    private void scanValue(TypeNode typeNode, BValue value)
      throws Exception
    {
      // The value's own type is scanned first, then every type detectTypeDependencies reports for
      // it; all of these become dependencies of the same typeNode.
      scan(typeNode, value.getType().getTypeInfo());

      Type[] types =
          BsonEncoderPlugin.detectTypeDependencies(value);

      for (Type t : types)
      {
        scan(typeNode, t.getTypeInfo());
      }

      // Recurse into the property values of complex values.
      if (value instanceof BComplex)
      {
        BComplex clx = (BComplex)value;
        SlotCursor<Property> cursor = clx.getProperties();
        while (cursor.next())
        {
          // Recursion descends through nested complex values, so types buried at any depth are
          // still attributed to typeNode.
          scanValue(typeNode, clx.get(cursor.property()));
        }
      }
    }
  }

  ///////////////////////////////////////////////////////////////////
  // Implementation
  ///////////////////////////////////////////////////////////////////

  private TypeNode makeTypeNode(TypeInfo typeInfo)
  {
    return new TypeNode(typeInfo);
  }

  private void putTypeNode(TypeNode typeNode)
  {
    // Keyed by toString(), so findTypeNode lookups must use that same string.
    typeNodeMap.put(typeNode.toString(), typeNode);
  }

  private TypeNode findTypeNode(String typeSpec)
  {
    return typeNodeMap.get(typeSpec);
  }

  private void runExpanderVisitors(TypeNode typeNode)
    throws Exception
  {
    typeNode.visit(superVisitor);
    typeNode.visit(interfaceVisitor);
    typeNode.visit(complexVisitor);
  }

  ///////////////////////////////////////////////////////////////////
  // Attributes
  ///////////////////////////////////////////////////////////////////

  private final Map<String, TypeNode> typeNodeMap =
    new HashMap<String, TypeNode>();

  /**
   * The visitors are inner instances that share this builder's map; each remembers the nodes it
   * has visited until clear().
   */
  private final TypeNodeVisitor superVisitor =
    new SuperVisitor();

  private final TypeNodeVisitor interfaceVisitor =
    new InterfaceVisitor();

  private final TypeNodeVisitor complexVisitor =
    new ComplexVisitor();
}
