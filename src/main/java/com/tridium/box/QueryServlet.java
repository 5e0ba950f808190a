/*
 * Serves history and table query results over HTTP. A GET on a /data/ path resolves the ord in the
 * path, reads paging, filter and sort parameters, and writes each matching record as a JSON
 * document on its own line. A POST on /source/ or /lastTime/ returns a small JSON object holding
 * either a history's source component ord or its last recorded timestamp. Queries that can already
 * be read in the requested order are streamed straight from a cursor; the rest go through a sorted
 * set that keeps only the first offset+limit records. Subscribe requests change a pollable
 * source's subscription count and record the change in a per-session map, which
 * onHttpSessionDestroyed reverses when the session ends.
 */
package com.tridium.box;

import com.tridium.box.json.BsonDecoderPlugin;
import com.tridium.box.json.BsonEncoderPlugin;
import com.tridium.bql.filter.BFilterSet;
import com.tridium.history.BHistory;
import com.tridium.history.BHistoryDeltaQuery;
import com.tridium.history.BHistoryTimeQuery;
import com.tridium.history.db.BLocalHistoryDatabase;
import com.tridium.history.util.HistoryUtil;
import com.tridium.json.JSONWriter;
import com.tridium.web.RestUtil;
import com.tridium.web.WebUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.baja.collection.BITable;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.BIPollableHistorySource;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.io.ValueDocEncoder;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.security.PermissionException;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInterface;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.web.CsrfUtil;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Provides information from BoxWebService Histories to the browser
 *
 */
public final class QueryServlet extends HttpServlet implements BoxWsHttpSessionListener.IHttpSessionDestroyListener
{
  /**
   * Registers with the session listener so that onHttpSessionDestroyed can undo the subscription
   * counts a session added; super.init runs first so the servlet config is in place.
   */
  @Override
  public void init(ServletConfig config) throws ServletException
  {
    super.init(config);

    BoxWsHttpSessionListener.addDestroyListener(this);
  }

  /**
   * Unregisters from the session listener, so sessions destroyed after the servlet is taken down
   * no longer call back into it.
   */
  @Override
  public void destroy()
  {
    BoxWsHttpSessionListener.removeDestroyListener(this);
  }

  /**
   * Answers /data/<ord> with newline-separated JSON records. It reads the parameters offset
   * (default 0), limit (default -1, no limit), filter (an escaped BSON BFilterSet), sortColumn and
   * descending. Any exception is logged and turned into a 400 response by WebUtil.
   */
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    resp.setHeader("transfer-encoding", "chunked");
    resp.setContentType("text/plain;charset=utf-8");
    Context cx = null;
    Writer writer = getWriter(resp);

