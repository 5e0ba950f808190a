/*
 * Stores tagged entities in a Blueprints IdGraph and reads them back. Each entity becomes a vertex
 * whose id is its system-db ord string, its tags become element properties, and its relations
 * become labeled edges. A hierarchy of "scopedEdge" edges links each vertex to its nearest stored
 * ancestor. Single and bulk adds create edge labels first, then open a transaction, add vertices,
 * tags, scope edges and relation edges, and roll back on any failure. Removal reattaches a removed
 * vertex's children to its parent. Subclasses supply the graph, the transaction calls, label
 * creation, name escaping and scope-edge construction.
 */
package com.tridium.graphSystemDb;

import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Element;
import com.tinkerpop.blueprints.KeyIndexableGraph;
import com.tinkerpop.blueprints.Vertex;
import com.tinkerpop.blueprints.util.wrappers.id.IdEdge;
import com.tinkerpop.blueprints.util.wrappers.id.IdGraph;
import com.tinkerpop.blueprints.util.wrappers.id.IdVertex;
import com.tridium.systemDb.BSystemDb;
import com.tridium.systemDb.SystemDbConnection;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.stream.Stream;

import javax.baja.category.BICategorizable;
import javax.baja.data.BIDataValue;
import javax.baja.data.DataTypes;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFloat;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.BMarker;
import javax.baja.sys.BNumber;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Type;
import javax.baja.tag.BasicRelation;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.tag.Relation;
import javax.baja.tag.Relations;
import javax.baja.tag.Tag;
import javax.baja.tag.Tags;
import javax.baja.tag.util.BasicEntity;
import javax.baja.tag.util.TagSet;

/**
 * Base class for accessing a graph data store with Blueprints.
 */
public abstract class GraphSystemDbConnection extends SystemDbConnection
{
  /**
   * Rethrows an IOException from closeGraph unchanged and wraps any other exception in one, so
   * callers only ever see the declared IOException.
   */
  @Override
  public final void close()
    throws IOException
  {
    try
    {
      closeGraph();
    }
    catch (IOException ioe)
    {
      throw ioe;
    }
    catch (Exception e)
    {
      throw new IOException(e);
    }
  }

