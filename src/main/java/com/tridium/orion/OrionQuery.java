package com.tridium.orion;

import java.util.HashMap;

import javax.baja.naming.BasicQuery;
import javax.baja.naming.OrdQueryList;
import javax.baja.naming.SyntaxException;
import javax.baja.nre.util.Array;

/**
 * Parsed form of an "orion" ord query body; the database name, module, type and remaining path
 * elements are split out once, in the constructor.
 */
public class OrionQuery extends BasicQuery
{
	  public OrionQuery(String body)
	  {
	    super("orion", body);
	    // Parsing runs in the constructor, so a malformed body throws SyntaxException before any
	    // query object exists.
	    parse(body);
	  }

	  /**
	   * Does the query specify the empty space?  Given
	   * the body of the Orion query URI, that's
	   * the case when the string has no length.
	   */
	  public boolean isSpace() { return getBody().length() == 0; }

	  /**
	   * Does the query specify the root of the Orion space?  Given
	   * the body of the Orion query URI, that's
	   * the case when it isn't the empty space, and
	   * there's no database name, module or type included.
	   */
	  public boolean isRoot()
	  { return isSpace() == false && dbName == null && moduleName == null && typeName == null; }

	  /**
	   * Get the name of the database specified in the query,
	   * or null if none is specified.
	   */
	  public String getDatabaseName() { return dbName; }

	  /**
	   * Get the name of the module specified in the query,
	   * or null if none is specified.
	   */
	  public String getModuleName() { return moduleName; }

	  /**
	   * Get the name of the type specified in the query,
	   * or null if none is specified.
	   */
	  public String getTypeName() { return typeName; }

	  /**
	   * Counts only the elements after module and type; "/m/t/a/b" gives 2.
	   */
	  public int getPathLength() { return path.length; }

	  /**
	   * Index 0 is the first element after the type name, not the module.
	   */
	  public String getPathName(int elem) { return path[elem].name; }

	  public String[] getParamNames(int elem) { return path[elem].getParamNames(); }

	  public String getParam(int elem, String param) { return path[elem].getParam(param); }

	  @Override
	  public void normalize(OrdQueryList list, int i)
	  {

	    // shift all session relative queries to root (highest session)
	    list.shiftToSession(i);

	    // Only a query naming a database is merged; a plain "/module/type" query stays as it is.
	    if (dbName == null)
	      return;

	    // if the next element has the same scheme
	    if (list.isSameScheme(i, i + 1))
	    {
	      // Lets a database-qualified query absorb the following database-less one: "//db"
	      // followed by "/m/t" becomes "//db/m/t".
	      OrionQuery q1 = this;
	      // The cast holds because isSameScheme just confirmed the next element is also an orion
	      // query.
	      OrionQuery q2 = (OrionQuery)list.get(i + 1);

	      // if this query names the dbName and the second element does not
	      // then merge the two together
	      if (q1.getDatabaseName() != null && q2.getDatabaseName() == null)
	    	  list.merge(i, new OrionQuery("//" + q1.getDatabaseName() + q2.getBody()));
	    }
	  }

	  ////////////////////////////////////////////////////////////////
	  // Parser
	  ////////////////////////////////////////////////////////////////

