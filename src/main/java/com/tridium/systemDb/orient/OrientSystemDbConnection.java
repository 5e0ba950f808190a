package com.tridium.systemDb.orient;

import com.orientechnologies.orient.core.db.ODatabase;
import com.orientechnologies.orient.core.exception.OInvalidStorageEncryptionKeyException;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.sql.OCommandSQL;
import com.orientechnologies.orient.core.sql.query.OSQLSynchQuery;
import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Graph;
import com.tinkerpop.blueprints.KeyIndexableGraph;
import com.tinkerpop.blueprints.Vertex;
import com.tinkerpop.blueprints.impls.orient.OrientBaseGraph;
import com.tinkerpop.blueprints.impls.orient.OrientDynaElementIterable;
import com.tinkerpop.blueprints.impls.orient.OrientGraph;
import com.tinkerpop.blueprints.impls.orient.OrientGraphFactory;
import com.tinkerpop.blueprints.impls.orient.OrientVertex;
import com.tinkerpop.blueprints.util.wrappers.id.IdGraph;
import com.tinkerpop.blueprints.util.wrappers.id.IdVertex;
import com.tridium.graphSystemDb.GraphSystemDbConnection;
import com.tridium.systemDb.BSystemDb;
import com.tridium.systemDb.BSystemDbService;
import com.tridium.systemDb.orient.queryGeneration.OrientGeneratingVisitor;
import com.tridium.util.EscUtil;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.WeakHashMap;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.neql.NeqlQuery;
import javax.baja.sys.BObject;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableException;
import javax.baja.sys.Sys;
import javax.baja.tag.Entity;
import javax.baja.util.Lexicon;

/**
 * This class represents the connection to an Orient SystemDb.
 * <p>
 * It must be a privileged object because we are calling many OrientDb functions that
 * require privileged API access.
 *
 */
public class OrientSystemDbConnection extends GraphSystemDbConnection
{
  ///////////////////////////////////////////////////////////////////////////////////
  // Public API
  ///////////////////////////////////////////////////////////////////////////////////

  /**
   * Creates a new connection to the graph database using a distinct {@link OrientGraph} per connection.
   *
   * @param factory the graph factory to use to create the connection to the database.
   * @param cx The context to associate this SystemDb connection with.
   */
  OrientSystemDbConnection(OrientGraphFactory factory, Context cx)
  {
    this.factory = factory;
    this.cx = cx;
  }

  // Also override the add methods so that we only fail on inaccessible read permissions
  @Override
  @SuppressWarnings("override.param.invalid")
  protected final void doAddEntity(Entity entity) throws Exception
  {
    // The flag stays raised only for the duration of the add, and the finally block always resets
    // it. This means a failed add does not leave the hook failing later reads.
    if (permissionHook != null) {
      permissionHook.failOnInaccessibleRead = true;
    }
    try
    {
      super.doAddEntity(entity);
    }
    finally
    {
      if (permissionHook != null) {
        permissionHook.failOnInaccessibleRead = false;
      }
    }
  }

  @Override
  @SuppressWarnings("override.param.invalid")
  protected final void doAddEntities(Stream<Entity> entities) throws Exception
  {
    if (permissionHook != null) {
      permissionHook.failOnInaccessibleRead = true;
    }
    try
    {
      super.doAddEntities(entities);
    }
    finally
    {
      if (permissionHook != null) {
        permissionHook.failOnInaccessibleRead = false;
      }
    }
  }