    try
    {
      cx = (Context) req.getAttribute("niagara.context");

      RestUtil util = new RestUtil(req, resp);
      util.respondNoCache();

      if (util.matches(DATA_PATTERN))
      {
        // The ord segment of the path is slot-path escaped. It is unescaped, made relative to the
        // session and normalized, and an empty result gets 404 instead of a query.
        BOrd ord = BOrd.make(SlotPath.unescape(util.get(ORD_INDEX))).relativizeToSession().normalize();
        if (ord == BOrd.NULL || ord.toString().equals(""))
        {
          resp.sendError(HttpServletResponse.SC_NOT_FOUND);
          return;
        }

        int offset = 0;
        int limit = -1;
        BFilterSet filterSet = null;
        boolean descending = false;

        String descendingParameter = req.getParameter("descending");
        String sortColumnParam = req.getParameter("sortColumn");
        String offsetParam = req.getParameter("offset");
        String limitParam = req.getParameter("limit");
        String filterParam = req.getParameter("filter");

        if (offsetParam != null)
        {
          // A non-numeric offset or limit throws NumberFormatException, which the catch below
          // turns into a 400 response.
          offset = Integer.parseInt(offsetParam);
        }

        if (limitParam != null)
        {
          limit = Integer.parseInt(limitParam);
        }

        if (filterParam != null)
        {
          // A decoded value that is not a BFilterSet fails this cast and likewise ends in a 400
          // response.
          filterSet = (BFilterSet) BsonDecoderPlugin.unmarshal(SlotPath.unescape(filterParam));
        }

        if (descendingParameter != null)
        {
          // Boolean.parseBoolean gives true only for "true" in any letter case, so any other value
          // keeps ascending order.
          descending = Boolean.parseBoolean(descendingParameter);
        }

        encodeQueryData(ord, filterSet, offset, limit, sortColumnParam, descending, writer, cx);
      }
      else
      {
        resp.sendError(HttpServletResponse.SC_NOT_FOUND);
      }
    }
    catch (Exception e)
    {
      LOG.log(Level.SEVERE, "ServletException", e);
      WebUtil.sendSafeErrorToUser(resp, HttpServletResponse.SC_BAD_REQUEST, e, cx);
    }
    finally
    {
      // Runs after normal output, after sendError and after an error response alike, so the
      // chunked response is always flushed and closed.
      writer.flush();
      writer.close();
    }
  }

  /**
   * Answers /source/<ord> and /lastTime/<ord> with a JSON object. Each branch verifies the CSRF
   * token before it resolves the ord.
   */
  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    resp.setContentType("application/json; charset=utf-8");
    Context cx = null;
    Writer writer = getWriter(resp);

    try
    {
      cx = (Context) req.getAttribute("niagara.context");

      RestUtil util = new RestUtil(req, resp);
      util.respondNoCache();

      if (util.matches(SOURCE_PATTERN))
      {
        // Verify the CSRF token so the POST comes from the
        // same origin as the page that issued it.
        CsrfUtil.verifyCsrfToken(req);

        BOrd ord = BOrd.make(SlotPath.unescape(util.get(ORD_INDEX))).relativizeToSession().normalize();
        String subscribeParam = req.getParameter("subscribe");
        // A missing subscribe parameter means subscribe; only an explicit value other than "true"
        // unsubscribes.
        boolean subscribe = (subscribeParam == null ? true : Boolean.parseBoolean(subscribeParam));

        JSONWriter json = new JSONWriter(writer);
        json.object();

        // When no source ord is found, the key is left out and the body is an empty object {}.
        String sourceOrd = getSourceHistoryForSubscription(ord.toString(), subscribe, req.getSession(), cx);
        if (sourceOrd != null)
        {
          json.key("sourceOrd").value(sourceOrd);
        }

        json.endObject();

      }
      else if (util.matches(LAST_TIME_PATTERN))
      {
        // Verify the CSRF token so the POST comes from the
        // same origin as the page that issued it.
        CsrfUtil.verifyCsrfToken(req);

        BOrd ord = BOrd.make(SlotPath.unescape(util.get(ORD_INDEX))).relativizeToSession().normalize();
        // BAbsTime.DEFAULT is sent when the ord does not resolve to a BHistory.
        BAbsTime lastTimestamp = BAbsTime.DEFAULT;

        BObject object = ord.get(null, cx);
        if (object instanceof BHistory)
        {
          BHistory history = (BHistory) object;
          // A local history database is opened for this request, and try-with-resources closes its
          // connection once the last timestamp has been read.
          BLocalHistoryDatabase db = new BLocalHistoryDatabase((BHistoryService) null);
          try (HistoryDatabaseConnection conn = db.getDbConnection(cx))
          {
            lastTimestamp = conn.getLastTimestamp(history);
          }
        }

        JSONWriter json = new JSONWriter(writer);
        json.object();
        json.key("lastTime").value(lastTimestamp.encodeToString());
        json.endObject();
      }

    }
    catch (Exception e)
    {
      LOG.log(Level.SEVERE, "ServletException", e);
      WebUtil.sendSafeErrorToUser(resp, HttpServletResponse.SC_BAD_REQUEST, e, cx);
    }
    finally
    {
      writer.flush();
      writer.close();
    }
  }

  /**
   * Resolves the ord, throws PermissionException unless the target is readable, then chooses
   * streaming or sorting. For example, a history sorted by "value" goes to encodeSortedResults. A
   * descending delta query with no sort column goes to encodeResults with a null sort, so it is
   * read in cursor order.
   */
  private void encodeQueryData(BOrd ord, BFilterSet filterSet, int offset, int limit, String sortColumnName,
    boolean descending, Writer writer, Context cx)
    throws Exception
  {
    OrdTarget target = ord.resolve(null, cx);
    if (!target.canRead())
    {
      throw new PermissionException();
    }

    BObject queryObject = target.get();

    // Stays false when there is no filter or none of its filters is active, so the loops can skip
    // calling accept.
    boolean filterActive = (filterSet != null && filterSet.anyActive());

    if (isEfficientQuery(queryObject, sortColumnName, descending))
    {
      encodeResults(writer, filterSet, offset, limit, sortColumnName, descending, cx, queryObject, filterActive);
    }
    else
    {
      if (sortColumnName != null)
      {
        encodeSortedResults(filterSet, offset, limit, sortColumnName, descending, writer, cx, queryObject,
          filterActive);
      }
      else
      {
        encodeResults(writer, filterSet, offset, limit, null, descending, cx, queryObject, filterActive);
      }
    }
  }

  /**
   * Reads the whole cursor and keeps the records that pass the filter in a TreeSet ordered by
   * ComplexComparator, then writes the requested page. Each record is stored as a newCopy(true)
   * copy, so the set holds its own objects rather than the ones the cursor returns.
   */
  private void encodeSortedResults(BFilterSet filterSet, int offset, int limit, String sortColumnName,
    boolean descending, Writer writer, Context cx, BObject queryObject, boolean filterActive)
    throws Exception
  {
    int skipped = 0;
    int writtenRecords = 0;
    int keepAmount = -1;

    // Set only when offset and limit are both non-negative. For example, offset 20 and limit 10
    // keep at most 30 records, and pollLast drops whichever record sorts last once that size is
    // passed.
    if ((offset > -1) && (limit > -1))
    {
      keepAmount = offset + limit;
    }

    TreeSet<BComplex> set = new TreeSet<>(new ComplexComparator<BComplex>(sortColumnName, descending));
    try (Cursor<? extends BComplex> queryCursor = retrieveQueryResults(queryObject, sortColumnName,
      descending, cx))
    {
      while (queryCursor.next())
      {
        BComplex complex = queryCursor.get();

        if (!filterActive || filterSet.accept(complex))
        {
          set.add(((BComplex) complex.newCopy(true)));

          if (keepAmount != -1 && set.size() > keepAmount)
          {
            set.pollLast();
          }
        }
      }
    }

    boolean first = true;
    // The first offset entries are skipped and the rest are written. Because the set holds at most
    // offset+limit records, at most limit are written, and every entry after offset is written
    // when limit is -1.
    for (BComplex complex : set)
    {
      if (offset > skipped)
      {
        skipped++;
        continue;
      }

      JSONWriter json = new JSONWriter(writer);
      if (!first)
      {
        writer.append("\n");
      }
      first = false;

      encodeQueryRecord(json, complex, cx);
      writtenRecords++;
    }
    encodeLastPageNumberWhenNeeded(writer, offset, limit, skipped, writtenRecords);
  }

  private void encodeLastPageNumberWhenNeeded(Writer writer, int offset, int limit, int skipped,
    int writtenRecords)
  {
    // When a page past the end returns nothing, the client is told the last page that has data.
    // For example, 25 matching records with limit 10 give record index 24, so page 24/10+1 = 3. If
    // limit is not positive there are no pages, so nothing is sent.
    if (writtenRecords == 0 && offset > 0 && limit > 0)
    {
      // When the page lies past the end, skipped equals the number of matching records. It is
      // lowered by one to give the last record's index, and 0 stays 0, so zero matches report page
      // 1.
      int lastRecord = skipped;
      if (lastRecord > 0)
        lastRecord--;
      long lastPage = (lastRecord / limit) + 1;
      encodeLastPageNumber(writer, lastPage);
    }
  }

  /**
   * Writes the single object {"lastPage": n} where the records would have gone.
   */
  private void encodeLastPageNumber(Writer writer, long lastPage)
  {
    JSONWriter json = new JSONWriter(writer);
    json.object();
    json.key("lastPage");
    json.value(lastPage);
    json.endObject();

    if (LOG.isLoggable(Level.FINE))
    {
      LOG.log(Level.FINE, "no results found, sending last page number: " + lastPage);
    }
  }

  /**
   * Streams records in cursor order. The filter runs before offset, so offset counts matching
   * records only, and the loop stops reading the cursor as soon as limit records are written. A
   * null record passes the filter check.
   */
  private void encodeResults(Writer writer, BFilterSet filterSet, int offset, int limit, String sortColumnName,
    boolean descending, Context cx, BObject queryObject, boolean filterActive) throws Exception
  {
    int writtenRecords = 0;
    int skipped = 0;

    try (Cursor<? extends BComplex> queryCursor = retrieveQueryResults(queryObject, sortColumnName,
      descending, cx))
    {
      boolean first = true;
      // A limit of 0 ends the loop at once, so nothing is written.
      while (queryCursor.next() && (limit == -1 || writtenRecords < limit))
      {
        BComplex record = (BComplex) queryCursor.get();
        if (filterActive && record != null && !filterSet.accept(record))
        {
          continue;
        }

        if (offset > skipped)
        {
          skipped++;
          continue;
        }
        JSONWriter json = new JSONWriter(writer);
        if (!first)
        {
          writer.append("\n");
        }
        first = false;
        writtenRecords++;
        encodeQueryRecord(json, record, cx);
      }
    }
    encodeLastPageNumberWhenNeeded(writer, offset, limit, skipped, writtenRecords);
  }

  /**
   * Orders records by the sort column and breaks ties with the timestamp property. A remaining tie
   * returns 1 instead of 0, so the TreeSet keeps records whose keys are equal. The descending flag
   * negates the final result.
   */
  private class ComplexComparator<T extends BComplex> implements Comparator<T>
  {
    private String sortColumnName;
    private boolean descending;

    ComplexComparator(String sortColumnName, boolean descending)
    {
      this.sortColumnName = sortColumnName;
      this.descending = descending;
    }

    @Override
    public int compare(BComplex c1, BComplex c2)
    {
      if (c1 == c2)
      {
        return 0;
      }

      int result = compareProperty(c1, c2, sortColumnName);

      // If we are comparing non-timestamps and the results are equal
      // try to come up with some way to tie break
      if (result == 0 && !"timestamp".equals(sortColumnName))
      {
        result = compareProperty(c1, c2, "timestamp");
      }

      // Still tied: never report equality so the sorted set keeps both records
      if (result == 0)
      {
        result = 1;
      }

      if (descending)
      {
        result *= -1;
      }
      return result;
    }
  }

  /**
   * Compares the two values directly when both are Comparable. If either one is missing, the
   * present value sorts after the missing one; for example, a value missing only on c1 gives -1.
   * Otherwise the values' toString forms are compared.
   */
  private int compareProperty(BComplex c1, BComplex c2, String propertyName)
  {
    BObject o1 = c1.get(propertyName);
    BObject o2 = c2.get(propertyName);
    Comparable comparable1;
    Comparable comparable2;
    if (o1 instanceof Comparable && o2 instanceof Comparable)
    {
      comparable1 = (Comparable) o1;
      comparable2 = (Comparable) o2;
    }
    else
    {
      if (o1 == null || o2 == null)
      {
        if (o1 != null)
        {
          return 1;
        }
        else if (o2 != null)
        {
          return -1;
        }
        else
        {
          return 0;
        }
      }
      // Text comparison orders by characters, so "10" sorts before "9".
      comparable1 = o1.toString();
      comparable2 = o2.toString();
    }
    return comparable1.compareTo(comparable2);
  }

  /**
   * Encodes a BValue into the given JSONWriter through the BSON display encoder and then closes
   * the encoder. Any other type throws, which doGet turns into a 400 response.
   */
  private void encodeQueryRecord(JSONWriter json, Object record, Context cx) throws Exception
  {
    if (record instanceof BValue)
    {
      ValueDocEncoder encoder = new BsonEncoderPlugin.DisplayEncoder(new BsonEncoderPlugin(json), cx);
      encoder.encode((BValue) record);
      encoder.close();
    }
    else
    {
      throw new Exception("Unsupported class in encodeQueryRecord: " + record.getClass());
    }
  }

  /**
   * True when the source can give records in the requested order by itself: there is no sort or a
   * timestamp sort, and the object is a history or time query in either direction, or a delta
   * query in ascending order.
   */
  private boolean isEfficientQuery(BObject object, String sortColumnName, boolean descending)
  {
    if (sortColumnName != null && !"timestamp".equals(sortColumnName))
    {
      return false;
    }
    if (object instanceof BIHistory || object instanceof BHistoryTimeQuery)
    {
      return true;
    }
    else
    {
      // delta queries can only be streamed directly in ascending order
      if (object instanceof BHistoryDeltaQuery && !descending)
      {
        return true;
      }
      else
      {
        return false;
      }
    }
  }

  /**
   * timestampDescending is set only for a "timestamp" sort that is descending. Histories are
   * scanned through a local database in that direction, and a time query is rebuilt with the same
   * history and range but a descending flag. Delta queries and tables return their own cursor
   * order, and any other type throws.
   */
  private Cursor<? extends BComplex> retrieveQueryResults(BObject queryObject,
    String sortColumnName, boolean descending, Context cx)
    throws Exception
  {
    boolean timestampDescending = "timestamp".equals(sortColumnName) && descending;
    if (queryObject instanceof BIHistory)
    {
      BLocalHistoryDatabase db = new BLocalHistoryDatabase((BHistoryService) null);
      try (HistoryDatabaseConnection conn = db.getDbConnection(cx))
      {
        return conn.scan((BIHistory) queryObject, timestampDescending);
      }

    }
    if (queryObject instanceof BHistoryTimeQuery)
    {
      BHistoryTimeQuery timeQuery = (BHistoryTimeQuery) queryObject;
      if (timestampDescending)
      {
        BHistoryTimeQuery descendingTimeQuery = new BHistoryTimeQuery(timeQuery.getHistory(),
          timeQuery.getStartTime(), timeQuery.getEndTime(), true);
        return descendingTimeQuery.cursor();
      }
      return timeQuery.cursor();
    }

    if (queryObject instanceof BHistoryDeltaQuery)
    {
      return ((BHistoryDeltaQuery) queryObject).cursor();
    }

    if (queryObject instanceof BITable)
    {
      BITable<BComplex> table = (BITable) queryObject;
      return table.cursor();
    }

    throw new Exception("QueryServlet not available for type " + queryObject.getType());
  }

  /**
   * Returns null for an empty ord, an unreadable target, a non-history, a history with no source
   * component, or a source with no slot path ord. Subscription counts change only when a source
   * component is found.
   */
  public String getSourceHistoryForSubscription(String stringOrd, boolean subscribe, HttpSession session, Context cx)
  {
    if (stringOrd.equals(""))
    {
      return null;
    }
    BOrd ord = BOrd.make(stringOrd);
    OrdTarget target = ord.resolve(null, cx);
    if (!target.canRead())
    {
      return null;
    }
    BObject object = target.get();
    if (object instanceof BHistory)
    {
      BHistory history = (BHistory) object;

      BComponent source = HistoryUtil.getSourceComponent(history, cx);

      if (source != null)
      {
        // Keep the source component's subscription count in step
        // with the subscriptions for this history

        updateHistorySubscriptionCount(history, source, session, subscribe);

        BOrd sourceOrd = source.getSlotPathOrd();
        if (sourceOrd != null)
        {
          return sourceOrd.toString();
        }
      }
    }
    return null;
  }

  /**
   * Update the history subscription counts on the source history
   * related to all of the subscriptions for the given history
   */
  private void updateHistorySubscriptionCount(BIHistory history, BComponent source, HttpSession session,
    boolean subscribe)
  {
    if (source instanceof BIPollableHistorySource)
    {
      BIPollableHistorySource pollableSource = (BIPollableHistorySource) source;
      // The source's own count moves by one right away, before the session's record is updated
      // below.
      pollableSource.updateHistorySubscriptionCount(subscribe ? 1 : -1);

      int counterDelta;
      Map<BInterface, HistoryUtil.HistorySourceSubscriptionCount> map;
      // Locking on the session means concurrent requests cannot each create and store their own
      // map. The ConcurrentHashMap then lets the counter update run outside the lock.
      synchronized (session)
      {
        // The session keeps the pollable history source subscription counts
        // so they can be released when the session is destroyed
        map = (Map<BInterface, HistoryUtil.HistorySourceSubscriptionCount>) session
          .getAttribute(POLLABLE_MAP_NAME);
        if (map == null)
        {
          map = new ConcurrentHashMap<>();
          session.setAttribute(POLLABLE_MAP_NAME, map);
        }
        counterDelta = (subscribe ? 1 : -1);
      }
      // The same delta is handed to HistoryUtil together with the session's map, so the session
      // records what was applied to the source.
      HistoryUtil.updateSubscriptionCounter(history, source, counterDelta, map);
    }
  }

  /**
   * Release the pollable history source subscriptions held by the destroyed session
   */
  @Override
  public void onHttpSessionDestroyed(HttpSession session)
  {
    Map<BInterface, HistoryUtil.HistorySourceSubscriptionCount> map =
      (Map<BInterface, HistoryUtil.HistorySourceSubscriptionCount>) session.getAttribute(POLLABLE_MAP_NAME);
    if (map != null)
    {
      map.forEach((history, info) ->
      {
        BComponent source = info.getHistorySource();
        if (source instanceof BIPollableHistorySource)
        {
          BIPollableHistorySource pollableSource = (BIPollableHistorySource) source;
          // Subtracts each recorded count, so each source loses what this session added. The
          // attribute is removed afterwards, so a second call finds nothing to release.
          pollableSource.updateHistorySubscriptionCount(info.getCount() * -1);
        }
      });
      session.removeAttribute(POLLABLE_MAP_NAME);
    }
  }

  private Writer getWriter(HttpServletResponse resp) throws IOException
  {
    return resp.getWriter();
  }

  private static final Logger LOG = Logger.getLogger("box");

  /**
   * Session attribute name under which the subscription count map is stored.
   */
  private static final String POLLABLE_MAP_NAME = "pollableHistorySource";
  /**
   * Index passed to RestUtil.get to read the ord segment that follows the prefix matched by the
   * patterns below.
   */
  private static final int ORD_INDEX = 1;
  /**
   * Each pattern needs at least one character after its prefix, so a bare /data/ does not match
   * and gets 404.
   */
  private static final Pattern DATA_PATTERN = Pattern.compile("/data/.+");
  private static final Pattern SOURCE_PATTERN = Pattern.compile("/source/.+");
  private static final Pattern LAST_TIME_PATTERN = Pattern.compile("/lastTime/.+");
}
