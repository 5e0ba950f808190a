package com.tridium.ace.message;

import com.tridium.ndriver.io.TypedInputStream;
import com.tridium.ndriver.io.TypedOutputStream;

/**
 * Plain acknowledgement of a write, cov registration, invoke or link request: the response
 * header alone.
 */
public class AceAck
  extends AceMessage
{
  public AceAck()
  {
    // The type is taken from the received header.
    super(0x80);
  }

  protected void toTypedOutputStream(TypedOutputStream out)
  {
  }

  protected void fromTypedInputStream(TypedInputStream in)
  {
  }

  protected void toTraceString(StringBuffer sb)
  {
  }
}
