/*
 * Serves the "ord" box channel. "resolve" resolves an ord against a base ord and returns the
 * result encoded for the client, and "cursor" pages through the rows of a table or query result.
 * Both go through resolveOrd, which requires read access on the base target and on the resolved
 * target. resolve wraps query results, tables and files in box objects that carry extra JSON
 * metadata, and any other result is sent as a value or as its string. When the request has a "c"
 * object, resolve also adds the first page of rows. Paging reads "of" (offset) and "lm" (limit)
 * from the request, and an absent key means no bound.
 */
package com.tridium.box;

import com.tridium.box.coll.BBoxQueryResult;
import com.tridium.box.coll.BBoxTable;
import com.tridium.box.file.BBoxFile;
import com.tridium.box.json.AllPermissionsContext;
import com.tridium.box.json.BoxString;
import com.tridium.box.json.BoxWriter;
import com.tridium.box.json.BsonEncoderPlugin;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import com.tridium.web.servlets.FileServlet;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.TableCursor;
import javax.baja.entityIo.json.JsonEntityEncoder;
import javax.baja.file.BFileSpace;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.file.zip.BZipSpace;
import javax.baja.history.BIHistory;
import javax.baja.io.ValueDocEncoder;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.nav.BINavNode;
import javax.baja.query.BQueryResult;
import javax.baja.security.PermissionException;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIObject;
import javax.baja.sys.BIcon;
import javax.baja.sys.BModule;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.util.BFormat;
import javax.baja.util.BUnrestrictedFolder;

