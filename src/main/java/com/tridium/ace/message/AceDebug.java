/*
 * Decodes a debug text message from a device into debugMsg, which toTraceString then prints.
 */
package com.tridium.ace.message;

import com.tridium.ndriver.io.TypedInputStream;
import com.tridium.ndriver.io.TypedOutputStream;

public class AceDebug
  extends AceMessage
{
///////////////////////////////////////////////////////////////////////////
// Encoding
///////////////////////////////////////////////////////////////////////////
  
  protected void toTypedOutputStream( TypedOutputStream out )
  {
    throw new RuntimeException( "Not implemented" );
  }
  
  protected void fromTypedInputStream( TypedInputStream in )
  {
    // A message with no payload leaves debugMsg empty. Otherwise a one-byte length precedes up to
    // 255 characters.
    if( in.available() > 0 )
    {
      int len  = in.readUnsigned8();
      debugMsg = in.readCharArray( len );
    }
  }
  
///////////////////////////////////////////////////////////////////////////
// Debug
///////////////////////////////////////////////////////////////////////////
  
  protected void toTraceString( StringBuffer sb )
  {
    sb.append( "debug:" ).append( debugMsg ).append( "\n" );
  }
  
  /**
   * The empty default makes the trace print "debug:" alone when no text arrived.
   */
  String debugMsg = "";
}
