/*
 * Serves the "sys" channel of the Box JSON API. service dispatches on the message key to private
 * writers for session properties, merged lexicon entries, the user's nav file as a nested JSON
 * tree, client error logging, a remote procedure call and a fixed "hello" reply. Each handled key
 * either writes one JSON value to the BoxWriter or throws. Unknown keys write nothing and return
 * false. Language, user and facet lookups all use the BoxOp as the Context.
 */
package com.tridium.box;

import com.tridium.box.json.BoxWriter;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import com.tridium.util.NiagaraRpcUtil;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.nav.BNavFileSpace;
import javax.baja.nav.NavFileDecoder;
import javax.baja.rpc.TransportType;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.util.Lexicon;
import javax.baja.web.WebDev;

/**
 * System level JSON API for Baja HTML5 client interface
 *
 */
public final class BSysChannel
  extends BBoxChannel
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

//region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSysChannel.class);

//endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// BBoxChannel
////////////////////////////////////////////////////////////////

  @Override
  public String getChannelName()
  {
    return "sys";
  }

  @Override
  public boolean service(String key, Object body, BoxWriter out, BoxOp op)
    throws Exception
  {
    // Starts true so only the default branch has to clear it; a false return means the key was not
    // handled and nothing was written.
    boolean serviced = true;
    switch(key)
    {
      case "props":
        props(out, op);
        break;
      case "lex":
        // The body is used as the module name through toString, so a JSON string body "box"
        // becomes module "box"; a null body throws here.
        lex(body.toString(), out, op);
        break;
      case "navFile":
        generateJsonNavFile(out, op);
        break;
      case "error":
        // The error text is logged only if the service allows it, but a null value is always
        // written so the client still gets a reply.
        clientError(body.toString(), op);
        out.value(null);
        break;
      case "rpc":
        // The cast throws ClassCastException for any body that is not a JSONObject.
        rpc((JSONObject)body, out, op);
        break;
      case "hello":
        out.value("world");
        break;
      default:
        serviced = false;
        break;
    }
    return serviced;
  }

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /**
   * Fetch list of properties for the client.
   */
  private void props(BoxWriter out, BoxOp op)
    throws Exception
  {
    // Writes one flat object; values come from the op (user, language, home page, profile), from
    // the box service settings, and from the registry and web-dev times encoded as strings.
    out.object();
    out.key("userName").value(op.getUsername());
    out.key("lang").value(Context.getLanguageTag(op));
    out.key("regLastBuildTime").value(Sys.getRegistry().getLastBuildTime().encodeToString());
    out.key("enableWebStorage").value(getBoxService().getEnableWebStorage());
    out.key("userHome").value(op.getHomePage());
    // The format falls back from the timeFormat facet to the baja lexicon and then to a fixed
    // pattern.
    out.key("timeFormat").value(getTimeFormat(op));
    // Sends 0 when the context has no unitConversion facet.
    out.key("unitConversion").value(getUnitConversion(op));
    out.key("logClientErrors").value(getBoxService().getLogClientErrors());
    out.key("wdLastModified").value(WebDev.getLastModified().encodeToString());
    out.key("profile").value(op.getProfileTypeSpec());
    out.endObject();
  }

////////////////////////////////////////////////////////////////
// Lexicon
////////////////////////////////////////////////////////////////

  /**
   * Write lexicon for the specified module name.
   */
  @Deprecated
  private void lex(String moduleName, BoxWriter out, BoxOp op)
    throws Exception
  {
    Lexicon lex = Lexicon.make(moduleName, op);
    Properties moduleProps = lex.getModuleProperties();
    Properties langProps = lex.getLanguageProperties();
    // An exception is raised only when both sets are null or empty; a module with just one
    // non-empty set still succeeds.
    if( (moduleProps == null || moduleProps.isEmpty()) && (langProps == null || langProps.isEmpty()) )
    {
      throw new Exception("No Lexicon entries detected for module: " + moduleName);
    }
    else
    {
      Properties allProps = new Properties();
      if( moduleProps != null )
      {
        allProps.putAll(moduleProps);
      }
      if( langProps != null )
      {
        // Language entries are added after module entries, so for a key in both the language value
        // wins, e.g. module a=1 and language a=2 yields a=2.
        allProps.putAll(langProps);
      }
      out.object();
      Map.Entry<Object, Object> entry;
      for(Iterator<Map.Entry<Object, Object>> i = allProps.entrySet().iterator(); i.hasNext(); )
      {
        entry = i.next();
        // The key cast expects String keys, as Properties holds when loaded from text.
        out.key((String)entry.getKey()).value(entry.getValue());
      }
      out.endObject();
    }
  }