  /**
   * Fails fast with NoGraphOpenException when no graph is open. Otherwise it resolves the entity's
   * ord and runs the add inside a privileged block.
   */
  protected void doAddEntity(Entity entity)
    throws Exception
  {
    if (isConnected() == false)
    {
      throw new NoGraphOpenException("This connection is closed. No graph is open for use.");
    }

    // The ord is resolved outside the privileged block, so resolution failures surface before any
    // graph access.
    BOrd resolvedOrd = BSystemDb.toSystemDbOrd(entity);

    AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {
      addTransaction(resolvedOrd, entity);
      return null;
    });
  }
  /**
   * A vertex already stored under the same ord string is treated as a duplicate and raises
   * AddEntityException without touching the graph. Otherwise labels, the vertex, tags and edges
   * are all written inside one transaction, which is rolled back if any step throws.
   */
  private void addTransaction(BOrd resolvedOrd, Entity entity)
    throws Exception
  {
    String resolvedOrdString = resolvedOrd.toString();

    IdGraph<KeyIndexableGraph> idGraph = getGraph();

    Vertex currentVertex = idGraph.getVertex(resolvedOrdString);
    if (currentVertex == null)
    {
      try
      {
        // Stops createEdgeLabelIfAbsent from being called more than once for the same relation Id
        // when an entity has several relations with that Id.
        final Set<Id> knownEdgeLabels = new HashSet<>();

        AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {
          // Make sure every edge label exists before the transaction begins
          for (Relation r : entity.relations())
          {
            Id id = r.getId();
            if (!knownEdgeLabels.contains(id))
            {
              createEdgeLabelIfAbsent(escapeToGraphForm(id.getQName()));
              knownEdgeLabels.add(id);
            }
          }

          beginTransaction();
          // Using the ord string as the vertex id lets the duplicate check above, and the later
          // lookups by endpoint ord, find this vertex.
          IdVertex vertex = (IdVertex)idGraph.addVertex(resolvedOrdString);
          addPropertyTags(entity, vertex);

          updateScopeEdges(vertex, idGraph);
          addEdges(entity, vertex, idGraph);
          endTransaction();
          return null;
        });
      }
      catch (Exception e)
      {
        rollbackTransaction();
        throw e;
      }
    }
    else
    {
      throw new AddEntityException(resolvedOrdString + " already exists in the DB.");
    }
  }


  /**
   * Finds the nearest ancestor ord that already has a vertex and links that ancestor to the new
   * vertex. When no ancestor is stored, the vertex is left without a scope parent.
   */
  private void updateScopeEdges(IdVertex idVertex, IdGraph<KeyIndexableGraph> idGraph)
    throws Exception
  {
    BOrd startOrd = BOrd.make(idVertex.getId().toString());
    Optional<BOrd> nearestAncestorOrd = getClosestParentOrd(idGraph, startOrd);

    if (nearestAncestorOrd.isPresent())
    {
      IdVertex src = (IdVertex)idGraph.getVertex(nearestAncestorOrd.get().toString());
      buildAncestorScopeEdge(idGraph, src, idVertex);
    }
  }

  /**
   * Relations whose endpoint has no vertex in the graph are skipped without error. Outbound
   * relations point from this entity to the target, and inbound ones from the target to this
   * entity. Each relation's tags are written onto its edge as properties.
   */
  private void addEdges(Entity entity, Vertex vertex, IdGraph<KeyIndexableGraph> idGraph)
    throws Exception
  {
    Set<Id> knownEdgeLabels = new HashSet<>();

    try
    {
      for (Relation relation : entity.relations())
      {
        Optional<BOrd> endpointOrd = getEndpointOrd(relation);

        if (!endpointOrd.isPresent())
        {
          continue;
        }

        Vertex target = idGraph.getVertex(endpointOrd.get().toString());
        if (target != null)
        {
          Id id = relation.getId();
          String edgeLabel = escapeToGraphForm(relation.getId().getQName());
          if (!knownEdgeLabels.contains(id))
          {
            createEdgeLabelIfAbsent(edgeLabel);
            knownEdgeLabels.add(id);
          }
          final Edge edge;
          if (relation.isOutbound())
          {
            edge = idGraph.addEdge(null, vertex, target, edgeLabel);
          }
          else
          {
            edge = idGraph.addEdge(null, target, vertex, edgeLabel);
          }
          addTagPropertiesToElement(edge, relation.tags());
        }
      }
    }
    catch (Exception e)
    {
      // Logs which entity failed and rethrows, so the caller's rollback still runs.
      BOrd entityOrd = entity.getOrdToEntity().orElse(BOrd.NULL);
      LOGGER.log(Level.WARNING, e, () -> "Failed to add edges to vertex. Failed on " + entityOrd);
      throw e;
    }
  }

  /**
   * Works in two phases: preparation builds the edge labels and a sorted map outside any
   * transaction, and insertion then writes the whole batch in one transaction.
   */
  protected void doAddEntities(Stream<Entity> entities)
    throws Exception
  {
    NavigableMap<String, EntityVertexPair> entityMap = prepareForInsertion(entities);
    addEntitiesTransaction(entityMap);
  }

  /**
   * Consumes the stream and keys each entity by its ord string in a TreeMap. If two entities share
   * a key, the later one replaces the earlier. Checked exceptions are wrapped in RuntimeException
   * because the forEach lambda cannot throw them, so one bad entity aborts the batch before any
   * transaction starts. Because a parent ord string is a prefix of its child's, the parent sorts
   * first.
   */
  private NavigableMap<String, EntityVertexPair> prepareForInsertion(Stream<Entity> entities)
  {
    NavigableMap<String, EntityVertexPair> result = new TreeMap<>();
    Set<Id> knownEdgeLabels = new HashSet<>();

    entities.forEach(entity -> {
      // Make sure every edge label exists before the transaction begins
      for (Relation r : entity.relations())
      {
        Id id = r.getId();
        if (!knownEdgeLabels.contains(id))
        {
          try
          {
            createEdgeLabelIfAbsent(escapeToGraphForm(id.getQName()));
            knownEdgeLabels.add(id);
          }
          catch (Exception e)
          {
            LOGGER.log(Level.WARNING, e, () -> "Unable to create edge class for : " + id);
            throw new RuntimeException(e);
          }
        }
      }
      try
      {
        String key = BSystemDb.toSystemDbOrd(entity).toString();
        result.put(key, new EntityVertexPair(entity));
      }
      catch (BSystemDb.InvalidEntityException iee)
      {
        throw new RuntimeException(iee);
      }
    });
    return result;
  }

  /**
   * Entries are visited in ascending key order, so each ancestor's vertex is already set by the
   * time its descendants need it for scope edges. An IllegalArgumentException raised during the
   * batch is rethrown as AddEntityException after rollback. Any other exception is rethrown
   * unchanged.
   */
  private void addEntitiesTransaction(NavigableMap<String, EntityVertexPair> entityMap)
    throws Exception
  {
    try
    {
      beginTransaction();

      IdGraph<KeyIndexableGraph> idGraph = getGraph();
      for (Map.Entry<String, EntityVertexPair> entry : entityMap.entrySet())
      {
        String id = entry.getKey();
        EntityVertexPair pair = entry.getValue();
        pair.vertex = (IdVertex)idGraph.addVertex(id);
        addPropertyTags(pair.entity, pair.vertex);

        // Only entities in this batch are considered as scope ancestors. Vertices already in the
        // graph are not consulted here.
        updateScopeEdges(id, pair, entityMap, idGraph);
        // Relation edges are made only to endpoints in this batch whose vertex was already added
        // in this loop. In practice that means keys earlier in sort order, or the entity itself.
        addEdges(pair, entityMap, idGraph);
      }

      endTransaction();
    }
    catch (Exception e)
    {
      rollbackTransaction();

      LOGGER.log(Level.WARNING, e, () -> "Failed to add entities to the database.");
      if (e instanceof IllegalArgumentException)
      {
        throw new AddEntityException(e);
      }
      throw e;
    }
  }

  /**
   * The ord is resolved outside the privileged block, and the removal itself runs privileged.
   */
  protected void doRemoveEntity(Entity entity)
    throws Exception
  {
    BOrd resolvedOrd = BSystemDb.toSystemDbOrd(entity);

    AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {

      removeTransaction(resolvedOrd.toString());
      return null;
    });
  }
  /**
   * An unknown id is logged as severe and returns normally. No transaction is opened and no
   * exception is thrown.
   */
  private void removeTransaction(String vertexId)
    throws Exception
  {
    IdGraph<KeyIndexableGraph> idGraph = getGraph();
    IdVertex currentVertex = (IdVertex)idGraph.getVertex(vertexId);
    if (currentVertex != null)
    {
      try
      {
        beginTransaction();

        removeVertexFor(currentVertex, idGraph);

        endTransaction();
      }
      catch (Exception e)
      {
        rollbackTransaction();
        throw e;
      }
    }
    else
    {
      LOGGER.severe(() -> "Failed to remove entity [" + vertexId + "]from the database. It is not in the DB.");
    }
  }

  /**
   * Every write path calls beginTransaction before mutating and endTransaction after.
   * rollbackTransaction is called from the catch blocks.
   */
  protected abstract void beginTransaction()
    throws Exception;

  protected abstract void endTransaction()
    throws Exception;

  protected abstract void rollbackTransaction()
    throws Exception;

  /**
   * Returns the number of vertices removed by the query.
   */
  protected int doRemoveEntities(OrdTarget scope, OrdQuery query)
    throws Exception
  {
    return AccessController.doPrivileged((PrivilegedExceptionAction<Integer>) () -> removeTransaction(scope, query));
  }
  /**
   * The matching vertices are fetched before the transaction begins. AtomicInteger serves as a
   * mutable counter the lambda can update. Checked exceptions inside forEach are wrapped in
   * RuntimeException and then caught by the outer handler. On failure the count is reset to 0, but
   * the exception still propagates.
   */
  private int removeTransaction(OrdTarget scope, OrdQuery query)
    throws Exception
  {
    AtomicInteger numRemoved = new AtomicInteger(0);
    Iterable<Vertex> toRemove = getVertices(scope, query);

    final IdGraph<KeyIndexableGraph> idGraph = getGraph();

    try
    {
      beginTransaction();

      toRemove.forEach(vertex -> {
        // Each matched vertex is re-fetched through the IdGraph wrapper by its "__id" property, so
        // the removal logic gets an IdVertex.
        IdVertex idVertex = (IdVertex)idGraph.getVertex(vertex.getProperty(ID));
        try
        {
          removeVertexFor(idVertex, idGraph);
        }
        catch (RuntimeException re)
        {
          throw re;
        }
        catch (Exception e)
        {
          throw new RuntimeException(e);
        }
        numRemoved.incrementAndGet();
      });

      endTransaction();
    }
    catch (Exception e)
    {
      rollbackTransaction();
      numRemoved.set(0);
      throw e;
    }

    return numRemoved.get();
  }

  protected abstract void closeGraph()
    throws Exception;

  /**
   * Does nothing when already connected. Otherwise it calls getGraph for its side effect and
   * discards the returned graph.
   */
  public final void connect()
    throws Exception
  {
    if (isConnected())
    {
      return;
    }
    getGraph();
  }

  protected abstract boolean isConnected();

  protected abstract Iterable<Vertex> getVertices(OrdTarget scope, OrdQuery query)
    throws Exception;

  /**
   * Follows the first incoming scopedEdge back to its source vertex. Returns empty for a vertex
   * with no scope parent.
   */
  private static Optional<IdVertex> getParentVertex(IdVertex vertex)
  {
    Iterator<Edge> parentEdge = vertex.getEdges(Direction.IN, SCOPED_EDGE_LABEL).iterator();
    IdVertex parent = null;
    if (parentEdge.hasNext())
    {
      // Only ever one "parent" vertex via a scopedEdge on the IN direction
      IdEdge current = (IdEdge)parentEdge.next();
      parent = (IdVertex)current.getVertex(Direction.OUT);
    }

    return Optional.ofNullable(parent);
  }

  protected abstract IdGraph<KeyIndexableGraph> getGraph()
    throws Exception;

  protected abstract void createEdgeLabelIfAbsent(String edgeLabel)
    throws Exception;

  /**
   * Before deletion, each child reached by an outgoing scopedEdge is re-linked to the removed
   * vertex's parent via buildLightweightEdge, so the hierarchy stays connected. An edge whose
   * child is that parent itself is removed instead. When the vertex has no parent, its children
   * are not re-linked.
   */
  private void removeVertexFor(IdVertex vertex, IdGraph<KeyIndexableGraph> idGraph)
  {
    Optional<IdVertex> parentVertex = getParentVertex(vertex);
    if (parentVertex.isPresent())
    {
      for (Edge edge : vertex.getEdges(Direction.OUT, SCOPED_EDGE_LABEL))
      {
        IdEdge currentKidEdge = (IdEdge)edge;
        IdVertex currentKidVertex = (IdVertex)currentKidEdge.getVertex(Direction.IN);
        if (currentKidVertex.getId().toString().equals(parentVertex.get().getId().toString()))
        {
          idGraph.removeEdge(currentKidEdge);
        }
        else
        {
          buildLightweightEdge(idGraph, parentVertex.get(), currentKidVertex);
        }
      }
    }
    idGraph.removeVertex(vertex);
  }

  protected abstract void buildLightweightEdge(IdGraph<KeyIndexableGraph> idGraph, IdVertex parent, IdVertex kid);

  /**
   * Prefers the endpoint entity's system-db ord when the relation carries the entity. Otherwise it
   * uses the relation's stored endpoint ord.
   */
  private static Optional<BOrd> getEndpointOrd(Relation relation)
    throws BSystemDb.InvalidEntityException
  {
    Optional<BOrd> resolvedOrd;
    Entity entity = relation.getEndpoint();
    if (entity == null)
    {
      resolvedOrd = Optional.of(relation.getEndpointOrd());
    }
    else
    {
      resolvedOrd = Optional.of(BSystemDb.toSystemDbOrd(entity));
    }
    return resolvedOrd;
  }

  /**
   * Categorizable entities additionally get their applied category mask stored, encoded as a
   * string, under "CategoryMask".
   */
  private void addPropertyTags(Entity entity, Vertex vertex)
  {
    addTagPropertiesToElement(vertex, entity.tags());

    if (entity instanceof BICategorizable)
    {
      vertex.setProperty("CategoryMask", ((BICategorizable)entity).getAppliedCategoryMask().encodeToString());
    }
  }

  /**
   * Each tag is stored under its escaped id. Tags whose type cannot be inferred from the stored
   * Java value are recorded in "TagTypes" as id=symbol entries joined by ';'. For example, a
   * BRelTime tag and a BBoolean tag yield two entries. Ids in
   * COMMON_NON_INFERRABLE_TAG_CONVERSIONS are left out because the reader seeds them itself.
   * "TagTypes" is written only when there is at least one entry.
   */
  private void addTagPropertiesToElement(Element element, Tags tags)
  {
    StringJoiner tagTypes = null;

    for (Tag tag : tags)
    {
      BIDataValue dataValue = tag.getValue();
      String tagIdStr = tag.getId().toString();
      char dataTypeSymbol = setElementProperty(escapeToGraphForm(tagIdStr), dataValue, element);
      if (dataTypeSymbol != 0 && !COMMON_NON_INFERRABLE_TAG_CONVERSIONS.containsKey(tagIdStr))
      {
        if (tagTypes == null)
        {
          tagTypes = new StringJoiner(";");
        }
        tagTypes.add(tagIdStr + '=' + dataTypeSymbol);
      }
    }
    if (tagTypes != null)
    {
      element.setProperty("TagTypes", tagTypes.toString());
    }
  }

  /**
   * Returns the data type symbol whenever the stored Java value would be ambiguous on read, and 0
   * otherwise. Markers and BBooleans are both stored as Boolean. BRelTime and BLong are both
   * stored as Long. Any other type is stored as its encoded string.
   */
  private static char setElementProperty(String propertyString, BIDataValue dataValue, Element element)
  {
    Type valueType = dataValue.getType();

    if (BMarker.TYPE.equals(valueType))
    {
      // A marker is stored as a plain boolean and returns 0, so the reader treats a Boolean with
      // no recorded type as a marker.
      element.setProperty(propertyString, ((BIBoolean)dataValue).getBoolean());
    }
    else if (BBoolean.TYPE.equals(valueType))
    {
      element.setProperty(propertyString, ((BIBoolean)dataValue).getBoolean());
      return valueType.getDataTypeSymbol();
    }
    else if (BDouble.TYPE.equals(valueType))
    {
      element.setProperty(propertyString, ((BNumber)dataValue).getDouble());
    }
    else if (BFloat.TYPE.equals(valueType))
    {
      element.setProperty(propertyString, ((BNumber)dataValue).getFloat());
    }
    else if (BInteger.TYPE.equals(valueType))
    {
      element.setProperty(propertyString, ((BNumber)dataValue).getInt());
    }
    else if (BLong.TYPE.equals(valueType))
    {
      element.setProperty(propertyString, ((BNumber)dataValue).getLong());
    }
    else if (BString.TYPE.equals(valueType))
    {
      element.setProperty(propertyString, dataValue.toString());
    }
    else if (BRelTime.TYPE.equals(valueType))
    {
      element.setProperty(propertyString, ((BRelTime)dataValue).getMillis());
      return valueType.getDataTypeSymbol();
    }
    else if (BAbsTime.TYPE.equals(valueType))
    {
      element.setProperty(propertyString, new Date(((BAbsTime)dataValue).getMillis()));
    }
    else
    {
      try
      {
        element.setProperty(propertyString, dataValue.encodeToString());
      }
      catch (IOException e)
      {
        throw new BajaRuntimeException(e);
      }
      // The recorded symbol tells the reader which type to use when decoding this string.
      return valueType.getDataTypeSymbol();
    }
    return 0;
  }

  /**
   * When no ord is supplied, the entity ord is read from the base vertex's "__id" property,
   * unwrapping an IdVertex first. Relations are collected only on request, incoming ones first and
   * then outgoing ones.
   */
  protected Entity vertexToBasicEntity(Vertex vertex,
                                       Optional<BOrd> entityOrd,
                                       boolean includeRelations)
  {
    BasicEntity entity = entityOrd.map(BasicEntity::new)
                                  .orElseGet(() -> {
                                    Vertex baseVertex = (vertex instanceof IdVertex)
                                                        ? ((IdVertex)vertex).getBaseVertex() : vertex;
                                    return new BasicEntity(BOrd.make(baseVertex.getProperty(ID).toString()));
                                  });
    convertElementPropertiesToTags(vertex, entity.tags());
    if (includeRelations)
    {
      convertVertexEdgesToRelations(vertex, Direction.IN, entity.relations());
      convertVertexEdgesToRelations(vertex, Direction.OUT, entity.relations());
    }
    return entity;
  }

  /**
   * Builds a tag id to default-instance map from "TagTypes" and then converts every non-reserved
   * property back to a data value. For Boolean and Long values only the presence of an entry is
   * checked, not which type it names. So a Boolean with an entry becomes BBoolean, a Long with an
   * entry becomes BRelTime, and a string with an entry is decoded by that entry's instance.
   */
  private void convertElementPropertiesToTags(Element element, Tags tags)
  {
    Object tagTypes = element.getProperty("TagTypes");
    final Map<String, BIDataValue> tagIdsToDataValueType;
    if (tagTypes == null)
    {
      // No copy is made here because nothing is added to the map when "TagTypes" is absent.
      tagIdsToDataValueType = COMMON_NON_INFERRABLE_TAG_CONVERSIONS;
    }
    else
    {
      tagIdsToDataValueType = new HashMap<>(COMMON_NON_INFERRABLE_TAG_CONVERSIONS);
      for (String tagIdAndTypeSymbol : tagTypes.toString().split(";"))
      {
        // Splitting at the last '=' keeps a tag id that itself contains '=' intact. The type
        // symbol is the single character after it.
        int idx = tagIdAndTypeSymbol.lastIndexOf('=');
        String tagId = tagIdAndTypeSymbol.substring(0, idx);
        char typeSymbol = tagIdAndTypeSymbol.charAt(idx + 1);
        tagIdsToDataValueType.put(tagId, (BIDataValue)DataTypes.getBySymbol(typeSymbol).getInstance());
      }
    }

    element.getPropertyKeys().forEach(k -> {
      if (isTagProperty(k))
      {
        String tagIdStr = unescapeFromGraphForm(k);
        Object val = element.getProperty(k);
        BIDataValue value;
        if (val instanceof Boolean)
        {
          BIDataValue defaultVal = tagIdsToDataValueType.get(tagIdStr);
          if (defaultVal != null)
          {
            value = BBoolean.make((Boolean)val);
          }
          else
          {
            value = BMarker.MARKER;
          }
        }
        else if (val instanceof Double)
        {
          value = BDouble.make((Double)val);
        }
        else if (val instanceof Float)
        {
          value = BFloat.make((Float)val);
        }
        else if (val instanceof Long)
        {
          BIDataValue defaultVal = tagIdsToDataValueType.get(tagIdStr);
          if (defaultVal != null)
          {
            value = BRelTime.make((Long)val);
          }
          else
          {
            value = BLong.make((Long)val);
          }
        }
        else if (val instanceof Integer)
        {
          value = BInteger.make((Integer)val);
        }
        else if (val instanceof Date)
        {
          value = BAbsTime.make(((Date)val).getTime());
        }
        else
        {
          BIDataValue defaultVal = tagIdsToDataValueType.get(tagIdStr);
          if (defaultVal != null)
          {
            try
            {
              // Decodes through the recorded type's default instance. For "n:ordInSession" with no
              // recorded type, BOrd.DEFAULT turns the string back into a BOrd.
              value = (BIDataValue)defaultVal.decodeFromString(val.toString());
            }
            catch (IOException e)
            {
              throw new BajaRuntimeException(e);
            }
          }
          else
          {
            value = BString.make(val.toString());
          }
        }
        tags.set(Id.newId(tagIdStr), value);
      }
    });
  }

  /**
   * The three reserved keys hold the vertex id, the category mask and the type table, so they are
   * never read back as tags.
   */
  private static boolean isTagProperty(String vertexPropertyName)
  {
    return !ID.equals(vertexPropertyName)
           && !"CategoryMask".equals(vertexPropertyName)
           && !"TagTypes".equals(vertexPropertyName);
  }

  /**
   * Scope edges are skipped because they describe hierarchy, not relations. The far vertex is
   * unwrapped to its base vertex to read its "__id". The final constructor flag is true exactly
   * when the edge is incoming.
   */
  private void convertVertexEdgesToRelations(Vertex vertex, Direction direction, Relations relations)
  {
    vertex.getEdges(direction).forEach(edge -> {
      String label = edge.getLabel();
      if (!SCOPED_EDGE_LABEL.equals(label))
      {
        TagSet tags = new TagSet();
        convertElementPropertiesToTags(edge, tags);
        Vertex otherVertex = edge.getVertex(direction.opposite());
        otherVertex = otherVertex instanceof IdVertex ? ((IdVertex)otherVertex).getBaseVertex() : otherVertex;
        relations.add(new BasicRelation(Id.newId(unescapeFromGraphForm(label)),
                                        BOrd.make(otherVertex.getProperty(ID).toString()),
                                        tags,
                                        direction == Direction.IN));
      }
    });
  }

  /**
   * Labels were already created during preparation, so this bulk variant adds edges directly. It
   * resolves endpoints from the batch map instead of the graph.
   */
  private void addEdges(EntityVertexPair pair, NavigableMap<String, EntityVertexPair> entityMap, IdGraph<KeyIndexableGraph> idGraph)
    throws Exception
  {
    try
    {
      for (Relation relation : pair.entity.relations())
      {
        Optional<BOrd> endpointOrd = getEndpointOrd(relation);
        if (!endpointOrd.isPresent())
        {
          continue;
        }

        EntityVertexPair endpoint = entityMap.get(endpointOrd.get().toString());
        if (endpoint != null && endpoint.vertex != null)
        {
          final Edge edge;
          String edgeLabel = escapeToGraphForm(relation.getId().getQName());
          if (relation.isOutbound())
          {
            edge = idGraph.addEdge(null, pair.vertex, endpoint.vertex, edgeLabel);
          }
          else
          {
            edge = idGraph.addEdge(null, endpoint.vertex, pair.vertex, edgeLabel);
          }
          addTagPropertiesToElement(edge, relation.tags());
        }
      }
    }
    catch (Exception e)
    {
      BOrd entityOrd = pair.entity.getOrdToEntity().orElse(BOrd.NULL);
      LOGGER.log(Level.WARNING, e, () -> "Failed to add edges to vertex. Failed on " + entityOrd);
      throw e;
    }
  }

  /**
   * The read paths apply unescapeFromGraphForm to property keys and edge labels. Tag and relation
   * ids therefore round-trip only when it inverts this method.
   */
  protected abstract String escapeToGraphForm(String name);

  protected abstract String unescapeFromGraphForm(String name);

  protected abstract void buildAncestorScopeEdge(IdGraph<KeyIndexableGraph> idGraph, IdVertex ancestor, IdVertex descendant)
    throws Exception;

  /**
   * Walks keys below id in descending order until one is a path prefix of id, either ending in '/'
   * or followed by '/' in id, and links that entry's vertex to this one. Example: with keys "/A",
   * "/A/B-1" and "/A/B/C", the entry below "/A/B/C" is "/A/B-1". That is not a prefix, so the walk
   * continues to "/A", which is, and "/A" becomes the scope parent.
   */
  private void updateScopeEdges(String id,
                                EntityVertexPair pair,
                                NavigableMap<String, EntityVertexPair> entityMap,
                                IdGraph<KeyIndexableGraph> idGraph)
    throws Exception
  {
    String lowerKey = id;
    boolean containsKey;
    do
    {
      lowerKey = entityMap.lowerKey(lowerKey);
      containsKey = lowerKey != null && (lowerKey.endsWith("/") ? id.startsWith(lowerKey) : id.startsWith(lowerKey + '/'));

      if (containsKey && id.length() != lowerKey.length())
      {
        IdVertex src = entityMap.get(lowerKey).vertex;
        IdVertex dest = pair.vertex;
        buildAncestorScopeEdge(idGraph, src, dest);
      }
    }
    while (lowerKey != null && !containsKey);
  }

  /**
   * Climbs ord parents until one has a stored vertex and returns that vertex's id as an ord.
   * Returns empty when the chain runs out first.
   */
  private static Optional<BOrd> getClosestParentOrd(IdGraph<KeyIndexableGraph> idGraph, BOrd startOrd)
  {
    BOrd parentOrd = startOrd.getParent();

    // an ord without a parent that ends in the virtual suffix falls back to the ord without that suffix
    parentOrd = getParent(parentOrd, startOrd.toString());

    while (parentOrd != null)
    {
      String currentParentString = parentOrd.toString();
      IdVertex parentVertex = (IdVertex)idGraph.getVertex(currentParentString);
      if (parentVertex != null)
      {
        return Optional.ofNullable(BOrd.make(parentVertex.getId().toString()));
      }
      parentOrd = parentOrd.getParent();
      parentOrd = getParent(parentOrd, currentParentString);
    }
    return Optional.empty();
  }

  /**
   * Applies only when the ord has no parent. Example: "x|virtual:/" with no parent falls back to
   * "x".
   */
  private static BOrd getParent(BOrd parentOrd, String ordString)
  {
    if ((parentOrd == null) && ordString.endsWith(VIRTUAL_END))
    {
      parentOrd = BOrd.make(ordString.substring(0, ordString.length() - VIRTUAL_END.length()));
    }
    return parentOrd;
  }

  protected abstract Collection<IdVertex> getClosestDescOrds(IdGraph<KeyIndexableGraph> idGraph, IdVertex vertex);

  /**
   * This Map is used to ensure that common values for these tag are preserved.
   */
  private static final Map<String, BIDataValue> COMMON_NON_INFERRABLE_TAG_CONVERSIONS =
    Collections.singletonMap("n:ordInSession", BOrd.DEFAULT);

  private static final String VIRTUAL_END = "|virtual:/";
  /**
   * Label for hierarchy edges. These edges are excluded from relations on read and are followed
   * when removing vertices.
   */
  public static final String SCOPED_EDGE_LABEL = "scopedEdge";
  /**
   * Property key under which base vertices hold their ord string id. It is used to re-fetch
   * vertices and to rebuild entity ords.
   */
  protected static final String ID = "__id";

  /**
   * Thrown by doAddEntity when isConnected reports false.
   */
  static class NoGraphOpenException extends Exception
  {
    NoGraphOpenException(String msg)
    {
      super(msg);
    }
  }

  /**
   * Couples a batch entity with its vertex. The vertex stays null until the bulk transaction adds
   * it, and addEdges relies on that null to skip endpoints not yet written.
   */
  private static class EntityVertexPair
  {
    private final Entity entity;
    private IdVertex vertex;

    EntityVertexPair(Entity entity)
    {
      this.entity = entity;
    }
  }

}
