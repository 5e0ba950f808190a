/*
 * Sources series-transform data from a station history: doResolve formats the dataSource pattern
 * against the object at the base ord, adds start and end parameters taken from dateRange, and
 * resolves the resulting ord to a table. Along the way it looks up each history named in the ord,
 * rejects users without operator read, and copies the history's time zone and value-column facets
 * onto srcSchema. The resolved table is wrapped as quantized or non-quantized according to
 * quantInterval. changed fires topics so that other nodes learn of schema or interval edits.
 */
package com.tridium.seriestransform.source;

import com.tridium.bql.util.BDynamicTimeRange;
import com.tridium.history.BHistory;
import com.tridium.seriestransform.interval.BSeriesInterval;
import com.tridium.seriestransform.interval.BSeriesIntervalEnum;
import com.tridium.seriestransform.quantize.BNonQuantizedTable;
import com.tridium.seriestransform.quantize.BQuantizationTable;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import javax.baja.collection.BITable;
import javax.baja.collection.ColumnList;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.HistoryQuery;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.OrdQuery;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraTopic;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPermissions;
import javax.baja.seriestransform.BSeriesTransformTable;
import javax.baja.seriestransform.exceptions.ConfigException;
import javax.baja.seriestransform.exceptions.SourceException;
import javax.baja.seriestransform.exceptions.TransformException;
import javax.baja.seriestransform.graph.BGraphNode;
import javax.baja.seriestransform.graph.BSeriesSchema;
import javax.baja.seriestransform.graph.GraphNodeParams;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.BFormat;
import javax.baja.util.Lexicon;