  @Override
  protected void createEdgeLabelIfAbsent(String label)
  {
    try
    {
      OrientGraph oGraph = (OrientGraph) idGraph.getBaseGraph();
      if (oGraph.getEdgeType(label) == null)
      {
        // The label is checked again under a per-label lock on a separate graph instance. This
        // lets two connections racing on the same new label create the edge type only once.
        synchronized (getLockForEdgeLabel(label))
        {
          // Create a new graph instance to use for adding the edge type to ensure there is no concurrency issues
          IdGraph<KeyIndexableGraph> localGraph = makeGraph();
          OrientGraph localOrientGraph = (OrientGraph) localGraph.getBaseGraph();
          try
          {
            if (localOrientGraph.getEdgeType(label) == null)
            {
              // The database is made active on this thread first, because Orient keeps the active
              // database per thread. After the temporary graph is closed, oGraph is made active
              // again so that later calls do not run against the closed instance.
              localOrientGraph.makeActive(); // preset the thread's active database before the privileged action
              AccessController.doPrivileged((PrivilegedExceptionAction<Void>) ()-> {
                localOrientGraph.createEdgeType(label);
                return null;
              });
            }
          }
          finally
          {
            // Close the temporal graph.
            closeGraph(localOrientGraph);
            // Make the main graph active.
            oGraph.makeActive();
          }
        }
      }
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  private static Object getLockForEdgeLabel(String label)
  {
    return edgeLabelLocks.computeIfAbsent(label, v -> new Object());
  }

  /**
   * Weak keys let a lock be reclaimed once no caller still holds the label string. The
   * synchronized wrapper makes computeIfAbsent atomic across threads.
   */
  private static final Map<String, Object> edgeLabelLocks = Collections.synchronizedMap(new WeakHashMap<>());

  @Override
  protected final void closeGraph()
  {
    idGraph.shutdown();
    LOGGER.fine(() -> "Closed connection " + toString(idGraph));
  }

  private void closeGraph(Graph graph)
  {
    graph.shutdown();
    LOGGER.fine(() -> "Closed connection " + toString(graph));
  }

  Iterable<Vertex> getVerticesForQuery(OrdTarget scope, OrdQuery query) throws Exception
  {
    return getVertices(scope, query);
  }

  @Override
  protected final Iterable<Vertex> getVertices(OrdTarget scope, OrdQuery query) throws Exception
  {
    return AccessController.doPrivileged((PrivilegedExceptionAction<Iterable<Vertex>>) () -> executeQuery((NeqlQuery) query, scope, idGraph));
  }

  @Override
  protected void beginTransaction() throws Exception
  {
    // Explicitly begin a transaction on the graph.
    OrientBaseGraph graph = (OrientBaseGraph) getGraph().getBaseGraph();
    graph.begin();
  }

  @Override
  protected void endTransaction() throws Exception
  {
    // Explicitly commit the transaction.
    AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {
      OrientBaseGraph graph = (OrientBaseGraph) getGraph().getBaseGraph();
      graph.commit();
      return null;
    });
  }

  @Override
  protected void rollbackTransaction() throws Exception
  {
    // Explicitly roll back the transaction.
    OrientBaseGraph graph = (OrientBaseGraph) getGraph().getBaseGraph();
    graph.rollback();
  }

  private OrientGraph getConfiguredTxGraph()
  {
    final OrientGraph orientGraphTx;
    try
    {
      orientGraphTx = factory.getTx();
      // Transactions never start implicitly, and every operation must run inside one. This is why
      // the begin, commit and rollback methods here are called explicitly.
      orientGraphTx.setAutoStartTx(false);
      orientGraphTx.setRequireTransaction(true);
      return orientGraphTx;
    }
    catch (OInvalidStorageEncryptionKeyException e)
    {
      // A wrong storage encryption key is turned into a SecurityException with localized text, so
      // callers see an access failure rather than an Orient error.
      throw new SecurityException(
        Lexicon.make(OrientSystemDbConnection.class).getText("orientSystemDb.cannotDecrypt"), e);
    }
  }

  @Override
  protected final IdGraph<KeyIndexableGraph> getGraph() throws Exception
  {
    if (isConnected())
    {
      return idGraph;
    }
    try
    {
      idGraph = makeGraph();
    }
    catch (PrivilegedActionException e)
    {
      // The checked cause is unwrapped so that callers see the exception raised inside the
      // privileged action.
      throw e.getException();
    }
    // Every new connection makes sure the scopedEdge type exists before any scope edges are added.
    createEdgeLabelIfAbsent("scopedEdge");
    return idGraph;
  }

  /**
   * Create a new connection to an orient graph from this connection's graph factory.
   *
   */
  private IdGraph<KeyIndexableGraph> makeGraph() throws PrivilegedActionException
  {
    return AccessController.doPrivileged((PrivilegedExceptionAction<IdGraph<KeyIndexableGraph>>) () -> {
      final OrientGraph orientGraphTx = getConfiguredTxGraph();
      // Each new graph replaces the permission hook with one bound to this graph's raw database.
      // Any flags set on the old hook are therefore not carried over.
      permissionHook = new NiagaraPermissionOrientHook(orientGraphTx.getRawGraph(), cx);
      return new IdGraph<>(orientGraphTx);
    });
  }

  // Returns the String representation of the supplied graph, in particular if it wraps
  // an Orient database it will return the String representation of that database.
  private static String toString(Graph graph)
  {
    ODatabase<?> db = null;
    if (graph instanceof IdGraph)
    {
      OrientGraph base = (OrientGraph) ((IdGraph<?>) graph).getBaseGraph();
      db = base.getRawGraph();
    }
    else if (graph instanceof OrientGraph)
    {
      db = ((OrientGraph) graph).getRawGraph();
    }
    if (db != null)
    {
      return db.toString();
    }
    return graph.toString();
  }

  @Override
  protected boolean isConnected()
  {
    return idGraph != null;
  }

  ///////////////////////////////////////////////////////////////////////////////////
  // Helpers
  ///////////////////////////////////////////////////////////////////////////////////

  private Iterable<Vertex> executeQuery(NeqlQuery query, OrdTarget scope, IdGraph<KeyIndexableGraph> idGraph) throws Exception
  {
    ORID scopeId = null;
    BObject base = null;
    // A scope is applied only when its target is not the system database itself and it has a base.
    // Otherwise the query runs with no scope id and no base object.
    if (scope != null && !(scope.get() instanceof BSystemDb) && scope.getBase() != null)
    {
      BOrd scopeOrd = BSystemDb.toSystemDbOrd((Entity) scope.get());
      scopeId = getBaseRecord(scopeOrd, idGraph).orElse(null);
      OrdTarget temp = scope.getBaseOrdTarget();
      base = temp != null ? temp.get() : null;
    }

    OrientGeneratingVisitor visitor = OrientGeneratingVisitor.makeVisitor(scopeId, base, query, cx);

    OrientBaseGraph graph = (OrientBaseGraph) idGraph.getBaseGraph();

    @SuppressWarnings("rawtypes")
    OSQLSynchQuery oQuery = new OSQLSynchQuery(visitor.getTranslation());
    Map<String, String> parameters = visitor.getParameters();
    return AccessController.doPrivileged((PrivilegedAction<Iterable<Vertex>>) () -> (Iterable<Vertex>) graph.command(oQuery).execute(parameters));
  }

  private static Optional<ORID> getBaseRecord(BOrd ord, IdGraph<KeyIndexableGraph> idGraph)
    throws LocalizableException
  {
    String ordString = ord.relativizeToSession().toString();
    IdVertex v = (IdVertex) idGraph.getVertex(ordString);
    if (v == null || v.getBaseVertex() == null)
    {
      // A scope ord that has no vertex is an error rather than an unscoped query.
      throw new LocalizableException("orientSystemDb", "orientSystemDb.OrdNotFound", new Object[] { ordString });
    }
    else
    {
      return Optional.ofNullable((ORID) v.getBaseVertex().getId());
    }
  }

  @Override
  @SuppressWarnings("override.param.invalid")
  protected void doRemoveEntity(Entity entity) throws Exception
  {
    try
    {
      // Read checks are suspended only while removal runs, so that entities the caller cannot read
      // can still be matched for deletion. The finally block always restores them.
      if (permissionHook != null) {
        permissionHook.skipReadPermissionCheck = true;
      }
      super.doRemoveEntity((entity));
    }
    finally
    {
      if (permissionHook != null) {
        permissionHook.skipReadPermissionCheck = false;
      }
    }
  }

  @Override
  @SuppressWarnings("override.param.invalid")
  protected int doRemoveEntities(OrdTarget scope, OrdQuery query) throws Exception
  {
    int numRemoved;
    try
    {
      if (permissionHook != null) {
        permissionHook.skipReadPermissionCheck = true;
      }
      numRemoved = super.doRemoveEntities(scope, query);
    }
    finally
    {
      if (permissionHook != null) {
        permissionHook.skipReadPermissionCheck = false;
      }
    }
    return numRemoved;
  }

  @Override
  protected int doRemoveStationEntities(String... stationNames) throws Exception
  {
    Objects.requireNonNull(stationNames);

    final List<String> validStationNames = new LinkedList<>();
    // The n:station values are surrounded with [] symbols, so we utilize a StringJoiner
    // with the matching delimiter and bookends to piece together the clause.

    StringJoiner sj = new StringJoiner(",", "[", "]");
    // With no valid names, toString returns "" instead of "[]". The length check below relies on
    // this to detect the empty case.
    sj.setEmptyValue("");


    for (String stationName : stationNames) {
      // Null and empty names are dropped, and each one that is kept adds one "?" placeholder. For
      // example, {"s1", "", "s2"} produces "[?,?]" with two parameters.
      if (stationName != null && !stationName.isEmpty()) {
        sj.add("?");
        validStationNames.add(stationName);
      }
    }

    //querying with an empty set is invalid, skip query evaluation.
    if (sj.length() == 0) {
      // No query is run and nothing is removed, since an IN over an empty list is not valid for
      // the query.
      return 0;
    }

    final String deleteQuery = DELETE_STATION_QUERY_PREFIX + sj;  // Builds a prepared statement with one placeholder per valid station name.
    return (int) executeTransaction(deleteQuery, validStationNames.toArray(EMPTY_STRING_ARRAY));
  }

  private Object executeTransaction(String query, String... stationNames) throws Exception
  {
    try
    {
      beginTransaction();

      // This convenience method is used for executing non-paginated multi-step operations
      // within the context of a transaction.
      Object returnObject = executeQuery(query, stationNames);
      endTransaction();
      return returnObject;
    }
    catch (Exception e)
    {
      rollbackTransaction();
      throw e;
    }
  }

  @Override
  protected int doRemoveAllEntities() throws Exception
  {
    // The count is taken before the rebuild. It is what the method reports, rather than a count of
    // records actually deleted.
    int numRemoved = (int) ((OrientBaseGraph) getGraph().getBaseGraph()).countVertices();

    AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
      BOrientSystemDb orientSystemDb = (BOrientSystemDb)((BSystemDbService)Sys.getService(BSystemDbService.TYPE)).getSystemDatabase();
      try
      {
        factory = orientSystemDb.deleteAndRebuildDatabase();
        // The graph is cleared so that getGraph() reconnects through the new factory instead of
        // returning the graph of the deleted database.
        idGraph = null;
        getGraph(); // Force the connection of the graph...
      }
      catch (Exception e)
      {
        // Report any failure of the rebuild as a BajaRuntimeException.
        throw new BajaRuntimeException(e);
      }
      return null;
    });

