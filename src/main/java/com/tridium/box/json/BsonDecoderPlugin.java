/*
 * Turns one JSON object into a flat list of start and end elements, depth-first, so a
 * ValueDocDecoder can walk it like a token stream. Each constructor fills elems once through add.
 * Afterwards next, type, elem and depth all read through one shared cursor, index, which starts
 * before the first element. decodeDocument and the unmarshal helpers advance once before asking
 * the decoder to decode. Each element wraps its JSONObject, and attribute reads go straight to it,
 * with JSON errors rethrown as BsonException.
 */
package com.tridium.box.json;

import com.tridium.json.JSONArray;
import com.tridium.json.JSONException;
import com.tridium.json.JSONObject;
import com.tridium.json.JSONTokener;
import com.tridium.nre.util.IElement;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.baja.io.ValueDocDecoder;
import javax.baja.nre.util.Array;
import javax.baja.sys.BComplex;
import javax.baja.sys.BModule;
import javax.baja.sys.BValue;
import javax.baja.sys.ModuleException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.TypeNotFoundException;

/**
 * BsonDecoderPlugin flattens a JSON document into a sequence of
 * start and end elements for decoding by a ValueDocDecoder.
 */
public final class BsonDecoderPlugin
    implements ValueDocDecoder.IDecoderPlugin
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BsonDecoderPlugin(InputStream inStream)
    throws Exception
  {
    // InputStreamReader decodes with the platform default charset, the same one String.getBytes
    // uses in unmarshal.
    BufferedInputStream in = new BufferedInputStream(inStream);
    JSONTokener tok = new JSONTokener(new InputStreamReader(in));

    // The document's root must be a JSON object; the whole tree is parsed here before any element
    // is handed out.
    JSONObject jsonObject = new JSONObject(tok);
    add(jsonObject, 0);
  }

  public BsonDecoderPlugin(JSONObject jsonObject)
    throws Exception
  {
    add(jsonObject, 0);
  }

////////////////////////////////////////////////////////////////
// IDecoderPlugin
////////////////////////////////////////////////////////////////

  public BValue decodeDocument(final ValueDocDecoder decoder) throws Exception
  {
    // Moves index from -1 to 0, so the decoder starts positioned on the root's start element.
    next();
    return decoder.decode();
  }

  public String getEncoding() throws IOException {return "";}

  public boolean isZipped() throws IOException { return false; }

  /**
   * Stops advancing once index reaches elems.size(). With two elements (root start and end), calls
   * return TOK_ELEM, TOK_END_ELEM, then -1 forever, with index staying at 2.
   */
  public int next()
    throws Exception
  {
    if (index >= elems.size()) return -1;
    index++;
    return type();
  }

  /**
   * Before the first next, index is -1, so elem() is null and this returns -1, the same value as
   * TOK_EOF.
   */
  public int type()
  {
    if (index >= elems.size()) return -1;
    else if (elem() != null) return ((BsonElement) elem()).isEnd() ? TOK_END_ELEM : TOK_ELEM;
    else return -1;
  }

  public IElement elem()
  {
    if (index >= elems.size()) return null;
    if (index < 0) return null;
    return elems.get(index);
  }

  public int depth()
  {
    if (index < 0) return 0;
    if (index >= elems.size()) return 0;
    return elems.get(index).depth;
  }

  /**
   * Elements come from a parsed object tree, not text, so no source position is available.
   */
  public int line()
  {
    return -1;
  }

  public int column()
  {
    return -1;
  }

  public IElement parse()
    throws Exception
  {
    return parse(true);
  }

  /**
   * The close flag only matters on failure, and close itself does nothing.
   */
  public IElement parse(boolean close)
    throws Exception
  {
    if (next() != TOK_ELEM)
    {
      if (close) close();
      throw err("Expecting element start");
    }
    return parseCurrent(close);
  }

  public IElement parseCurrent()
    throws Exception
  {
    return parseCurrent(false);
  }

  /**
   * Returns the current element without advancing; every attribute is already in memory, so there
   * is nothing further to parse.
   */
  public IElement parseCurrent(boolean close)
    throws Exception
  {
    return elem();
  }

  public void skip()
    throws Exception
  {
    skip(depth());
  }

  /**
   * The check runs before advancing, so if the cursor already sits on an end element at toDepth,
   * nothing moves. From a start at depth 1, nested depth-2 elements are passed over until the
   * depth-1 end; running off the list raises EOFException.
   */
  public void skip(int toDepth)
    throws Exception
  {
    while (true)
    {
      if (type() == TOK_END_ELEM && depth() == toDepth) break;
      int tok = next();
      if (tok == TOK_EOF) throw new EOFException();
    }
  }

  public void close()
  {
  }

  /**
   * Get the type resolver used to instantiate BSON
   * types into BValue instances.  The default
   * implementation uses the BSON type string:
   * <pre>
   *   Sys.loadModule(moduleName);
   *   Sys.getType(typeName).getInstance();
   * </pre>
   */
  public ValueDocDecoder.ITypeResolver getTypeResolver()
  {
    return typeResolver;
  }

  /**
   * Override how BSON type strings are resolved into BValue
   * instances.  If null then the defaultTypeResolver is used.
   */
  public void setTypeResolver(ValueDocDecoder.ITypeResolver typeResolver)
  {
    // Passing null restores the shared defaultTypeResolver, not a new instance.
    if (typeResolver == null)
      this.typeResolver = defaultTypeResolver;
    else
      this.typeResolver = typeResolver;
  }

