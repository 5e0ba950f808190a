// Stand-in for the framework's JSON package (com.tridium.json): the org.json parser, made to build
// the objects and arrays of this package and to raise this package's JSONException.
package com.tridium.json;

public class JSONTokener extends org.json.JSONTokener
{
  public JSONTokener(String s) { super(s); }
  public JSONTokener(java.io.Reader r) { super(r); }
  public JSONTokener(java.io.InputStream in) { super(in); }

  public Object nextValue()
  {
    char c = nextClean();
    back();
    if (c == '{') return new JSONObject(this);
    if (c == '[') return new JSONArray(this);
    return super.nextValue();
  }

  public JSONException syntaxError(String message) { return new JSONException(message + toString()); }
  public JSONException syntaxError(String message, Throwable cause) { return new JSONException(message + toString(), cause); }
}