    return numRemoved;
  }

  private Object executeQuery(String query, String... stationNames) throws Exception
  {
    // Execute the statement
    OCommandSQL preparedQuery = new OCommandSQL(query);
    OrientBaseGraph graph = (OrientBaseGraph) getGraph().getBaseGraph();
    return AccessController.doPrivileged((PrivilegedAction<Object>) () -> graph.command(preparedQuery).execute((Object[]) stationNames));

  }

  @Override
  @SuppressWarnings("unchecked")
  protected Collection<IdVertex> getClosestDescOrds(IdGraph<KeyIndexableGraph> idGraph,
    IdVertex srcVertex)
  {
    String srcOrdStr = srcVertex.getId().toString();
    // split() drops a trailing empty token, so a trailing slash does not change the level
    int parentLevel = srcOrdStr.split("/").length - 1;
    String regexpQuery = "SELECT FROM V WHERE __id MATCHES :idPattern";
    String idPattern;
    if (srcOrdStr.endsWith("/"))
    {
      // The ord string may contain regex metacharacters, so it is quoted before it is used as a
      // literal pattern prefix.
      idPattern = "^" + Pattern.quote(srcOrdStr) + ".*";
    }
    else
    {
      //To support the lightweight relationship build for the ancestor to descendant path. We need to guaranty that
      //if the ancestor ord (src) is the completely match part of the Str. We need to explicitly state the missing slash.
      //Otherwise, inapropriated connections could be build for node having the same "prefix"
      idPattern = "^" + Pattern.quote(srcOrdStr) + "/.*";
    }
    final Map<String, String> queryParameters = Collections.singletonMap("idPattern", idPattern);

    OCommandSQL filterQuery = new OCommandSQL(regexpQuery);
    final OrientBaseGraph graph = (OrientBaseGraph) idGraph.getBaseGraph();
    Map<String, IdVertex> cache = new HashMap<>();
    //close the stream via a try with ressource.
    OrientDynaElementIterable closeableIterable = AccessController.doPrivileged((PrivilegedAction<OrientDynaElementIterable>) () -> (OrientDynaElementIterable) graph.command(filterQuery).execute(queryParameters) );
    try (closeableIterable) {
      for (Object objVertex : closeableIterable) {
        OrientVertex tempVertex = (OrientVertex) objVertex;
        OrientVertex destVertex = tempVertex;
        String destId = destVertex.getProperty("__id").toString();
        String tempId = destId;
        // Vertices already cached are skipped, and so is the source itself, which is the only
        // match that is not longer than the source string.
        if (cache.get(destId) == null && destId.length() > srcOrdStr.length())
        {
          boolean alreadyConnected = false;
          int currentLevel = tempId.split("/").length - 1;
          // This walks up the incoming scopedEdge chain until it reaches the parent's level. The
          // topmost vertex that is still below the parent becomes the candidate that gets linked
          // to the source.
          while (currentLevel > parentLevel)
          {
            Iterator<Edge> parentEdge = tempVertex.getEdges(Direction.IN, "scopedEdge").iterator();
            if (parentEdge.hasNext())
            {
              final Edge currentEdge = parentEdge.next();
              tempVertex = (OrientVertex) currentEdge.getVertex(Direction.OUT);
              tempId = tempVertex.getProperty("__id").toString();
              currentLevel = tempId.split("/").length - 1;
              // This becomes true only when the walk reaches a vertex at exactly the parent level,
              // meaning the chain already hangs under some vertex at that level.
              alreadyConnected = currentLevel == parentLevel;
            }
            else
            {
              // A vertex with no incoming scope edge ends the walk. The last vertex reached below
              // the parent level is then cached as unconnected.
              currentLevel = -1;  //exit the loop. Might be worth to raise an exception because it means something is wrong.
            }
            if (currentLevel > parentLevel)
            {  //store the item as we can remove soon an edge.
              destVertex = tempVertex;
              destId = tempId;
            }

          }

          if (alreadyConnected)
          {
            // This leaves the whole loop rather than just this vertex. Once one result is found
            // already connected, later results are neither examined nor cached.
            break;
          }
          else
          {
            //looks like this cast is causing potential problem. As we force the cast of the base graph
            cache.put(destId, (IdVertex) ((IdGraph) idGraph).getVertex(destVertex.getProperty("__id")));
          }
        }
      }
    }
    return cache.values();
  }

  @Override
  protected void buildAncestorScopeEdge(IdGraph<KeyIndexableGraph> idGraph, IdVertex src, IdVertex dest)
  {
    Objects.requireNonNull(src, "target vertex is required. It can't be null");
    final Iterable<Edge> descendingScopeEdges = src.getEdges(Direction.OUT, "scopedEdge");
    String idString = dest.getId().toString();
    updateScope(StreamSupport.stream(descendingScopeEdges.spliterator(), false), idString, idGraph, dest, Direction.OUT);
    final Iterator<Edge> childEdges = dest.getEdges(Direction.IN, "scopedEdge").iterator();
    // The direct lightweight edge is added only when dest has no incoming scope edge yet, so each
    // vertex keeps at most one parent created here.
    if (!childEdges.hasNext())
    {
      buildLightweightEdge(idGraph, src, dest);
    }
  }

  @Override
  @SuppressWarnings(value = "unchecked")
  protected void buildLightweightEdge(IdGraph<KeyIndexableGraph> idGraph, IdVertex source, IdVertex destination) {
    Objects.requireNonNull(idGraph, "A graph is required. It can't be null");
    Objects.requireNonNull(source, "A source is required. It can't be null");
    Objects.requireNonNull(destination, "A destination is required. It can't be null");
    final OrientGraph oGraph = (OrientGraph) idGraph.getBaseGraph();
    try
    {
      //Making the edge lightweight and labeled
      oGraph.setUseLightweightEdges(true);
      oGraph.addEdge(null, source.getBaseVertex(), destination.getBaseVertex(), "scopedEdge");
    }
    finally
    {
      //we need to restore the state of useLightWeight
      oGraph.setUseLightweightEdges(false);
    }
  }

  Entity vertexToLightweightEntity(Vertex vertex, BOrd entityOrd, boolean includeRelations)
  {
    return vertexToBasicEntity(vertex, Optional.of(entityOrd), includeRelations);
  }

  @Override
  protected final String escapeToGraphForm(String unescapedName)
  {
    return escapeToOrientForm(unescapedName);
  }

  public static String escapeToOrientForm(String unescapedName)
  {
    return orientEsc.escape(unescapedName);
  }

  @Override
  protected final String unescapeFromGraphForm(String escapedName)
  {
    return unescapeFromOrientForm(escapedName);
  }

  public static String unescapeFromOrientForm(String escapedName)
  {
    return orientEsc.unescape(escapedName);
  }

  private void updateScope(Stream<Edge> scopeEdges, String idString, IdGraph<KeyIndexableGraph> idGraph, IdVertex src, Direction direction)
  {
    // A trailing slash is appended so that a sibling sharing a prefix is not treated as a
    // descendant. For example, "a/b" checks for "a/b/", which excludes "a/bc".
    String idStringToCheck = idString.endsWith("/") ? idString : idString + '/';
    scopeEdges.forEach(edge -> {
      IdVertex parentVertex = (IdVertex) edge.getVertex(direction.opposite());
      String descIdString = parentVertex.getId().toString();
      // An edge whose far end has the same id length as the new vertex is left alone. Only true
      // descendants are re-parented, by linking them to src and dropping the old edge.
      if (descIdString.length() != idString.length() && descIdString.startsWith(idStringToCheck))
      {
        buildLightweightEdge(idGraph, src, parentVertex);
        idGraph.removeEdge(edge);
      }
    });
  }

  ///////////////////////////////////////////////////////////////////////////////////
  // Attributes
  ///////////////////////////////////////////////////////////////////////////////////

  private static class OrientEsc extends EscUtil
  {
    /**
     * Only ASCII characters are looked up in the map; any code point at or above 128 is treated as
     * neither a start nor a part character.
     */
    @Override public boolean isStart(int c) { return c < 128 && (orientCharMap[c] & 2) != 0; }
    @Override public boolean isPart(int c)  { return c < 128 && (orientCharMap[c] & 4)  != 0; }

    @Override
    protected char getEscChar() {return ESCAPE_CHAR;}

    @Override
    protected byte[] getCharMap()
    {
      return orientCharMap;
    }

    private static final char ESCAPE_CHAR = '_';
    private static final byte[] orientCharMap;

    static
    {
      orientCharMap = charMap.clone();
      // The escape character is cleared from the map, so a literal '_' in a name is itself
      // escaped. This keeps unescape reversible.
      orientCharMap[ESCAPE_CHAR] = 0; // escape the escape char
    }
  }

  private static final OrientEsc orientEsc = new OrientEsc();

  /**
   * The field name is escaped the same way stored names are, so the query matches the stored
   * property.
   */
  private static final String DELETE_STATION_QUERY_PREFIX = "DELETE VERTEX V WHERE " + escapeToOrientForm("n:station")
    + " IN ";
  private static final String[] EMPTY_STRING_ARRAY = new String[0];


  private OrientGraphFactory factory;
  private IdGraph<KeyIndexableGraph> idGraph;
  final Context cx;
  NiagaraPermissionOrientHook permissionHook;

}