////////////////////////////////////////////////////////////////
// Exceptions
////////////////////////////////////////////////////////////////

  public RuntimeException err(String msg, Throwable cause)
  {
    // The current element's JSON is appended to the message; before the start or past the end
    // there is no element, so only msg is used.
    return new BsonException(msg, (BsonElement) elem(), cause);
  }

  public RuntimeException err(String msg)
  {
    return new BsonException(msg, (BsonElement) elem());
  }

  public void warningAndSkip(String msg)
    throws RuntimeException
  {
    warning(msg);
    // skip can throw checked exceptions such as EOFException; these are wrapped so this method
    // throws only runtime exceptions.
    try
    {
      skip();
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new BsonException(e);
    }
  }

  public void warning(String msg)
    throws RuntimeException
  {
    log.warning(msg);
    warningCount++;
  }

  public Logger getLog()
  {
    return log;
  }

  public void setLog(Logger log)
  {
    this.log = log;
  }

  public int getWarningCount()
  {
    return warningCount;
  }

////////////////////////////////////////////////////////////////
// Decode Format
////////////////////////////////////////////////////////////////

  /**
   * Append a start element for the object, its nested objects
   * (including objects inside arrays) and a matching end element.
   */
  private void add(JSONObject jsonObject, int depth)
    throws Exception
  {
    // Post-increment: this element keeps depth, and its children get depth+1 (root 0, child 1).
    BsonElement elem = new BsonElement(jsonObject, depth++);
    elems.add(elem);
    // Only object values, and objects directly inside arrays, become elements; primitive values
    // stay attributes of this element, and arrays nested in arrays are not searched.
    Iterator it = jsonObject.keys();
    while (it.hasNext())
    {
      String key = it.next().toString();
      Object obj = jsonObject.get(key);
      if (obj instanceof JSONObject) add((JSONObject) obj, depth);
      else if  (obj instanceof JSONArray)
      {
        JSONArray arr = (JSONArray) obj;
        for (int i = 0; i < arr.length(); i++)
        {
          if (arr.get(i) instanceof JSONObject) add((JSONObject) arr.get(i), depth);
        }
      }
    }

    // A fresh copy is marked as the end, so the start element stays unchanged while both share the
    // same object and depth. For {"nm":"a","c":{"nm":"b"}} the list becomes start a(0), start
    // b(1), end b(1), end a(0).
    elem = (BsonElement) elem.copy();
    elem.end = true;
    elems.add(elem);
  }

  public static final BValue unmarshal(String str) throws Exception
  {
    BsonDecoderPlugin dp = new BsonDecoderPlugin(new ByteArrayInputStream(str.getBytes()));
    ValueDocDecoder vdd = new ValueDocDecoder(dp);
    // Calls the decoder's next before decode, just as decodeDocument does on the plugin.
    vdd.next();
    return vdd.decode();
  }

  public static final BValue unmarshal(String str, ValueDocDecoder.ITypeResolver typeResolver) throws Exception
  {
    BsonDecoderPlugin dp = new BsonDecoderPlugin(new ByteArrayInputStream(str.getBytes()));
    ValueDocDecoder vdd = new ValueDocDecoder(dp);
    // The resolver is set on the decoder, not on the plugin's own typeResolver field.
    vdd.setTypeResolver(typeResolver);
    vdd.next();
    return vdd.decode();
  }

  public static final BValue unmarshal(JSONObject jsonObject) throws Exception
  {
    BsonDecoderPlugin dp = new BsonDecoderPlugin(jsonObject);
    ValueDocDecoder vdd = new ValueDocDecoder(dp);
    vdd.next();
    return vdd.decode();
  }

  public static final BValue unmarshal(JSONObject jsonObject, ValueDocDecoder.ITypeResolver typeResolver) throws Exception
  {
    BsonDecoderPlugin dp = new BsonDecoderPlugin(jsonObject);
    ValueDocDecoder vdd = new ValueDocDecoder(dp);
    vdd.setTypeResolver(typeResolver);
    vdd.next();
    return vdd.decode();
  }

