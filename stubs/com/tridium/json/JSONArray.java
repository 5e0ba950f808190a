// Stand-in for the framework's JSON package (com.tridium.json): the JSON array of the org.json
// library under the name the framework's code uses.
package com.tridium.json;

public class JSONArray extends org.json.JSONArray
{
  public JSONArray() { super(); }
  public JSONArray(JSONTokener x) { super(x); }
  public JSONArray(String json) { this(new JSONTokener(json)); }
  public JSONArray(java.util.Collection<?> values) { super(values); }
  public JSONArray(Object array) { super(array); }

  public JSONObject getJSONObject(int index) { return JSONObject.wrapObject(super.get(index)); }
  public JSONArray getJSONArray(int index) { return JSONObject.wrapArray(super.get(index)); }
  public JSONObject optJSONObject(int index)
  {
    Object o = opt(index);
    return o instanceof org.json.JSONObject ? JSONObject.wrapObject(o) : null;
  }
}