////////////////////////////////////////////////////////////////
// Log
////////////////////////////////////////////////////////////////

  private void clientError(String err, Context cx)
  {
    BBoxService service = getBoxService();
    // Nothing is logged or sent to listeners unless the service's logClientErrors flag is set.
    if( service.getLogClientErrors() )
    {
      // Wrapping the text in BoxClientException makes the log record print the client's message
      // where a server stack trace would normally appear.
      Exception e = new BoxClientException(err);
      BBoxService.log.log(Level.SEVERE, BBoxService.makeLogMsg("Client", cx), e);

      // Listeners are notified only when the service reports at least one, with the raw error text
      // as an error record.
      if (service.hasListeners())
        service.notifyListeners(cx, BBoxRecordType.error, err);
    }
  }

  /**
   * Exception whose PrintWriter overload of printStackTrace prints only the stored client text,
   * not a server-side trace.
   */
  private static final class BoxClientException
    extends Exception
  {
    private BoxClientException(String err)
    {
      this.err = err;
    }
    public void printStackTrace(PrintWriter writer)
    {
      writer.print(err);
    }
    private final String err;
  }

////////////////////////////////////////////////////////////////
// File
////////////////////////////////////////////////////////////////

  /**
   * Generate the JSON representation for the navigation tree.
   */
  private void generateJsonNavFile(BoxWriter out, BoxOp op)
    throws Exception
  {
    // get the nav file for the user - bail if none
    BUser user = op.getUser();
    // A null user is handled like a user with no nav file: both produce a JSON null reply.
    BOrd navFileOrd = user != null ? user.getNavFile(): BOrd.NULL;
    if( navFileOrd.isNull() )
    {
      out.value(null);
      return;
    }

    // read the navFile into memory
    BIFile file = (BIFile)navFileOrd.get(this);
    // The ord is resolved relative to this channel and cast to BIFile, then decoded into a nav
    // space whose root becomes the top of the JSON tree.
    BNavFileSpace space = new NavFileDecoder(file).decodeDocument();
    BINavNode root =  space.getRootNode();

    // now encode into our nav JSON format
    encodeNavNodeToJson(root, out, op);
  }

  /**
   * Recursively write BINavNode tree as JSON.
   */
  private void encodeNavNodeToJson(BINavNode node, BoxWriter out, BoxOp op)
  {
    // Called once per node, so recursion depth equals the nav tree depth; each node becomes one
    // object and its children an array.
    out.object();
    out.key("n").value(node.getNavName()); // name
    out.key("d").value(node.getNavDisplayName(op)); // display
    out.key("e").value(node.getNavDescription(op)); // description
    out.key("o").value(node.getNavOrd()); // ord
    out.key("i").value(node.getNavIcon()); // icon
    // Leaf nodes omit the k key entirely rather than writing an empty array.
    if( node.hasNavChildren() )
    {
      out.key("k").array(); // k=kids
      for(BINavNode kid : node.getNavChildren())
      {
        encodeNavNodeToJson(kid, out, op);
      }
      out.endArray();
    }
    out.endObject();
  }

////////////////////////////////////////////////////////////////
// TimeFormat
////////////////////////////////////////////////////////////////

  /**
   * Get the time format used by this Context. This is a
   * Standard Java Date/Time format pattern. The timeFormat facet
   * is used first, then the Lexicon entry with the key timeFormat.
   * If neither can be resolved, then use the pattern:
   * "DD-MMM-YY h:mm:ss a z".
   * @return returns represents the time format for this user
   */
  private static String getTimeFormat(Context cx)
  {
    // A facet whose string form is empty counts as missing, e.g. timeFormat="" falls through to
    // the baja lexicon, then to the fixed pattern.
    String pattern = null;

    Object textObj = cx.getFacet("timeFormat");
    if( textObj != null )
    {
      pattern = textObj.toString();
    }

    if( pattern == null || pattern.length() == 0 )
    {
      pattern = Lexicon.make(Sys.getBajaModule(), cx).get("timeFormat");
    }

    if( pattern == null || pattern.length() == 0 )
    {
      pattern = "DD-MMM-YY h:mm:ss a z";
    }

    return pattern;
  }

////////////////////////////////////////////////////////////////
// UnitConversion
////////////////////////////////////////////////////////////////

  /**
   * Get the unitConversion mode used by this Context.
   */
  private static int getUnitConversion(Context cx)
  {
    // geti returns the default 0 when the context has no unitConversion facet.
    return cx.getFacets().geti("unitConversion", 0);
  }

////////////////////////////////////////////////////////////////
// RPC
////////////////////////////////////////////////////////////////

  private void rpc(JSONObject body, BoxWriter out, BoxOp op)
    throws Exception
  {
    // Body layout: o is the target ord string, m the method name, a the argument array.
    BOrd ord = BOrd.make(body.getString("o"));
    String methodName = body.getString("m");
    JSONArray arguments = body.getJSONArray("a");

    if( log.isLoggable(Level.FINE) )
      log.fine("Invoking RPC: " + ord + " - " + methodName);

    // The call carries the op's secure flag and remote address plus a new context built from the
    // op's user and language; an empty Optional result is written as JSON null.
    Optional<Object> retVal = NiagaraRpcUtil.rpc(TransportType.box, op.isSecure(), op.getRemoteAddr(), ord, methodName, arguments, new BasicContext(op.getUser(), op.getLanguage()));
    out.value(retVal.orElse(null));
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static final Logger log = Logger.getLogger("box.sys");
}