/**
 * This transform node is designed to source data from histories in a niagara station. The data
 * source is configured as a format that is resolved against the base ord to build a history ord,
 * optionally limited by a date range. Access to the source history is checked against the
 * operator read permission of the requesting user.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(name = "dataSource", type = "BFormat", defaultValue = "BFormat.DEFAULT", flags = 8,
                   facets = @Facet(name = "BFacets.FIELD_EDITOR", value = "BString.make(\"seriesTransform:FormatOrdFE\")")),
  @NiagaraProperty(name = "dateRange", type = "BDynamicTimeRange", defaultValue = "BDynamicTimeRange.DEFAULT") ,
  @NiagaraProperty(name = "srcSchema", type = "BSeriesSchema", defaultValue = "new BSeriesSchema()"),
  @NiagaraProperty(name = "quantInterval", type = "BSeriesInterval", defaultValue="new BSeriesInterval()" , flags = 8)
})
@NiagaraTopic(name = "intervalModified", eventType = "BSeriesInterval", flags = 4)

public class BHistorySourceNode
  extends BGraphNode
{
  public static final Property dataSource = newProperty(8, BFormat.DEFAULT,
    BFacets.make("fieldEditor", BString.make("seriesTransform:FormatOrdFE")));
  public BFormat getDataSource() { return (BFormat)get(dataSource); }
  public void setDataSource(BFormat v) { set(dataSource, v, null); }

  public static final Property dateRange = newProperty(0, BDynamicTimeRange.DEFAULT, null);
  public BDynamicTimeRange getDateRange() { return (BDynamicTimeRange)get(dateRange); }
  public void setDateRange(BDynamicTimeRange v) { set(dateRange, v, null); }

  public static final Property srcSchema = newProperty(0, new BSeriesSchema(), null);
  public BSeriesSchema getSrcSchema() { return (BSeriesSchema)get(srcSchema); }
  public void setSrcSchema(BSeriesSchema v) { set(srcSchema, v, null); }

  public static final Property quantInterval = newProperty(8, new BSeriesInterval(), null);
  public BSeriesInterval getQuantInterval() { return (BSeriesInterval)get(quantInterval); }
  public void setQuantInterval(BSeriesInterval v) { set(quantInterval, v, null); }

  public static final Topic intervalModified = newTopic(4, null);
  public void fireIntervalModified(BSeriesInterval event) { fire(intervalModified, event, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistorySourceNode.class);

  /**
   * If tables are already provided, those are returned. Otherwise the configured history is
   * resolved and wrapped in a quantized or non-quantized table.
   */
  @Override
  protected BSeriesTransformTable[] doResolve(BSeriesTransformTable[] inputs, GraphNodeParams args,
    BOrd base, Context cx)
      throws TransformException
  {
    // Tables already supplied as inputs are passed through unchanged, so the history is only read
    // when this node has no inputs.
    if (inputs.length > 0)
      return inputs;
    BOrd schemaOrd = BOrd.NULL;
    // Values in args override the configured properties and are looked up by property name, so a
    // caller can substitute a different format or range for each resolve.
    BFormat relativeSource = (BFormat) args.get(dataSource.getName(), getDataSource());
    BDynamicTimeRange range = (BDynamicTimeRange) args.get(dateRange.getName(), getDateRange());
    String historyOrdParams = getHistoryOrdParams(range);
    String formatStr = relativeSource.getFormat();
    // With a null or empty format no ord is built and schemaOrd stays the null ord.
    if ((null != formatStr) && (!formatStr.isEmpty()))
    {
      BObject object = base.get();

      String format = relativeSource.format(object);
      // When the formatted ord already carries a query, the leading '?' of the time parameters
      // becomes ';' so both sets join one query: 'history:/s/h?x=1' plus '?start=A;end=B;' gives
      // 'history:/s/h?x=1;start=A;end=B;'.
      if (format.contains("?") && (historyOrdParams.length() > 0))
      {
        historyOrdParams = historyOrdParams.replace('?', ';');
      }
      try
      {
        schemaOrd = BOrd.make(format + historyOrdParams);
      }
      catch (RuntimeException e)
      {
        // keep the null ord
      }
    }
    List<BITable<?>> results = new LinkedList<>();
    if (schemaOrd != BOrd.DEFAULT)
    {
      OrdQuery[] queries = schemaOrd.parse();
      // Each history query in the ord is used for the permission check and to enrich the schema;
      // other query kinds are ignored here.
      for (OrdQuery query : queries)
      {
        if (query instanceof HistoryQuery)
        {
          HistoryQuery historyQuery = (HistoryQuery) query;
          BHistoryId historyId = historyQuery.getHistoryId();
          // The history is fetched from the local history service's database over a connection
          // that try-with-resources closes, before the permission check and facet copying that
          // need it.
          BHistoryDatabase localDb = ((BHistoryService) Sys.getService(BHistoryService.TYPE)).getDatabase();
          BIHistory history;
          try (HistorySpaceConnection conn = localDb.getConnection(null))
          {
            history = conn.getHistory(historyId);
          }

          if (null != cx && null != cx.getUser())
          {
            // permissions are only checked when the context carries a user
            BPermissions permissions = cx.getUser().getPermissionsFor(history);
            if (!permissions.hasOperatorRead())
            {
              // The fault text is formatted with the history query so the message names the
              // history the user could not read.
              String text = lex.getText(INVALID_PERMISSIONS_KEY,
                new Object[]{historyQuery.toString()});
              throw new SourceException(text);
            }
          }
          // The srcSchema property object is edited in place, so every resolve merges the latest
          // history metadata into the stored schema; here the timestamp column gains a TimeZone
          // facet from the history config.
          BSeriesSchema schema = getSrcSchema();
          Optional.ofNullable(schema.getProperty("timestamp"))
            .ifPresent(prop ->
            {
              BTimeZone timezone = history.getConfig().getTimeZone();
              schema.setFacets(prop,
                BFacets.make(prop.getFacets(), BFacets.make("TimeZone",
                  timezone)));
            });
          // The value column merges in the facets of the history's own value column, and only when
          // the history is a BHistory that exposes columns.
          Optional.ofNullable(schema.getProperty("value"))
            .ifPresent(prop ->
            {
              if (history instanceof BHistory)
              {
                BHistory hist = (BHistory) history;
                ColumnList cols = hist.getColumns();
                Optional.ofNullable(cols.get("value"))
                  .ifPresent(col ->
                  {
                    BFacets colFacets = col.getFacets();
                    schema.setFacets(prop, BFacets.make(prop.getFacets(), colFacets));
                  });
              }
            });
        }
      }
      // The whole ord, time parameters included, is resolved against the base object; only a table
      // result produces output.
      BObject object = schemaOrd.get(base.get());

      if (object instanceof BITable)
      {
        try
        {
          BITable<BComplex> table = (BITable<BComplex>) object;
          // Status is set to ok only once a table is obtained, and the returned array holds this
          // single wrapped table.
          setStatus(BStatus.ok);
          // if the sampling interval is non-quantized, do not quantize
          BSeriesInterval interval = getQuantInterval();
          if (interval.getDesc() == BSeriesIntervalEnum.none)
          {
            results.add(new BNonQuantizedTable(getName(), getSchema(), table));
          }
          else
          {
            // Any interval description other than none wraps the table in a quantization table
            // driven by quantInterval.
            results.add(new BQuantizationTable(getName(), getSchema(), interval, table));
          }
          return results.toArray(new BSeriesTransformTable[results.size()]);
        }
        catch (ClassCastException cce)
        {
          // fall through to the invalid source fault
        }
      }
    }
    // Reached whenever no table was returned, including when the ord did not resolve to a table.
    throw new SourceException(INVALID_DATA_SRC);
  }



  // Reports the stored srcSchema, which doResolve enriches with facets from the history.
  public BSeriesSchema doGetSchema()
  {
    return getSrcSchema();
  }

  /**
   * There is no business logic to check the schema, therefore nothing is done.
   * @throws ConfigException used to pass config problems up
   */
  @Override
  public void doCheckSchema()
    throws ConfigException
  {
    // nothing to do - pass through
  }

  // Builds the time-bound query suffix: the default range yields an empty string, so no bounds are
  // added, and any other range is evaluated against the current time, giving for example
  // '?start=S;end=E;' with both times encoded as strings. The default check compares references.
  private static String getHistoryOrdParams(BDynamicTimeRange range)
  {
    if (range == BDynamicTimeRange.DEFAULT)
    {
      return "";
    }
    BAbsTime currentTime = BAbsTime.now();
    BAbsTime startTime = range.getStartTime(currentTime);
    BAbsTime endTime = range.getEndTime(currentTime);
    String query = "?start=" + startTime.encodeToString() + ';';
    query += "end=" + endTime.encodeToString() + ';';
    return query;
  }

  /**
   * Fires the schema or interval modification topic when the matching property changes.
   *
   * @param property The property that is changing
   * @param context The context of the change "property"
   */
  @Override
  public void changed(Property property, Context context)
  {
    // The schema topic is suppressed while decoding, so loading a saved node does not announce a
    // change; the interval topic below fires on any change while running, decoding included.
    if (isRunning() && context != Context.decoding)
    {
      if (property == srcSchema)
      {
        fireSchemaModified(getSchema());
      }
    }
    if (isRunning() && property == quantInterval)
    {
      fireIntervalModified(getQuantInterval());
    }
    // The superclass still receives every change after the topics fire.
    super.changed(property, context);
  }


  public BIcon getIcon()
  {
    // The icon's ord list is read from the lexicon key source.icon rather than fixed in code.
    String iconsrc = lex.getText("source.icon");
    BOrdList ordList = BOrdList.make(iconsrc);
    return BIcon.make(ordList);
  }

  private static final Lexicon lex = Lexicon.make(BHistorySourceNode.class);
  private static final String INVALID_DATA_SRC = lex.getText("fault.msg.invalidHistorySource");
  // Only the key is stored, unlike INVALID_DATA_SRC, because the text is formatted with the
  // history query when the fault is thrown.
  private static final String INVALID_PERMISSIONS_KEY = "fault.msg.invalidPermissions";
}