////////////////////////////////////////////////////////////////
// BsonElement
////////////////////////////////////////////////////////////////

  public static final class BsonElement implements IElement
  {
    /**
     * getNames yields null for an empty object, so an empty key array is used. Names are interned
     * so equal names share one String instance.
     */
    private BsonElement(JSONObject obj, int depth)
    {
      this.obj   = obj;
      this.depth = depth;
      String[] names = JSONObject.getNames(obj);
      this.keys  = (names != null) ? names : new String[0];
      for (int i=0; i<keys.length; i++)
        keys[i] = keys[i].intern();
    }

    /**
     * Reads the "nm" attribute; if it is missing or not a string, a BsonException is thrown.
     */
    public String name()
    {
      try
      {
        return obj.getString(NM);
      }
      catch (JSONException e)
      {
        throw new BsonException(e);
      }
    }

    public String get(String attrName)
    {
      try
      {
        return obj.getString(attrName);
      }
      catch (JSONException e)
      {
        throw new BsonException(e);
      }
    }

    /**
     * Only an absent attribute gives def; a present value of the wrong type still throws.
     */
    public String get(String attrName, String def)
    {
      try
      {
        if (!obj.has(attrName)) return def;
        return obj.getString(attrName);
      }
      catch (JSONException e)
      {
        throw new BsonException(e);
      }
    }

    public int geti(String attrName)
    {
      try
      {
        return obj.getInt(attrName);
      }
      catch (JSONException e)
      {
        throw new BsonException(e);
      }
    }

    public int geti(String attrName, int def)
    {
      try
      {
        if (!obj.has(attrName)) return def;
        return obj.getInt(attrName);
      }
      catch (JSONException e)
      {
        throw new BsonException(e);
      }
    }

    public double getd(String attrName)
    {
      try
      {
        return obj.getDouble(attrName);
      }
      catch (JSONException e)
      {
        throw new BsonException(e);
      }
    }

    public double getd(String attrName, double def)
    {
      try
      {
        if (!obj.has(attrName)) return def;
        return obj.getDouble(attrName);
      }
      catch (JSONException e)
      {
        throw new BsonException(e);
      }
    }

    /**
     * The double is narrowed to float, so precision beyond float range is lost.
     */
    public float getf(String attrName)
    {
      return (float) getd(attrName);
    }

    public float getf(String attrName, float def)
    {
      return (float) getd(attrName, def);
    }

    public long getl(String attrName)
    {
      try
      {
        return obj.getLong(attrName);
      }
      catch (JSONException e)
      {
        throw new BsonException(e);
      }
    }

    public long getl(String attrName, long def)
    {
      try
      {
        if (!obj.has(attrName)) return def;
        return obj.getLong(attrName);
      }
      catch (JSONException e)
      {
        throw new BsonException(e);
      }
    }

    /**
     * Counts every key of the object, including "nm" and keys holding nested objects or arrays.
     */
    public int attrSize() { return keys.length; }

    public String attrName(int index)
    {
      return keys[index];
    }

    public String attrValue(int index)
    {
      try
      {
        return obj.getString(keys[index]);
      }
      catch (JSONException e)
      {
        throw new BsonException(e);
      }
    }

    /**
     * The copy rebuilds keys from the same object and starts with end false.
     */
    public IElement copy()
    {
      return new BsonElement(obj, depth);
    }

    public String toString()
    {
      try
      {
        return obj.toString(2);
      }
      catch (JSONException e)
      {
        return "error in generating BSON";
      }
    }

    public JSONObject getJsonObject()
    {
      return obj;
    }

    public boolean isEnd()
    {
      return end;
    }


    private final JSONObject obj;
    private final int depth;
    private final String[] keys;
    /**
     * Set only on the copy made in add that closes an object.
     */
    private boolean end = false;
  }

