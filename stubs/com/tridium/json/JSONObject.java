// Stand-in for the framework's JSON package (com.tridium.json): the JSON object of the org.json
// library under the name the framework's code uses.
package com.tridium.json;

public class JSONObject extends org.json.JSONObject
{
  public JSONObject() { super(); }
  public JSONObject(String json) { super(json); }
}
