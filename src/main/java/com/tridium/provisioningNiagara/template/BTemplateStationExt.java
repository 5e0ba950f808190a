package com.tridium.provisioningNiagara.template;

import com.tridium.data.BDataRow;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.data.BDataChannel;
import com.tridium.install.BVersion;
import com.tridium.nd.BNiagaraStation;
import com.tridium.provisioningNiagara.BProvisioningStationExt;
import com.tridium.template.TemplateConst;
import com.tridium.template.file.BNtplFile;
import com.tridium.template.ui.file.BWbDeployableNtplFile;
import com.tridium.util.EscUtil;

import java.util.ArrayList;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BVector;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;
import javax.baja.util.Lexicon;

/**
 * Stations Template Extension
 * <p>
 * This agent-on attaches to a NiagaraStation and provides template query functionality.
 *
 */
@NiagaraType(
  agent = @AgentOn(types = { "niagaraDriver:NiagaraStation" })
)
@NiagaraActions({
  @NiagaraAction( name = "details", flags = 16 ),
  @NiagaraAction( name = "compare",
                  parameterType = "baja:Ord",
                  defaultValue = "BOrd.DEFAULT",
    returnType = "BVector",
    flags = 4 )
})
public class BTemplateStationExt
  extends BProvisioningStationExt
{
  // Flag value 16 is passed both here and in the annotation above; the two must stay in step.
  public static final Action details = newAction(16, null);

  public void details()
  {
    invoke(details, null, null);
  }

  // Returns a vector of differing instances; the default argument is the empty ord.
  public static final Action compare = newAction(4, BOrd.DEFAULT, null);

  public BVector compare(BOrd parameter)
  {
    return (BVector)invoke(compare, parameter, null);
  }

  ////////////////////////////////////////////////////////////////
  // Initialization
  ////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BTemplateStationExt.class);

  public String getDisplayNameInParent(Context cx)
  {
    return Lexicon.make(TYPE.getModule(), cx).getText("TemplateStationExt");
  }

  /**
   * Log the template tags of every template instance on the station.
   * @throws Exception
   */
  public void doDetails()
    throws Exception
  {
    // Nothing is logged when the extension is unoperational.
    if (isUnoperational()) return;
    TemplateQuery tq = new TemplateQuery();

    BITable<?> itable = (BITable<?>) runQuery(tq.toString()); // execute the query
    ColumnList columns = itable.getColumns();
    TableCursor<?> cursor = itable.cursor();

    // Every column of every row is logged at INFO, one line per cell.
    while(cursor.next())
    { // Now loop through the returned rows from the driver
      BDataRow dataRow = (BDataRow) cursor.get();
      for (Column c : columns.list())
      {
        LOGGER.info(c.getName() + " = " + dataRow.cell(c).toString());
      }
    }
  }

  /**
   * Generate a list of slot paths, and the "versions" of deployed templates whose version
   * differs from the given template file.
   *
   * @param ntplFileOrd The ntpl file that you want to match up
   * @return escaped slot paths of the differing deployed template instances, each holding its deployed version.
   * @throws Exception
   */
  public BVector doCompare(BOrd ntplFileOrd)
    throws Exception
  {
    BVector resultVector = new BVector();
    // An unoperational extension yields an empty vector rather than querying the station.
    if (isUnoperational()) return resultVector;

    BIFile ntplFile = (BIFile)ntplFileOrd.resolve().get();
    // The extension check is case-insensitive, so "NTPL" passes; the instanceof test then rejects
    // files that are not real template files.
    if (ntplFile.getExtension().equalsIgnoreCase("ntpl"))
    {
      if (ntplFile instanceof BNtplFile)
      {
        BNtplFile templateFile = BWbDeployableNtplFile.make((BNtplFile)ntplFile);

        InstanceQuery iq = new InstanceQuery(templateFile.getUID(), templateFile.getVendor());
        LOGGER.log(PROVISION_LOG_LEVEL, "BQL query: "+iq.toString());
        BITable<?> itable = (BITable) runQuery(iq.toString());  // execute the query
        ColumnList columns = itable.getColumns();                 // open the table
        TableCursor<?> cursor = itable.cursor();                  // open the cursor
        while(cursor.next())                                    // Now loop through the returned rows from the query
        {
          BDataRow dataRow = (BDataRow) cursor.get();
          String deployedVendor = "", deployedSlotPath="";
          // Defaults cover rows missing a column: an empty vendor never matches the file, and a
          // missing version compares as zero.
          BVersion deployedVersion = BVersion.ZERO;
          for (Column c : columns.list())                       // Each row has many columns that we care about,
          {                                                       // loop through to build up a picture of the object
            LOGGER.log(PROVISION_LOG_LEVEL, c.getName() + " = " + dataRow.cell(c).toString());
            if (c.getName().contentEquals(TemplateConst.VERSION_TAG_NAME))
              deployedVersion = new BVersion(dataRow.cell(c).toString());
            if (c.getName().contentEquals(TemplateConst.VENDOR_TAG_NAME))
              deployedVendor = dataRow.cell(c).toString();
            if (c.getName().contentEquals("slotPath"))
              deployedSlotPath = dataRow.cell(c).toString();
          } // c columns
          BVersion cacheVersion = new BVersion(templateFile.getVersion());
          // Rows from another vendor only log a warning and are never added to the result.
          if (!deployedVendor.contentEquals(templateFile.getVendor()))
          {
            LOGGER.log(Level.WARNING, lex.getText("TemplateStationExt.vendorMismatch",
                                   new Object[] { templateFile.getTitle() }));
          }
          else
          {
            int versionComparison = cacheVersion.compareTo(deployedVersion);
            // Any difference counts, so deployed versions older or newer than the file are both
            // reported.
            if (versionComparison != 0)
            {
              // Each entry is named by the escaped slot path and holds the deployed version, not
              // the file's.
              resultVector.add(SlotPath.escape(deployedSlotPath), deployedVersion);
            }
          }
        }
      }
      else
      {
        LOGGER.log(Level.WARNING, lex.getText("TemplateStationExt.fileOrdNotTemplate",
                               new Object[] { ntplFileOrd }));
      }
    }
    else
    {
      LOGGER.log(Level.WARNING, lex.getText("TemplateStationExt.fileOrdNotTemplateFile",
                                                       new Object[] { ntplFileOrd }));
    }
    return resultVector;
  }

/*- HELPER FUNCTIONS BELOW HERE -*/
  private void compareResult(String title, String slotPath, String result)
  {
    LOGGER.log(Level.INFO, "Template " + title + " at slot path " + slotPath + " " + result);
  }

  /**
   * Generic query execution and response.
   *
   * @param queryString outgoing query string
   * @return object that can be converted to a data (rows) for processing of result set.
   * @throws Exception
   */
  private BObject runQuery(String queryString)
    throws Exception
  {
    // get the station and driver to use
    BNiagaraStation station = getNiagaraStation();
    // get the basic client connection
    BFoxClientConnection clientConnection = station.getClientConnection();
    // the query is resolved over the "data" channel
    BDataChannel channel = (BDataChannel) clientConnection.getChannels().get("data", BDataChannel.TYPE);

    // Each call engages a uniquely named interest, built from the current tick count, so
    // overlapping queries do not release each other's connection.
    BFoxClientConnection.Interest interest =
      new BFoxClientConnection.StringInterest("templateStationExt" + Clock.ticks());
    try
    {
      clientConnection.engageNoRetry(interest);
      return channel.resolve(BOrd.make(queryString));
    }
    finally
    {
      // Disengaging in finally releases the connection even when resolving the query throws.
      clientConnection.disengage(interest);
    }
  }

  private class Pair
  {
    Pair(String k, String v) {key=k; value=v;}
    String key;
    String value;
  }

  private class TemplateQuery
  {

    private TemplateQuery() // for non-parameterized queries
    {
      queryList.add(new Pair(TemplateConst.TEMPLATE_VENDOR_TAG_ID.getName(), escape(TemplateConst.TEMPLATE_VENDOR_TAG_ID.getQName())));
      queryList.add(new Pair(TemplateConst.TEMPLATE_VERSION_TAG_ID.getName(), escape(TemplateConst.TEMPLATE_VERSION_TAG_ID.getQName())));
      queryList.add(new Pair(TemplateConst.TEMPLATE_TITLE_TAG_ID.getName(), escape(TemplateConst.TEMPLATE_TITLE_TAG_ID.getQName())));
      queryList.add(new Pair(TemplateConst.TEMPLATE_FILE_TAG_ID.getName(), escape(TemplateConst.TEMPLATE_FILE_TAG_ID.getQName())));
      // Unlike the tag pairs above, these paths are used as written without escaping.
      queryList.add(new Pair("templateName", "templateConfig.templateName"));
      queryList.add(new Pair("slotPath", "slotPath"));
    }

    @Override
    public String toString()
    {
      // Builds "select <expr> as '<name>',... from ..."; the pairs keep insertion order, so
      // columns come back in that order.
      StringJoiner sj = new StringJoiner(",", startQuery, endQuery);
      for (Pair p : queryList)
      {
        sj.add(p.value + " as '" + p.key + "'");
      }
      return sj.toString();
    }
    /**
     * The query is resolved from the station root, so it searches the whole component tree.
     */
    protected String startQuery = "station:|slot:/|bql:select ";
    protected String endQuery =  " from baja:Component where ntpl$243atemplate != NULL";
    protected ArrayList<Pair> queryList = new ArrayList<>();
  }

  private class InstanceQuery extends TemplateQuery
  {

    private InstanceQuery(BUuid uid, String vendor) // for instance queries
    {
      // Narrows the base query to instances with the file's UID and vendor; the vendor is inserted
      // between single quotes without escaping.
      endQuery = " from baja:Component where ntpl$243atemplate != NULL and "+
        escape(TemplateConst.TEMPLATE_UID_TAG_ID.getQName())+" = '"+uid + "' and "+
                 escape(TemplateConst.TEMPLATE_VENDOR_TAG_ID.getQName()) + " = '"+vendor+"'";
    }
  }

  private String escape(String s)
  {
    // Slot escaping turns special characters into $xx codes; the extra replace escapes each '$'
    // again as $24 so the name survives being embedded in the ord's BQL text.
    return EscUtil.slot.escape(s).replaceAll("\\$", "\\$24");
  }

  // Per-column and query logging uses FINE, so it appears only when that level is enabled.
  Level PROVISION_LOG_LEVEL = Level.FINE;
  public static final String interest = "templateStationExt";

////////////////////////////////////////////////////////////////
// Icon
////////////////////////////////////////////////////////////////

  @Override
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("files/ntpl.png");

  private static final Logger LOGGER = Logger.getLogger("provisioningNiagara");
  public static final Lexicon lex = Lexicon.make("provisioningNiagara");
}