////////////////////////////////////////////////////////////////
// Default Type Resolver
////////////////////////////////////////////////////////////////

  public static class BsonTypeResolver
    implements ValueDocDecoder.ITypeResolver
  {
    /**
     * A ModuleException is reported with its cause; any other failure is reported as an invalid
     * type without one. Both messages name typeStr.
     */
    public BModule loadModule(ValueDocDecoder decoder, BComplex parent, String propName, String moduleStr, String typeStr)
    {
      try
      {
        return Sys.loadModule(moduleStr);
      }
      catch (ModuleException e)
      {
        throw decoder.err("Cannot load module '" + typeStr + "'", e);
      }
      catch (Exception e)
      {
        throw decoder.err("Invalid Type '" + typeStr + "'");
      }
    }

    public BValue newInstance(ValueDocDecoder decoder, BComplex parent, String propName, Property prop, String typeStr)
    {
      // With no type string, a known property supplies its default value. An unknown property is
      // warned about and skipped, giving null.
      if (typeStr == null)
      {
        if (prop != null)
          return prop.getDefaultValue();
        else
        {
          decoder.warningAndSkip("Missing frozen property: " + propName);
          return null;
        }
      }

      try
      {
        return (BValue)Sys.getType(typeStr).getInstance();
      }
      catch (TypeNotFoundException e)
      {
        // A missing type is not fatal: the element is skipped and null is returned, so decoding
        // continues.
        decoder.warningAndSkip("Type \"" + e.getMessage() + "\" not found: " + propName);
        return null;
      }
      catch (Throwable e)
      {
        throw decoder.err("Cannot instantiate type '" + typeStr + "'", e);
      }
    }
  }

  public static class BsonException extends RuntimeException
  {
    public BsonException(Throwable cause)
    {
      super(cause);
    }

    public BsonException(String msg, BsonElement elem)
    {
      super(format(msg, elem));
    }

    public BsonException(String msg, BsonElement elem, Throwable cause)
    {
      super(format(msg, elem), cause);
    }

    /**
     * Appends the element's JSON, indented by 2; if rendering fails, only msg is kept.
     */
    private static String format(String msg, BsonElement elem)
    {
      if (elem != null)
      {
        try
        {
          return msg + " -> " + elem.obj.toString(2);
        }
        catch (JSONException e)
        {
          return msg;
        }
      }
      else return msg;
    }
  }

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  private static final String NM = "nm";
  /**
   * TOK_EOF matches the -1 that next and type return when the cursor is out of range.
   */
  private static final int TOK_EOF       = -1;
  private static final int TOK_ELEM      =  1;
  private static final int TOK_END_ELEM  =  2;

  /**
   * Filled only by add during construction; the cursor reads it in order.
   */
  private final Array<BsonElement> elems = new Array(BsonElement.class);
  /**
   * -1 places the cursor before the first element until next is called.
   */
  private int index = -1;
  /**
   * Each plugin gets its own resolver object, distinct from the shared defaultTypeResolver.
   */
  private ValueDocDecoder.ITypeResolver typeResolver = new BsonTypeResolver();
  public static final ValueDocDecoder.ITypeResolver defaultTypeResolver = new BsonTypeResolver();

  private static final Logger defaultLog = Logger.getLogger("sys.json");
  private Logger log = defaultLog;
  /**
   * Incremented by each warning, including those from warningAndSkip.
   */
  private int warningCount;

}