final public class BOrdChannel extends BBoxChannel
{

  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BOrdChannel.class);

  @Override
  public String getChannelName()
  {
    return "ord";
  }

  @Override
  public boolean service(String key, Object body, BoxWriter out, BoxOp op)
    throws Exception
  {
    // Only "resolve" and "cursor" are handled; other keys return false.
    boolean handled = false;
    if ("resolve".equals(key))
    {
      resolve((JSONObject) body, out, op);
      handled = true;
    }
    else if ("cursor".equals(key))
    {
      cursor((JSONObject) body, out, op);
      handled = true;
    }
    return handled;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static void resolve(JSONObject obj, BoxWriter out, BoxOp op)
    throws Exception
  {
    OrdTarget target = resolveOrd(obj, op);

    // object stays null unless one of the three branches below wraps res; the fallback after them
    // then sends res itself.
    BObject object = null, res = target.get();

    if (res instanceof BQueryResult)
    {
      JSONObject data = new JSONObject();
      BQueryResult qRes = (BQueryResult) res;
      // The query is not run here: only the request, the query text and the encoded scope ord are
      // sent, so rows are fetched later through a cursor.
      data.put("req", obj);
      data.put("query", qRes.getQuery().toString());
      data.put("scope", qRes.getScope().getOrd().encodeToString());
      object = BBoxQueryResult.DEFAULT.make(data);
    }
    else if (res instanceof BITable)
    {
      object = BBoxTable.DEFAULT.make(encodeTable(obj, target.getOrd(), (BITable<BIObject>) res, op));
    }
    else if (res instanceof BIFile)
    {
      BIFile file = (BIFile) res;
      FilePath filePath = file.getFilePath();
      BFileSpace space = (BFileSpace) file.getSpace();
      String readFileUri = "", writeFileUri = "";
      if (Sys.isStation())
      {
        final String readPath, writePath;
        final String readFileName = "/ord/" +
          filePath.toString() + '|' + "view:web:FileDownloadView";
        if (space instanceof BZipSpace || space instanceof BModule)
        {
          writePath = "/module/" + filePath.getAuthority() +
            '/' + Arrays.stream(filePath.getNames()).collect(Collectors.joining("/"));
        }
        else
        {
          writePath = "/file/" + Arrays.stream(filePath.getNames()).collect(Collectors.joining("/"));
        }
        // A URI built from only a path, then toASCIIString, percent-encodes the characters a path
        // can't hold, so "my file.txt" becomes "my%20file.txt".
        final URI readFileUriInfo = new URI(null, null, readFileName, null);
        readFileUri = readFileUriInfo.toASCIIString();
        final URI writeFileUriInfo = new URI(null, null, writePath, null);
        writeFileUri = writeFileUriInfo.toASCIIString();
      }
      // Each URI is sent only when the matching permission holds, and readOnly is the negation of
      // canWrite.
      boolean canRead = FileServlet.canRead(target);
      boolean canWrite = FileServlet.canWrite(target);
      object = BBoxFile.DEFAULT.make(new JSONObject()
        .put("navOrd", file.getNavOrd().toString())
        .put("ordInSession", file.getOrdInSession().toString())
        .put("fileName", Objects.toString(file.getFileName(), ""))
        .put("ext", Objects.toString(file.getExtension(), ""))
        .put("dir", file.isDirectory())
        .put("mime", Objects.toString(file.getMimeType(), ""))
        .put("size", file.getSize())
        .put("lastModified", file.getLastModified().encodeToString())
        .put("readOnly", !canWrite)
        .put("read", canRead ? readFileUri : "")
        .put("write", canWrite ? writeFileUri : ""));
    }

    if (object == null)
    {
      object = res instanceof BValue ? (BValue) res : BString.make(res.toString(op));
    }

    out.object();
    // The result is marshalled under key "o" with an AllPermissionsContext wrapping the op.
    out.key("o").value(new BoxString(BsonEncoderPlugin.marshal((BValue) object,
      new AllPermissionsContext(op))));

    // The inline page is only produced for tables and query results, and it reuses res instead of
    // resolving the ord again.
    if (obj.has("c") && (res instanceof BITable || res instanceof BQueryResult))
    {
      out.key("c");
      cursor(res, (JSONObject) obj.get("c"), out, op);
    }

    out.endObject();
  }

  @SuppressWarnings({"DataFlowIssue", "rawtypes"})
  private static JSONObject encodeTable(Object req, BOrd ord, BITable<BIObject> table, BoxOp op)
    throws IOException
  {

    // The table is sent as the request, any table facets under "x", and one descriptor per column
    // (name, type, flags, encoded facets, formatted display name), plus a marshalled config
    // component.
    JSONObject tableData = new JSONObject();
    tableData.put("req", req);
    if (table.getTableFacets() != null)
    {
      tableData.put("x", table.getTableFacets());
    }

    JSONArray columnsArray = new JSONArray();
    for (Column col : table.getColumns().list())
    {
      JSONObject colData = new JSONObject();
      colData.put("n", col.getName());
      colData.put("t", col.getType().toString());
      colData.put("f", col.getFlags());
      colData.put("x", col.getFacets().encodeToString());
      colData.put("dn", BFormat.make(col.getDisplayName(op)).format(null));
      columnsArray.put(colData);
    }
    final BComponent config;
    if (table instanceof BIHistory)
    {
      // A history's config is copied so the nav slots added below go onto the copy. Other tables
      // get a fresh component holding only their ord and type spec.
      config = (BComponent) ((BIHistory) table).getConfig().newCopy(true);
    }
    else
    {
      config = new BComponent();
      config.asComponent().add("ord", ord);
      config.asComponent().add("typeSpec", BString.make(table.getType().toString()));
    }

    if (table instanceof BINavNode)
    {
      final BINavNode navNode = (BINavNode) table;
      final String navName = Objects.toString(navNode.getNavName(), "");
      // Each nav slot is added only if the config lacks it, and null nav values become "",
      // BOrd.NULL or BIcon.DEFAULT so every slot holds a value.
      if (config.get("navName") == null)
      {
        config.add("navName", BString.make(navName));
      }
      final String displayName = Objects.toString(navNode.getNavDisplayName(op), "");
      if (config.get("navDisplayName") == null)
      {
        config.add("navDisplayName", BString.make(displayName));
      }
      final String description = Objects.toString(navNode.getNavDescription(op), "");
      if (config.get("navDescription") == null)
      {
        config.add("navDescription", BString.make(description));
      }
      final BOrd navOrd = navNode.getNavOrd();
      if (config.get("navOrd") == null)
      {
        config.add("navOrd", navOrd == null ? BOrd.NULL : navOrd);
      }
      final BIcon navIcon = navNode.getNavIcon();
      if (config.get("navIcon") == null)
      {
        config.add("navIcon", navIcon == null ? BIcon.DEFAULT : navIcon);
      }
    }
    tableData.put("config", new BoxString(BsonEncoderPlugin.marshal(config,
      new AllPermissionsContext(op))));
    tableData.put("cols", columnsArray);
    return tableData;
  }



  private static void cursor(JSONObject obj, BoxWriter out, Context cx)
    throws Exception
  {
    BObject o = resolveOrd(obj, cx).get();
    cursor(o, obj, out, cx);
  }

  @SuppressWarnings("DataFlowIssue")
  private static void cursor(BObject o, JSONObject obj, BoxWriter out, Context cx)
    throws Exception
  {
    out.array();
    // -1 stands for an absent key and becomes skip 0 or limit Long.MAX_VALUE; of=20, lm=10 yields
    // rows 20 to 29.
    int of = obj.has("of") ? obj.getInt("of") : -1;
    int lm = obj.has("lm") ? obj.getInt("lm") : -1;

    if (o instanceof BQueryResult)
    {
      //noinspection RedundantCast
      try (Stream<Entity> entityStream = ((BQueryResult) (Object) o).stream()
        .skip(of == -1 ? 0 : of)
        .limit(lm == -1 ? Long.MAX_VALUE : lm))
      {
        // An entity that fails to encode is logged and left out, and the rest of the stream still
        // runs; try-with-resources closes the stream.
        entityStream.forEach(entity ->
        {
          try
          {
            out.value(new BoxString(JsonEntityEncoder.encodeToString(entity)));
          }
          catch (IOException e)
          {
            log.log(Level.SEVERE, "Failed to encode Entity", e);
          }
        });
      }
    }
    else if (o instanceof BITable<?>)
    {
      @SuppressWarnings("unchecked")
      BITable<BIObject> table = (BITable<BIObject>) o;
      // The cursor and the encoder are both closed by try-with-resources; the encoder writes each
      // row into out through BsonEncoderPlugin.
      try (TableCursor<?> cursor = table.cursor())
      {
        try (ValueDocEncoder encoder =
               new BsonEncoderPlugin.DisplayEncoder(new BsonEncoderPlugin(out),
                 new AllPermissionsContext(cx)))
        {
          cursor.stream()
            .skip(of == -1 ? 0 : of)
            .limit(lm == -1 ? Long.MAX_VALUE : lm)
            .forEach(row ->
            {
              // Each row becomes a folder with one slot per column, named by the escaped column
              // name. Non-value cells become strings formatted with cx, and each slot's facets
              // combine the column facets with that row's cell facets.
              final BUnrestrictedFolder folder = new BUnrestrictedFolder();
              for (Column col : table.getColumns().list())
              {
                BObject rowObj = (BObject) cursor.cell(col).as(BObject.class);
                if (!rowObj.isValue())
                {
                  rowObj = BString.make(rowObj.toString(cx));
                }
                folder.add(SlotPath.escape(col.getName()), rowObj.asValue().newCopy(true),
                  0, BFacets.make(col.getFacets(), cursor.row().getCellFacets(col)), null);
              }
              try
              {
                encoder.encode(folder);
              }
              catch (IOException e)
              {
                log.log(Level.SEVERE, "Failed to encode Table row", e);
              }
            });
        }
      }
    }
    out.endArray();
  }


  /**
   * Resolves an Ord against its base Ord, checking read access on both.
   */
  static OrdTarget resolveOrd(JSONObject obj, Context cx)
  {
    return resolveOrd(obj.getString("o"),
      obj.getString("bo"), cx);
  }

  private static OrdTarget resolveOrd(String ordString, String baseOrdString, Context cx)
  {

    // The target ord is relativized to the session and normalized, while the base ord is resolved
    // as given with no base object.
    BOrd ord = BOrd.make(ordString)
      .relativizeToSession().normalize();
    log.fine("Attempting to resolve ORD: " + ord);
    final BOrd baseOrd = BOrd.make(baseOrdString);
    final OrdTarget baseTarget = baseOrd.resolve(null, cx);

    // The base is checked before it is used. The target is then resolved against the base object
    // and checked in turn, and either failure throws PermissionException naming that ord.
    if (!baseTarget.canRead())
    {
      throw new PermissionException(baseOrd.toString());
    }

    final BObject baseObj = baseTarget.get();
    final OrdTarget resTarget = ord.resolve(baseObj, cx);

    if (!resTarget.canRead())
    {
      throw new PermissionException(ord.toString());
    }

    return resTarget;
  }

  /////////////////////////////////////////////////////////////////////////
  // statics
  /////////////////////////////////////////////////////////////////////////

  private static final Logger log = Logger.getLogger("box.ord");

}
