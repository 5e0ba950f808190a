// Stand-in for the framework's JSON package (com.tridium.json): the JSON object of the org.json
// library under the name the framework's code uses.
package com.tridium.json;

public class JSONObject extends org.json.JSONObject
{
  public JSONObject() { super(); }
  public JSONObject(String json) { this(new JSONTokener(json)); }
  public JSONObject(JSONTokener x) { super(x); }
  public JSONObject(java.util.Map<?, ?> map) { super(map); }

  @Override public JSONObject put(String key, Object value) { super.put(key, value); return this; }
  @Override public JSONObject put(String key, boolean value) { super.put(key, value); return this; }
  @Override public JSONObject put(String key, long value) { super.put(key, value); return this; }

  public JSONObject getJSONObject(String key) { try { return wrapObject(super.getJSONObject(key)); } catch (org.json.JSONException e) { throw ours(e); } }
  public JSONArray getJSONArray(String key) { try { return wrapArray(super.getJSONArray(key)); } catch (org.json.JSONException e) { throw ours(e); } }

  /** A missing key or a value of another kind raises this package's JSONException. */
  public Object get(String key) { try { return super.get(key); } catch (org.json.JSONException e) { throw ours(e); } }
  public String getString(String key) { try { return super.getString(key); } catch (org.json.JSONException e) { throw ours(e); } }
  public int getInt(String key) { try { return super.getInt(key); } catch (org.json.JSONException e) { throw ours(e); } }
  public long getLong(String key) { try { return super.getLong(key); } catch (org.json.JSONException e) { throw ours(e); } }
  public double getDouble(String key) { try { return super.getDouble(key); } catch (org.json.JSONException e) { throw ours(e); } }
  public boolean getBoolean(String key) { try { return super.getBoolean(key); } catch (org.json.JSONException e) { throw ours(e); } }

  static JSONException ours(org.json.JSONException e) { return e instanceof JSONException ? (JSONException)e : new JSONException(e.getMessage(), e); }
  public JSONObject optJSONObject(String key) { org.json.JSONObject o = super.optJSONObject(key); return o == null ? null : wrapObject(o); }
  public JSONArray optJSONArray(String key) { org.json.JSONArray a = super.optJSONArray(key); return a == null ? null : wrapArray(a); }

  /** An org.json object or array (built elsewhere) seen as this package's type; the same one when it is already. */
  static JSONObject wrapObject(Object o)
  {
    if (o instanceof JSONObject) return (JSONObject)o;
    if (!(o instanceof org.json.JSONObject)) throw new JSONException("not a JSONObject: " + o);
    // A plain org.json object is copied here, so changes made through the returned object do not
    // reach the parent that holds it, unlike org.json, whose getJSONObject gives the stored object
    // itself.
    JSONObject copy = new JSONObject();
    for (String k : ((org.json.JSONObject)o).keySet()) copy.put(k, ((org.json.JSONObject)o).get(k));
    return copy;
  }

  static JSONArray wrapArray(Object o)
  {
    if (o instanceof JSONArray) return (JSONArray)o;
    if (!(o instanceof org.json.JSONArray)) throw new JSONException("not a JSONArray: " + o);
    // A plain org.json array is copied too, so changes made through the returned array do not
    // reach the object or array that holds it, unlike org.json, which gives back the stored array.
    JSONArray copy = new JSONArray();
    for (Object v : (org.json.JSONArray)o) copy.put(v);
    return copy;
  }
}
