/*
 * Builds the type 61 heartbeat, which has no body, so on the wire it is only the version, type and
 * tag header bytes.
 */
package com.tridium.ace.message;

import com.tridium.ndriver.io.TypedInputStream;
import com.tridium.ndriver.io.TypedOutputStream;

public class AceHeartBeat
  extends AceMessage
{
  /**
   * Private, so every instance comes from make and carries a tag.
   */
  private AceHeartBeat()
  {
    super(61);
  }

  public static AceHeartBeat make()
  {
    AceHeartBeat m = new AceHeartBeat();
    m.setNextTag();
    return m;
  }

  protected void toTypedOutputStream(TypedOutputStream out)
  {
  }

  protected void fromTypedInputStream(TypedInputStream in)
  {
    throw new RuntimeException("Not implemented");
  }

  protected void toTraceString(StringBuffer sb)
  {
  }
}
