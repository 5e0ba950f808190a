// Stand-in for the framework's JSON package (com.tridium.json): the streaming JSON writer of the
// org.json library under the name the framework's code uses.
package com.tridium.json;

public class JSONWriter extends org.json.JSONWriter
{
  public JSONWriter(Appendable out) { super(out); }
}
