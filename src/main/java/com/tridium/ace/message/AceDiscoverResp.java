/*
 * Represents a device's reply to a discover request. It reads no payload, and its trace shows only
 * the sender address returned by getAddress.
 */
package com.tridium.ace.message;

import com.tridium.ndriver.io.TypedInputStream;
import com.tridium.ndriver.io.TypedOutputStream;

public class AceDiscoverResp
  extends AceMessage
{ /**
 * Construct with message Id
 */
  public AceDiscoverResp()
      {
              super( 190 );
      }

  protected void toTypedOutputStream( TypedOutputStream out )
  {
    throw new RuntimeException("Not implemented");
  }


  /**
   * Overrides AceMessage so that this reply type reports false from isResponse.
   */
  @Override
  public boolean isResponse()
  {
    return false;
  }

  protected void fromTypedInputStream( TypedInputStream in )
  {
  }


  protected void toTraceString( StringBuffer sb )
  {
    sb.append( "ipAddress       :" ).append( getAddress() ).append( "\n" );
  }

}
