// Stand-in for the framework's JSON package (com.tridium.json): the streaming JSON writer of the
// org.json library under the name the framework's code uses.
package com.tridium.json;

public class JSONWriter extends org.json.JSONWriter
{
  public JSONWriter(Appendable out) { super(out); }

  // The chained calls keep this type.
  public JSONWriter key(String key) { super.key(key); return this; }
  public JSONWriter value(Object value) { super.value(value); return this; }
  public JSONWriter value(boolean value) { super.value(value); return this; }
  public JSONWriter value(double value) { super.value(value); return this; }
  public JSONWriter value(long value) { super.value(value); return this; }
  public JSONWriter object() { super.object(); return this; }
  public JSONWriter endObject() { super.endObject(); return this; }
  public JSONWriter array() { super.array(); return this; }
  public JSONWriter endArray() { super.endArray(); return this; }
}
