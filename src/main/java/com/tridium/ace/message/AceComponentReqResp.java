package com.tridium.ace.message;

import com.tridium.ndriver.io.TypedInputStream;
import com.tridium.ndriver.io.TypedOutputStream;

/**
 * Response to an Add, Delete or Rename request of an Ace Component.
 */
public class AceComponentReqResp
  extends AceMessage
{
  /**
   * Construct with message Id
   */
  AceComponentReqResp()
  {
    // Id 136 is 8 with the response bit set.
    super( 136 );
  }

///////////////////////////////////////////////////////////////////////////
// Encoding
///////////////////////////////////////////////////////////////////////////

  protected void toTypedOutputStream( TypedOutputStream out )
  {
    throw new RuntimeException("Not implemented");
  }

  protected void fromTypedInputStream( TypedInputStream in )
  {
    // Object id assigned by the device, read as unsigned 16 bits.
    objectId = in.readUnsigned16();
  }


///////////////////////////////////////////////////////////////////////////
// Debug
///////////////////////////////////////////////////////////////////////////

  protected void toTraceString( StringBuffer sb )
  {
    sb.append("objectId:").append(objectId).append("\n");
  }

  /**
   * Get Ace Message objectId
   */
  public int getObjectId()
  {
    return objectId;
  }

  int objectId;
}
