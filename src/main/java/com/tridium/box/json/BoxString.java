package com.tridium.box.json;

import com.tridium.json.JSONObject;
import com.tridium.json.JSONString;

/**
 * Wrapper for converting a JSON string to a JSONString.
 *
 */
public final class BoxString
  implements JSONString
{
  /**
   * The string is kept as given and written into JSON output verbatim, so it must already be valid
   * JSON.
   */
  public BoxString(String buff)
  {
    this.buff = buff;
  }

  /**
   * Return buff.
   */
  public String toJSONString()
  {
    return buff;
  }

  public String toDebugString()
    throws Exception
  {
    // Parses the text as a JSON object and indents it by 2; text that is not an object throws.
    return new JSONObject(buff).toString(2);
  }

  private String buff;
}
