/*
 * Routes box channel commands to two handlers: "load" passes the request to HierarchyServlet.load,
 * which writes a JSON array of level elements for a path, and "resolve" parses a single hierarchy
 * ord and writes one marshalled level element. service returns false for any other command, so the
 * caller can treat it as unhandled. Both handlers cast data to JSONObject, so the payload must be
 * a JSON object.
 */
package com.tridium.hierarchy;

import com.tridium.box.BBoxChannel;
import com.tridium.box.BoxOp;
import com.tridium.box.json.AllPermissionsContext;
import com.tridium.box.json.BoxString;
import com.tridium.box.json.BoxWriter;
import com.tridium.box.json.BsonEncoderPlugin;
import com.tridium.json.JSONObject;

import javax.baja.hierarchy.BHierarchyScheme;
import javax.baja.hierarchy.BHierarchyService;
import javax.baja.hierarchy.BLevelElem;
import javax.baja.hierarchy.HierarchyQuery;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHierarchyBoxChannel implements the box channel commands supported
 * by the hierarchy box provider.
 *
 */
@NiagaraType
public final class BHierarchyBoxChannel
    extends BBoxChannel
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  /** {@inheritDoc} */
  @Override
  public Type getType() { return TYPE; }
  /** Singleton type instance */
  public static final Type TYPE = Sys.loadType(BHierarchyBoxChannel.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public String getChannelName() {
    return "hierarchy";
  }

  @Override
  public boolean service(final String command, final Object data, final BoxWriter rsp, final BoxOp op)
      throws Exception {
    switch (command) {
      case "load":
        // The BoxOp is passed as the Context, so the service calls inside load receive the
        // operation's context.
        load((JSONObject)data, rsp, op);
        return true;
      case "resolve":
        // resolve takes no context: it marshals the element with an AllPermissionsContext.
        resolve((JSONObject)data, rsp);
        return true;
      default:
        return false;
    }
  }

  /**
   * A missing key becomes an empty string: an empty path makes load return the root elements
   * instead of children, and empty contextParams or tags leave BFacets.NULL.
   */
  private static void load(final JSONObject data, final BoxWriter rsp, final Context cx) throws Exception {
    HierarchyServlet.load(rsp,
      data.has("path") ? data.getString("path") : "",
      data.has("contextParams") ? data.getString("contextParams")  : "",
      data.has("tags") ? data.getString("tags") : "",
      cx
    );
  }

  private static void resolve(final JSONObject data, final BoxWriter rsp) throws Exception {
    if (!data.has("ord")) {
      throw new Exception("Hierarchy box channel resolve command missing 'ord' to resolve.");
    }
    final String ordStr = data.getString("ord");
    final BOrd ord = BOrd.make(ordStr);
    final OrdQuery[] queries = ord.parse();
    // Only an ord that parses to exactly one query, whose scheme matches the hierarchy scheme id
    // ignoring case, is accepted. An ord with any other query in front of the hierarchy query
    // parses to two queries and is rejected.
    if (queries.length == 1 && queries[0].getScheme().equalsIgnoreCase(BHierarchyScheme.INSTANCE.getId())) {
      final BHierarchyService service = (BHierarchyService)Sys.getService(BHierarchyService.TYPE);
      final BLevelElem elem = service.resolveHierarchyLevelElem(new HierarchyQuery(queries[0].getBody()));
      rsp.object();
      // Writes {"o": <marshalled elem>}, the same shape as each entry of the array that load
      // writes, so clients can decode both responses the same way.
      rsp.key("o").value(new BoxString(BsonEncoderPlugin.marshal(elem, new AllPermissionsContext(null))));
      rsp.endObject();
    } else {
      throw new Exception("Ord to resolve through the hierarchy box channel (" + ord + ") is not a hierarchy ord");
    }
  }

}
