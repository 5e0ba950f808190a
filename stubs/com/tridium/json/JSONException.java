// Stand-in for the framework's JSON package (com.tridium.json): the JSON error of the org.json
// library under the name the framework's code uses.
package com.tridium.json;

public class JSONException extends org.json.JSONException
{
  public JSONException(String message) { super(message); }
  public JSONException(String message, Throwable cause) { super(message, cause); }
  public JSONException(Throwable cause) { super(cause); }
}
