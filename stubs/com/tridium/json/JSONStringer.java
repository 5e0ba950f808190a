// Stand-in for the framework's JSON package (com.tridium.json): a JSON writer into a string, which
// toString gives once the outermost object or array is closed.
package com.tridium.json;

public class JSONStringer extends JSONWriter
{
  public JSONStringer() { super(new StringBuilder()); }

  public String toString() { return writer.toString(); }
}
