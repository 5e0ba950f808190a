/*
 * JSON writer that also implements JSONString, returning the text it has written as that string.
 */
package com.tridium.box.json;

import com.tridium.json.JSONString;
import com.tridium.json.JSONWriter;

import java.io.StringWriter;
import java.io.Writer;

/**
 * Extension of JSONWriter that's also a JSONString.
 *
 */
public final class BoxWriter
  extends JSONWriter
  implements JSONString
{


  public BoxWriter() { super(new StringWriter()); }
  public BoxWriter(Writer w) { super(w); }

  @Override
  public String toString()
  {
    // Text is returned only when mode is 'd'; any other mode gives null, which toJSONString passes
    // on.
    return mode == 'd' ? writer.toString() : null;
  }

///////////////////////////////////////////////////////////////////////////
// JSONString
///////////////////////////////////////////////////////////////////////////

  public String toJSONString()
  {
    return toString();
  }
}
