package com.tridium.nd.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.naming.SlotPath;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  Immutable map of BSimple keys to BSimple values.
 *  Constructed with a Map of other simples
 */
public final class BSimpleMap extends BSimple
{

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  public static BSimpleMap make(Map<? extends BSimple, ? extends BSimple> map)
  {
    // Every empty input map gives the shared NULL instance, so isNull() is true and no key or
    // value type is recorded.
    if (map.size() == 0) return NULL;

    Type keyType = null;
    Type valType = null;

    LinkedHashMap<BSimple, BSimple> newMap = new LinkedHashMap<>();

    // walk thru map

    Iterator<? extends BSimple> it = map.keySet().iterator();

    while (it.hasNext()) {
      BSimple key = it.next();
      BSimple val = map.get(key);

      // The first entry fixes the key and value types. Every later entry must match them exactly,
      // and a subtype counts as a mismatch.
      if (keyType == null) {
        keyType = key.getType();
        valType = val.getType();
      }
      else {
        if (!key.getType().equals(keyType))
         throw new BajaRuntimeException ("SimpleMap keys must all be of the same Type!");

        if (!val.getType().equals(valType))
         throw new BajaRuntimeException ("SimpleMap values must all be of the same Type!");
      }

      newMap.put(key, val);
    }

    // Interned, so equal maps can share one instance; the private copy is never handed out, which
    // keeps the result immutable.
    return (BSimpleMap)new BSimpleMap(newMap).intern();
  }

  /**
   * Create from an existing map.  Simply update.  Throw Exception if Key or Value Types
   * are different from current key and value types.
   *
   * @return copy of persimap with updated key/val
   */
  public static BSimpleMap make(BSimpleMap orig, BSimple key, BSimple val)
  {

    // An empty original accepts any key and value types, and the new entry then fixes them.
    if (orig.map.size() > 0)
    {
      // test key and val Type  WARNING: will throw exception)

      BSimple k = orig.map.keySet().iterator().next();
      BSimple v = orig.map.get(k);

      if (!k.getType().equals(key.getType()))
       throw new BajaRuntimeException ("SimpleMap keys must all be of the same Type!");

      if (!v.getType().equals(val.getType()))
       throw new BajaRuntimeException ("SimpleMap values must all be of the same Type!");
    }


    // Cloned so the original interned instance is never changed.
    LinkedHashMap<BSimple, BSimple> map = (LinkedHashMap<BSimple, BSimple>) orig.map.clone();

    //----   Actual Update  ---------------------------------------------
    map.put(key, val);


    return (BSimpleMap)new BSimpleMap(map).intern();
  }

  public static BSimpleMap make(BSimpleMap orig, BSimpleMap other)
  {
    LinkedHashMap<BSimple, BSimple> map = (LinkedHashMap<BSimple, BSimple>) orig.map.clone();

    Type keyType = null;
    Type valType = null;

    // An empty original places no constraint, so other's types are copied in without a check.
    if (map.size() > 0)
    {
      // dig out the key and value Types
      BSimple key = map.keySet().iterator().next();
      keyType = key.getType();
      valType = map.get(key).getType();
    }

    BSimple otherKeys[] = other.list();

    //----   Actual Update  ---------------------------------------------

    for (int i = 0; i < otherKeys.length; i++)
    {
      BSimple otherVal = other.get(otherKeys[i]);

      // first paramater of the other dictates the copied key/val Type
      if ( (i == 0) && (keyType != null) )
      {
        if (!otherKeys[i].getType().equals(keyType))
         throw new BajaRuntimeException ("SimpleMap keys must all be of the same Type!");

        if (!otherVal.getType().equals(valType))
         throw new BajaRuntimeException ("SimpleMap values must all be of the same Type!");
      }

      // A duplicate key takes other's value but keeps its first position in the original's
      // insertion order.
      map.put(otherKeys[i], otherVal);
    }

    return (BSimpleMap)new BSimpleMap(map).intern();
  }