	  private void parse(String body)
	  {
	    // An empty body is the empty space: all names stay null and path stays null.
	    if (body.length() == 0)
	      return;

	    int from = 0;

	    // database name
	    if (body.startsWith("//"))
	    {
	      // The database name runs from after "//" up to the next slash, or to the end of the
	      // body.
	      int to = body.indexOf('/', 2);

	      if (to == -1)
	        dbName = body.substring(2);
	      else
	      {
	        dbName = body.substring(2, to);
	        // from points at the slash that starts the path, so the loop below reads from from +
	        // 1.
	        from = to;
	      }

	      // A bare "//" yields no database and returns early with path left null, so isRoot() is
	      // true for it.
	      if (dbName == null || dbName.length() == 0)
	      {
	        dbName = null;
	        return;  // just //
	      }

	      // "//db" with nothing after it also leaves path null.
	      if (to == -1)
	        return;  // done
	    }
	    else
	    {
	      // A body without a database must start with a slash; "m/t" is rejected.
	      if (body.indexOf('/') != 0)
	        throw new SyntaxException("Orion query must begin with a /.");
	    }

	    // parse path
	    Array<PathElem> tempPath = new Array<PathElem>(PathElem.class);
	    // Splits on every slash; an empty segment such as in "/m//t" or a trailing "/" makes
	    // PathElem throw.
	    while (true)
	    {
	      int nextFrom = body.indexOf('/', from + 1);
	      if (nextFrom == -1)
	      {
	        tempPath.add(new PathElem(body.substring(from + 1)));
	        break;
	      }
	      else
	      {
	        tempPath.add(new PathElem(body.substring(from + 1, nextFrom)));
	        from = nextFrom;
	      }
	    }

	    int pathLen = tempPath.size();

	    // extract module and type names
	    moduleName = null;
	    typeName = null;

	    // Only the name part is kept for module and type; any ":key=value" parameters on them are
	    // dropped.
	    if (pathLen >= 1)
	      moduleName = tempPath.get(0).name;

	    if (pathLen >= 2)
	      typeName = tempPath.get(1).name;

	    // "/m/t/a" gives module m, type t and path [a]; two or fewer segments give an empty path.
	    if (pathLen > 2)
	      path = tempPath.copy(2).trim();
	    else
	      path = new PathElem[0];
	  }

	  /**
	   * PathElem is a path element in the orion query.
	   * A path element consists of a name part
	   * and an optional set of parameters which
	   * are separated by a colon.  The parameters
	   * and their values are separated by an equal
	   * sign, and pairs are separated by a semicolon.
	   *
	   * That is as follows:  name:key=value;key=value
	   */
	  public static class PathElem
	  {
	    /**
	     * Throws SyntaxException for an empty segment; a ":" splits off parameters.
	     */
	    public PathElem(String s)
	    {
	      if (s.length() == 0)
	        throw new SyntaxException("Path element length == 0.");

	      this.name = parse(s);
	    }

	    @Override
	    public String toString() { return name; }

	    /**  Get the parameters of this
	     * path element.  This returns
	     * an array of strings, each
	     * representing the key of
	     * a key-value pair in the
	     * element.
	     */
	    public String[] getParamNames()
	    {
	      if (params == null)
	        return new String[0];
	      return params.keySet().toArray(new String[params.size()]);
	    }

	    /**
	     * Get the value, given a parameter key.
	     * Returns null if the key isn't a
	     * parameter name.
	     */
	    public String getParam(String name)
	    {
	      if (params == null)
	        return null;
	      return params.get(name);
	    }

	    private String parse(String s)
	    {
	      int colonIndex = s.indexOf(':');
	      if (colonIndex == -1)
	        return s;

	      // Everything after the first colon is parameters, so the name can never contain a colon.
	      params = parseParams(s.substring(colonIndex + 1));

	      return s.substring(0, colonIndex);
	    }

	    private HashMap<String, String> parseParams(String s)
	    {
	      // "name:" with nothing after the colon is rejected.
	      if (s.length() == 0)
	        throw new SyntaxException("Empty parameter list.");

	      HashMap<String, String> tempParams = new HashMap<String, String>();

	      // lastSemi is the start of the current key; currentSemi holds the '=' index and then the
	      // ';' index.
	      int lastSemi = 0;
	      int currentSemi = 0;
	      do
	      {
	        // every parameter needs an '=' between key and value
	        currentSemi = s.indexOf('=', lastSemi);
	        if (currentSemi == -1)
	          throw new SyntaxException("Invalid parameter list: " + s);

	        // The key may be empty, as in "name:=v"; a value may contain '=' because only the
	        // first one splits.
	        String key = s.substring(lastSemi, currentSemi);

	        // the value runs up to the next ';' or the end of the list
	        lastSemi = currentSemi + 1;
	        currentSemi = s.indexOf(';', lastSemi);
	        String value;
	        if (currentSemi == -1)
	          value = s.substring(lastSemi);
	        else
	          value = s.substring(lastSemi, currentSemi);

	        // A repeated key keeps the last value.
	        tempParams.put(key, value);
	        // When no ';' remained this sets lastSemi to 0, but the loop ends anyway.
	        lastSemi = currentSemi + 1;
	      }
	      while (currentSemi != -1);

	      return tempParams;
	    }

	    public final String name;
	    private HashMap<String, String> params;
	}


	  private String dbName;
	  private String moduleName;
	  private String typeName;
	  private PathElem[] path;

}
