package com.tridium.videoDriver.mobile.http;

import com.tridium.videoDriver.mobile.BIMobileVideoSource;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Video source that is reached over HTTP; the connection parameters drive each request in its
 * message sequence.
 */
public interface BIMobileHttpVideoSource extends BIMobileVideoSource
{
  Type TYPE = Sys.loadType(BIMobileHttpVideoSource.class);
  
  /**
   * Returns the HTTP connection parameters used 
   * during the HTTP message sequence.
   */
  public IMobileHttpConnectionParams getHttpConnectionParams();
}
