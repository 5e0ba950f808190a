// Stand-in for the framework's JSON package (com.tridium.json): the JSON object of the org.json
// library under the name the framework's code uses.
package com.tridium.json;

public class JSONObject extends org.json.JSONObject
{
  public JSONObject() { super(); }
  public JSONObject(String json) { this(new JSONTokener(json)); }
  public JSONObject(JSONTokener x) { super(x); }

  @Override public JSONObject put(String key, Object value) { super.put(key, value); return this; }
  @Override public JSONObject put(String key, boolean value) { super.put(key, value); return this; }
  @Override public JSONObject put(String key, long value) { super.put(key, value); return this; }

  public JSONObject getJSONObject(String key) { return wrapObject(super.getJSONObject(key)); }
  public JSONArray getJSONArray(String key) { return wrapArray(super.getJSONArray(key)); }
  public JSONObject optJSONObject(String key) { org.json.JSONObject o = super.optJSONObject(key); return o == null ? null : wrapObject(o); }
  public JSONArray optJSONArray(String key) { org.json.JSONArray a = super.optJSONArray(key); return a == null ? null : wrapArray(a); }

  /** An org.json object or array (built elsewhere) seen as this package's type; the same one when it is already. */
  static JSONObject wrapObject(Object o)
  {
    if (o instanceof JSONObject) return (JSONObject)o;
    if (!(o instanceof org.json.JSONObject)) throw new JSONException("not a JSONObject: " + o);
    JSONObject copy = new JSONObject();
    for (String k : ((org.json.JSONObject)o).keySet()) copy.put(k, ((org.json.JSONObject)o).get(k));
    return copy;
  }

  static JSONArray wrapArray(Object o)
  {
    if (o instanceof JSONArray) return (JSONArray)o;
    if (!(o instanceof org.json.JSONArray)) throw new JSONException("not a JSONArray: " + o);
    JSONArray copy = new JSONArray();
    for (Object v : (org.json.JSONArray)o) copy.put(v);
    return copy;
  }
}
