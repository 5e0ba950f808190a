/*
 * Builds an outgoing discover request. The private constructor means make is the only way to
 * create one, and make takes a new tag.
 */
package com.tridium.ace.message;

import com.tridium.ndriver.io.TypedInputStream;
import com.tridium.ndriver.io.TypedOutputStream;

/**
 * Discover request with an empty payload; devices answer with an AceDiscoverResp.
 */
public class AceDiscoverReq
  extends AceMessage
{
  private AceDiscoverReq()
  {
    super( 62 );
  }

  public static AceDiscoverReq make()
  {
    AceDiscoverReq m = new AceDiscoverReq();
    m.setNextTag();
    return m;
  }


  /**
   * Writes no payload bytes.
   */
  protected void toTypedOutputStream( TypedOutputStream out )
  {
  }


  protected void fromTypedInputStream( TypedInputStream in )
  {
    throw new RuntimeException("Not implemented");
  }

  protected void toTraceString( StringBuffer sb )
  {
  }

}