  /**
   * Remove a key/val pair.  Simply return a new object
   *
   * @return copy of persimap with removed key/val
   */
  public static BSimpleMap remove(BSimpleMap orig, BSimple key)
  {
    LinkedHashMap<BSimple, BSimple> map = (LinkedHashMap<BSimple, BSimple>) orig.map.clone();
    // Removing a key that is absent still returns a new interned copy equal to orig.
    map.remove(key);

    return (BSimpleMap)new BSimpleMap(map).intern();
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
  private BSimpleMap(LinkedHashMap<BSimple, BSimple> map)
  {
    this.map = map;
  }

  public BSimple[] list()
  {
    return map.keySet().toArray(new BSimple[map.size()]);
  }

  public BSimple get(BSimple key)
  {
    return map.get(key);
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public boolean isNull() { return map.size() == 0; }

  public int size() { return map.size(); }

  public Map<BSimple, BSimple> getMap()
  {
    // Returns a shallow copy, so callers cannot change this map through it.
    return (Map<BSimple, BSimple>) map.clone();
  }

  public int hashCode()
  {
    try
    {
      // -1 marks a hash not yet computed. The hash is taken from the encoded string, so maps that
      // are equal in order and content hash the same.
      if (hashCode == -1)
        hashCode = encodeToString().hashCode();
      return hashCode;
    }
    catch(Exception e)
    {
      // If encoding fails, the identity hash is used and nothing is cached. Two such equal maps
      // can then hash differently.
      return System.identityHashCode(this);
    }
  }

  public boolean equals(Object obj)
  {
    if (obj == null) return false;
    if (!(obj instanceof BSimpleMap)) return false;
    BSimpleMap s = (BSimpleMap)obj;

    // Equality depends on order: maps with the same entries inserted in a different order are not
    // equal.
    if (map.size() != s.map.size()) return false;

    Iterator<BSimple> it =  map.keySet().iterator();
    Iterator<BSimple> it2 = s.map.keySet().iterator();

    // iterate and compare
    while (it.hasNext() && it2.hasNext())
    {
      BSimple key1 = it.next();
      BSimple val1 =  map.get(key1);
      BSimple key2 = it2.next();
      BSimple val2 =  s.map.get(key2);

      if (!key1.equals(key2)) return false;
      if (!val1.equals(val2)) return false;
    }

    return true;
  }

  public String toString(Context cx)
  {
    StringBuffer buff = new StringBuffer();
    Iterator<BSimple> it =  map.keySet().iterator();

    BSimple key = null;
    BSimple val = null;

    while (it.hasNext())
    {
      if (key != null) buff.append(", ");

      key = it.next();
      val = map.get(key);

      buff.append(key.toString(cx));
      buff.append(" -> ");
      buff.append(val.toString(cx));
    }

    return buff.toString();
  }

////////////////////////////////////////////////////////////////
// Object encoding
////////////////////////////////////////////////////////////////

  /**
   * Write this object to the specified output.
   */
  public void encode(DataOutput out)
    throws IOException
  {

    out.writeUTF(encodeToString());
  }

  /**
   * Read a BObject from the specified input.
   */
  public BObject decode(DataInput in)
    throws IOException
  {
    return decodeFromString(in.readUTF());
  }

  /**
   * The semicolon separated array of key and element strings.
   * Uses Escaped format ala Slotpath;  See SlotPath
   */
  public String encodeToString() throws IOException
  {
    StringBuffer buff = new StringBuffer();
    Iterator<BSimple> it =  map.keySet().iterator();

    while (it.hasNext())
    {
      BSimple key = it.next();
      BSimple val =  map.get(key);

      // very first one must write key and Values' Type name
      if (buff.length() == 0)
      {
        buff.append(key.getType().toString());
        buff.append(delim);
        buff.append(val.getType().toString());
      }

      buff.append(delim);

      // escape so can immediately unescape/decode to String[] with
      // SlotPath.unescape/splitAndTrim

      buff.append(SlotPath.escape(key.encodeToString()));
      buff.append(delim);
      buff.append(SlotPath.escape(val.encodeToString()));
    }

    return buff.toString();
  }

  /**
   * Decode a semicolon separated string of key and value strings, each escaped.
   * Note: delimiter must be ';' for decoding
   * Uses Escaped format ala Slotpath;  See SlotPath
   */

  public BObject decodeFromString(String s)
    throws IOException
  {
    // An empty string decodes to DEFAULT, which is the empty NULL map.
    if (s.length() == 0) return DEFAULT;

    // split by delim first, then unescape each part
    String strs[] = TextUtil.splitAndTrim(s, delim);

    // Two type names plus key/value pairs always give an even count; an odd count means a
    // truncated or malformed encoding.
    if ( (strs.length % 2) != 0) throw
     new IOException("Invalid Simple array Length (must be even): " + strs.length);

    BSimple sim1Default = null;
    BSimple sim2Default = null;

    BSimple key = null;
    BSimple lastKey = null;
    BSimple val = null;
    BSimple lastVal = null;

    LinkedHashMap<BSimple, BSimple> newMap = new LinkedHashMap<>();

    // parse
    for (int i = 0; i < strs.length; i++)
    {
      // first should be key Type, second is val Type
      if (i == 0)
      {
        // The default instance of each named type is used only as a decoder for the strings that
        // follow.
        sim1Default = (BSimple) Sys.getType(strs[i]).getInstance();
        continue;
      }
      else if (i == 1)
      {
        sim2Default = (BSimple) Sys.getType(strs[i]).getInstance();
        continue;
      }

      // unescape, then decode with the default instance of the Type

      if ( (i == 0) || ((i % 2) == 0) )
      {
        // key
        key = (BSimple) sim1Default.decodeFromString(SlotPath.unescape(strs[i]));

        // a little self-test, if the current Type differs from the last Type, throw error
        if ( (lastKey != null) && !key.getType().equals(lastKey.getType()) )
         throw new BajaRuntimeException ("SimpleMap keys must all be of the same Type!");

        lastKey = key;
      }
      else
      {
        // val
        val = (BSimple) sim2Default.decodeFromString(SlotPath.unescape(strs[i]));

        // a little self-test, if the current Type differs from the last Type, throw error
        if ( (lastVal != null) && !val.getType().equals(lastVal.getType()) )
         throw new BajaRuntimeException ("SimpleMap values must all be of the same Type!");

        lastVal = val;

        // now add parsed values to map
        newMap.put(key, val);
      }
    }

    // This result is not interned, unlike the make factories.
    return new BSimpleMap(newMap);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final BSimpleMap NULL = new BSimpleMap(new LinkedHashMap<>());
  public static final BSimpleMap DEFAULT = NULL;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSimpleMap.class);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private LinkedHashMap<BSimple, BSimple> map;

  private int hashCode = -1;
  private static final char delim = ';';

}
