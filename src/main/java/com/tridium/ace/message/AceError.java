package com.tridium.ace.message;

import com.tridium.ndriver.io.TypedInputStream;
import com.tridium.ndriver.io.TypedOutputStream;

/**
 * Error response. This object is only used to decode error responses.
 */
public class AceError
  extends AceMessage
{
  /**
   * Construct with message Id
   */
  AceError( int typ )
  {
    // Takes the message type from the received frame, so one class decodes errors for any request.
    super( typ );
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
    // Error code is an unsigned 16-bit value.
    err = in.readUnsigned16();
  }


///////////////////////////////////////////////////////////////////////////
// Debug
///////////////////////////////////////////////////////////////////////////

  protected void toTraceString( StringBuffer sb )
  {
    sb.append("errCode=").append(ErrUtil.errToString(err)).append(":").append(errMsg).append("\n");
  }

  /**
   * Get error response string.
   */
  public String toExceptionMessage()
  {
    // The ":" and message are added only when errMsg is non-empty.
    return "Error response: errCode=" + ErrUtil.errToString(err) +
      (errMsg.length() > 0 ? ":" + errMsg : "");
  }

  /**
   * Optional error message. Use an empty string for no error message.
   */
  public String errMsg = "";

  public int err;                      ///< Error code
}
